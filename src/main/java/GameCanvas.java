import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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

	private static Image backgroundImage2;

	private static Image altHintImage;

	private static Image goalImage;

	private static Image ballImage;

	private static Image barImage;

	private static Image markerImage;

	private static Image hudImage;

	private static Image iconImage;

	private static Image arrowImage;

	private static Image rowImages;

	private static Image frameImageUnused;

	private static boolean tallScreen = false;

	private static int loadProgress;

	private static byte[] groupPairBase;

	// every ordering of the four values 0..3
	private static byte[] formationPattern;

	private static int layoutSpacing;

	private static final int[][] levelTable;

	private static final int[] panelLayout;

	public static final int[] palette;

	private static int screenHeight;

	private static int paletteSize;

	private static int paletteLimit;

	private static final int[] timeRecordValues;

	private static final String[] timeRecordNames;

	private static final int[] scoreRecordValues;

	private static final String[] scoreRecordNames;

	private static int[] animFrames;

	private static final int[] extraSprites;

	private static final int[] itemTableB;

	private static final int[] boundsData;

	private static final int boundsCount;

	private static short[] cellData;

	private static int[] demoLockedItems;

	public static final int[] cursorState;

	private static short[][] animTable;

	private static final int[] cellCounts;

	public static int keyMask;

	public static final int[] keyState;

	private static MIDlet midlet;

	public static Graphics graphics;

	public static boolean demoMode;

	private static String demoUrl;

	private static byte demoType;

	private static boolean upsellEnabled;

	private static String upsellUrl;

	private static Image bufferImage;

	private static Image radarBackground;

	private static Image backImage;

	private static Image dotImage;

	private static Image gaugeImage;

	private static Image buttonImage;

	private static Image splashImage;

	private static Image splashLogoImage;

	private static Image introImage;

	private static Image[] digitImages;

	private static Image dialogImage;

	private static Image netImage;

	private static Image backdropImage;

	private static Image crowdImage;

	private static Image leftCapImage;

	private static Image rightCapImage;

	private static Image menuImage;

	private static Image popupImage;

	public static Image logoImage;

	public static Image[] glyphImages;

	private static Image cardImage;

	private static Image iconsImage;

	private static Image backgroundImage;

	private static Image okImage;

	private static Image frameImage;

	private static InputStream resourceStream;

	private static int streamPosition;

	public static byte[] resourceBytes;

	public static byte[] decodedBytes;

	public static int[] slotValues;

	private static RecordStore recordStore;

	private static int unlockFlags;

	private static byte saveVersion;

	private static short saveChecksum;

	private static int[][] fieldSizes;

	private static byte flagBits;

	public static byte stateByte;

	private static int cupSaveSize;

	private static int leagueSaveSize;

	private static int superCupSaveSize;

	private static int clSaveSize;

	private static String unlockMessage;

	// The start of each team list in the "/m" block at 1290: a count byte and that many "/o"
	// offsets, followed in lists 0-4 by the 16 more that a seeded draw reads (shuffleBoard), so
	// the lists cannot be found by counting. List 11 is the custom team of the career ladder and
	// 12 the ladder's 32 steps (loadTeamData).
	private static int[] levelOffsets = {0, 97, 170, 243, 316, 389, 422, 551, 584, 617, 650, 683, 686};

	public static int cupType;

	private static final int[] keyMapPairs;

	private static final int[] colorPalette2;

	private static final int[] bannerIds;

	public static int currentLevel2;

	private static byte difficulty3;

	public static int difficulty;

	private static int conditionIndex;

	private static int locationIndex;

	private static String currentLabel;

	private static boolean isMoving;

	private static int[] menuItems;

	public static String[] strings;

	private static String[] optionLabels;

	private static String[] helpLabels;

	private static AnimatedSprite currentFont;

	public static AnimatedSprite config;

	public static AnimatedSprite frameBox;

	private static byte[] charMap;

	public static final byte[] decodeTableA;

	public static final byte[] bottomPanelData;

	public static int lineHeight;

	private static int ballHolder;

	private static int cursorValue;

	public static int playerMatchIndex;

	private static int currentLevel;

	private static int roundCount;

	private static int groupRounds;

	private static int[] indexTable;

	private static int teamCount;

	private static int stageSize;

	private static int tableTeams;

	private static short[] ballPath;

	private static byte[] cellOrder;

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

	private static int[] eventQueue;

	public static int countdown;

	private static int gapWidth;

	public static String statusText;

	public static int ballOwner;

	private static int lastPossession;

	private static int listCount;

	private static final Image[] cachedImages;

	private static final Image[] cachedMasks;

	private static final int[] cacheStamps;

	private static final boolean[] cacheLoaded;

	private static boolean pendingRedraw;

	private static int menuItemCount;

	private static boolean isReplay;

	private static short[] cellCodes;

	private static byte[] cellMarks;

	private static String[] commentaryLines;

	private static int commentaryIndex;

	private static int cursorIndex;

	private static int anchorIndex;

	private static long lastTime;

	private static int previousScreen;

	public static int activeIndex;

	private static int nextScreen;

	private static int cursorDrawX;

	private static String statusText2;

	public static short screenMode;

	public static short inputState;

	private static int menuSelection;

	private static int colWidth;

	private static String[] defaultLabels;

	private static int[] cardStats;

	private static int itemCount;

	public static int playerIndex;

	private static int boardBase;

	public static int nextLevel;

	private static int[] levelStart;

	private static int[] keyBindings;

	public static int[][] boardState;

	private static String[] itemNames;

	private static int choiceIndex;

	private static int hitState;

	private static int barWidth;

	private static int barHeight;

	private static int fadeLimit;

	private static int[] levelFlags;

	private static int loadedCount;

	private static int scrollStart;

	private static int scrollEnd;

	private static boolean isLoaded;

	private static int highlightColor;

	private static int activeSlot;

	public static int lastGoalTime;

	public static byte[] currentProfile;

	public static byte[] columnWeights;

	public static byte[] packedLevelC;

	private static int[][] boardHash;

	private static int linkState;

	// the y of the screen titles, here and in boxY: centred in the top band of drawBackground
	private static int cursorDrawY = 17;

	private static int boxY = 17;

	private static int delayTicks;

	private static int centerX;

	private static int animPhase;

	public static int aimX;

	public static int aimY;

	public static int nextState;

	public static int errorCode;

	public static Car[] cells;

	private static String downloadUrl;

	private static int[] playerTiming;

	private static int fadeTimer;

	private static int levelBonus;

	private static int flashTimer;

	private static short headerValue;

	private static short coinCount;

	private static short kickZ;

	private static int[] fixedPositions;

	private static String[] fixedNames;

	private static char[] charBuffer;

	private static byte[] nameChars;

	private static byte[] editStats;

	public static int cameraPan;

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
		layoutSpacing = 10;
		// Rows 1 and 4, and also rows 2 and 3, mirror each other: entries 1, 3, 5 and 7 flip sign,
		// and only entry 0 differs otherwise.
		levelTable = new int[][]{{49, 0, -18, 0, -1, 0, -15, 0, -1}, {54, 18, -4, 7, -5, 15, -3, 5, -1},
				{50, 10, 17, 12, 1, 8, 14, 6, 8}, {52, -10, 17, -12, 1, -8, 14, -6, 8},
				{53, -18, -4, -7, -5, -15, -3, -5, -1}};
		panelLayout = new int[]{156, 0, 16};
		// The grey palette has four entries, so paletteSize is 1 + 4 + 1 = 6 and paletteLimit is
		// 109 + 6 + 10 = 125.
		screenHeight = (palette = new int[]{13421772, 15658734, 7829367, 11184810}).length;
		paletteSize = 1 + screenHeight + 1;
		paletteLimit = 109 + paletteSize + 10;
		timeRecordValues = new int[]{134, 243, 349, 507, 715};
		timeRecordNames = new String[]{"Kai", "Lia", "Milo", "Nora", "Otto"};
		scoreRecordValues = new int[]{21499, 15420, 13602, 10513, 8250};
		scoreRecordNames = new String[]{"Pia", "Quinn", "Rosa", "Sven", "Tia"};
		animFrames = new int[]{180, 180, 188, 188, 186, 185, 175, 175, 177, 176, 181, 181, 172, 172, 191, 173, 173, 306, 187,
				306, 172, 172, 190, 173, 189, 306, 179, 306, 192, 192, 178, 174, 174, 174, 184, 183};
		extraSprites = new int[]{228, 1, 229, 3, 232, 1, 233, 3};
		itemTableB = new int[]{211, 1, 212, 1, 213, 1, 214, 1, 215, 1, 216, 1, 217, 1, 218, 1, 219, 2, 221, 1, 222, 2, 224, 2,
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
		animTable = new short[][]{{-1, (short) cursorState[5], 79}, {80, 81}, {83, 82}, {1, 27, 108, 55, 6, 7, 10},
				{0, 1, 27, 108, 55, 6, 7, 10}, {1, 27, 8, 108, 55, 6, 7, 10}, {0, 1, 27, 8, 108, 55, 6, 7, 10},
				{2, 3, 4, 110, 92, 85}, {25, 24, 26}, {13, 14, 15, 17, 18}, {13, 14, 15, 19}, {20, 21, 22, 23},
				{14, 15, 51, 52}, {15}, {14, 15}, {13, 14, 84, 53, 15, 54, 56}, {11, 12},
				{63, 64, 65, 87, 6, 7, 67, 10}, {63, 6, 67, 10}, {63, 66, 6, 67, 10}, {63, 6, 67, 10},
				{63, 64, 91, 87, 6, 7, 68, 67, 10}, {63, 64, 65, 6, 7, 68, 67, 10}, {84, 53, 15}, {51, 52, 84, 53, 15},
				{84, 15}, {21, 22}, {63, 65, 69, 70, 67, 10}, {0, 63, 65, 69, 70, 67, 10}, {71, 69, 70, 23},
				{72, 74, 69, 70, 23}, {72, 74, 23}, {28, 29}, {37, 38}, {30, 38}, {30, 36}, {41, 42}, {39, 40},
				{43, 44, 45, 46}, {31, 32, 33, 34, 35}, {47, 48}, {76, 48, 23}, {75, 76, 48, 23}, {49, 50, 86},
				{73, 74, 89, 23}, {57, 58, 59, 9}, {57, 58, 59}, {-1, (short) (itemTableB.length >> 1), 60}, {-1, 18, 61},
				{-1, (short) (extraSprites.length >> 1), 62}, {88, 89, 90}, {-1, 4, 93}, {94, 95},
				{96, 97, 98, 99, 100, 101, 103, 102, 104}, {-1, 8, 105}, {72, 107, 69, 70, 23}, {107, 69, 70, 23},
				{5, 109}, {-1, 5, 105}};
		cellCounts = new int[]{95, 94, 89, 90, 91, 92, 431, 432, 259, 254, 255, 256, 257, 258, 364, 362};
		keyState = new int[10];
		glyphImages = new Image[2];
		fieldSizes = new int[][]{{11125, 926}, {12051, 1088}, {13139, 1162}, {13139, 1162}, {13139, 1162}, {13139, 1162},
				{9001, 852}, {9853, 1272}, {5208, 1270}, {3768, 1440}, {7530, 1471}, {6478, 1052}, {6478, 1052},
				{6478, 1052}, {17397, 1251}, {18648, 1535}};
		cupType = -1;
		keyMapPairs = new int[]{0, 296, 1, 256, 2, 255, 3, 258, 4, 257, 5, 56};
		colorPalette2 = new int[]{15654161, 3394781, 1162086, 16720435};
		bannerIds = new int[]{267, 268, 262, 266, 265, 263, 264};
		decodeTableA = new byte[256];
		bottomPanelData = new byte[256];
		listCount = 0;
		// These four arrays are parallel and share an index, with room for 500 entries. They must
		// keep the same length.
		cachedImages = new Image[500];
		cachedMasks = new Image[500];
		cacheStamps = new int[500];
		cacheLoaded = new boolean[500];
		pendingRedraw = false;
		// A state of -1 means that no state is set.
		previousScreen = -1;
		activeIndex = -1;
		nextScreen = -1;
		// No team is chosen yet, and the player takes side 0 against side 1.
		levelStart = new int[]{-1, -1};
		nextLevel = 1;
		keyBindings = new int[2];
		boardState = new int[2][];
		itemNames = new String[4];
		levelFlags = new int[2];
		activeSlot = -1;
		boardHash = new int[2][];
		repaintFlag = -1;
	}

	// draws the image on every second line of the given height
	private static void drawInterlaced(Graphics g, Image image, int x, int y, int height)
	{
		// Only height / 2 lines are drawn, two pixels apart. A height of 7 draws at y, y + 2 and y
		// + 4, and the last odd row is left out. Anchor 20 is TOP | LEFT.
		for (int line = 0; line < height / 2; line++)
		{
			g.drawImage(image, x, y + (line << 1), 20);
		}
	}

	private static void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int offsetY)
	{
		g.setClip(x, y, width, height);
		// The image moves up by offsetY, so the clip window shows its rows from offsetY to offsetY
		// + height.
		g.drawImage(image, x, y - offsetY, 20);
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
			case 35:
				return 131072;
			case 42:
				return 262144;
			case 48:
				return 128;
			case 49:
				return 256;
			case 50:
				return 512;
			case 51:
				return 1024;
			case 52:
				return 2048;
			case 53:
				return 4096;
			case 54:
				return 8192;
			case 55:
				return 16384;
			case 56:
				return 32768;
			case 57:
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
					animTable[29][0] = 0;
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
		boardBase = 16 * playerIndex;
		// This sets flag 0x1000 on the player's team, and on the opponent too when both are
		// loaded.
		boardState[0][2] |= 0x1000;
		if (bothTeams)
		{
			boardState[1][2] |= 0x1000;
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
				tableBase = boardState[0][0] + 116;
			}
			else if (index == 16)
			{
				tablePos = 0;
				tableBase = boardState[1][0] + 116;
			}
			// Each player has a two-byte big-endian offset into "/p". The table starts 116 bytes
			// past the team's base value, and it restarts at slot 16 for the second team.
			recordOffsets[index] = (resourceBytes[tableBase + tablePos++] & 0xff) << 8 | resourceBytes[tableBase + tablePos++] & 0xff;
		}
		// This frees the "/o" buffer, so the offsets must already be copied into recordOffsets by
		// this point.
		releaseData();
		cells = new Car[count];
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
			cells[index] = new Car(index & 0xf);
			Car player = cells[index];
			int pos = recordOffsets[index];
			player.side = team;
			player.speed = index;
			player.slot = listOffset;
			int packedSkills;
			if (screenMode == 4096 && index >= boardBase && index < boardBase + 16)
			{
				packedSkills = fixedPositions[index - boardBase];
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
				// Skill n sits in bits 4n to 4n+3. For example, 0x123456 gives statusBytes[0] = 6 and
				// statusBytes[5] = 1.
				player.statusBytes[skill] = (byte) (packedSkills >> (skill << 2) & 0xf);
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
				if (screenMode == 4096 && index >= boardBase && index < boardBase + 16 && fixedNames[index - boardBase] != null)
				{
					player.label = fixedNames[index - boardBase];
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
					player.mixType = 0;
					lowFormLeft--;
				}
				else if (highFormLeft > 0 && roll == 2)
				{
					player.mixType = 2;
					highFormLeft--;
				}
				else
				{
					player.mixType = 1;
				}
			}
			else
			{
				player.mixType = 1;
			}
		}
		releaseData();
	}

	private static final void drawStageInfo(boolean mode) {
		int j=0;
		openResource("/k");
		if(1024==screenMode && finished) {
			if(!hasLoaded) backgroundImage=loadSprite(20183, 2316);
		} else switch(cupType) {
			default: break;
			case 0:
				if(256==screenMode) {
					setFrameImage(5208,1270,69,259,mode);
					j=256;
				} else {
					setFrameImage(17397,1251,71,363,mode);
					j=0|0x4000;
				}
			break;
			case 1:
				if(256==screenMode) {
					setFrameImage(3768,1440,64,254,mode);
					j=512;
				} else {
					setFrameImage(18648,1535,70,361,mode);
					j=0|0x8000;
				}
			break;
			case 2:
				j=1;
				setFrameImage(11125,926,63,95,mode);
			break;
			case 3:
				j=2;
				setFrameImage(12051,1088,62,94,mode);
			break;
			case 4:
				j=64;
				setFrameImage(9001,852,72,431,mode);
			break;
			case 5:
				j=128;
				setFrameImage(9853,1272,73,432,mode);
			break;
			case 6: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 7: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 8: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
			case 9: {
				int m=cupType-6;
				if(512==screenMode) {
					j=0|0x4<<m;
					setFrameImage(13139,1162,m+58,m+89,mode);
				} else {
					j=0|0x400<<m;
					if(6==cupType) setFrameImage(7530,1471,m+65,m+255,mode);
					else setFrameImage(6478,1052,m+65,m+255,mode);
				}
			} break;
		}
		// Cups 6 to 9 give m of 0 to 3, so cup 7 sets bit 0x8 or 0x800. The compound assignment
		// narrows to short, putting 0x8000 in the sign bit, and buildSaveData stores both bytes.
		if(mode) saveChecksum|=j;
		releaseData();
	}

	private static final void selectTitleIndex() {
		switch(screenMode) {
			case 256: centerX=147; return;
			case 512: centerX=146; return;
			case 1024: centerX=148; return;
			case 2048: centerX=149; return;
			// Modes not listed map to 275.
			default: centerX=275; return;
		}
	}

	private static final void copyTab(int dst, int src) {
            // A new array, so later edits to this tab leave cardStats unchanged.
            boardState[dst]=new int[5];
            for(int k=0;k<5;k++) boardState[dst][k]=cardStats[src*5+k];
            itemNames[dst<<1]=defaultLabels[src<<1];
            itemNames[(dst<<1)+1]=defaultLabels[(src<<1)+1];
            buildTabIcon(dst);
	}
        
	private static void buildTabIcon(int index) {
		if(null==glyphImages) glyphImages=new Image[2];
		// 17x11 leaves a 15x9 interior inside the one-pixel border, exactly one 9-pixel row of the
		// strip.
		glyphImages[index]=createBorderedImage(gaugeImage,boardState[index][1],17,11,9);
	}
        
	public static final Image createBorderedImage(Image image, int row, int width, int height, int rowHeight) {
		Image img=Image.createImage(width,height);
		Graphics g=img.getGraphics();
		// Shifts the strip up so only the chosen row shows. 20 is TOP|LEFT.
		g.drawImage(image,1,1+row*-rowHeight,20);
		g.setColor(7829367);
		g.drawRect(0,0,width-1,height-1);
		return img;
	}

	public static final void loadTables() {
		openResource("/r");
		loadData(0,808);
		closeResource();
		byte c=0;
		columnWeights=new byte[20];
		currentProfile=new byte[30];
		int s=0;
		int m=0;
		int b=0;
		// each of the 10 entries is three profile bytes followed by one weight byte
		while(b<10) {
			if(m==0) {
				int p=b*3;
				currentProfile[p++]=resourceBytes[s++];
				currentProfile[p++]=resourceBytes[s++];
				currentProfile[p]=resourceBytes[s++];
				m=1;
				continue;
			}
			columnWeights[b]=resourceBytes[s++];
			// The upper half holds running start offsets, so weights 3 and 2 give offsets 0 and 3.
			// Each unit owns 32 bytes of packedLevelC.
			columnWeights[b+10]=c;
			c+=columnWeights[b];
			b++;
			m=0;
		}
		int length;
		packedLevelC=new byte[length=c<<5];
		for(int i=0;i!=length;) packedLevelC[i++]=resourceBytes[s++];
		releaseData();
	}
	
	public static final int getTileWeight(int tile) {
		// Tiles with bit 0x1000 keep their group in bits 8-11 and variant in bits 6-7; other tiles
		// use bits 2-5 and 0-1. The result is the group's start offset plus the variant, so tile 9
		// gives columnWeights[12]+1.
		if((tile&0x1000)!=0) return columnWeights[(tile>>8&0xf)+10]+(tile>>6&3);
		else return columnWeights[(tile>>2&0xf)+10]+(tile&3);
	}

	private static final int[] buildAnimFrames(int set) {
		// Three header values, then ten triples of x, y and a power-of-two flag. Only 30 bytes of
		// the 32-byte block are read.
		int[] frames=new int[33];
		int t=getTileWeight(boardState[set][2]);
		int pos=0;
		frames[pos++]=-34;
		frames[pos++]=0;
		frames[pos++]=1;
		t<<=5;
		for(int i=1;i<11;i++) {
			// This is (b*37+64)>>7, a rounded scale, because the shift binds looser than the
			// addition. A byte of 10 becomes 3.
			frames[pos++]=packedLevelC[t++]*37+64>>7;
			frames[pos++]=packedLevelC[t++]*24+64>>7;
			frames[pos++]=1<<packedLevelC[t++];
		}
		return frames;
	}

	private static final void layoutMenuItem(int menuIndex, int textIndex, int l, int m, int o, boolean isTitle) {
		// Each item uses seven ints: text index, x, y, anchor, total text height, clip top and
		// clip height. drawWrappedText reads slot 1 as x.
		menuIndex*=7;
		menuItems[menuIndex]=textIndex;
		menuItems[menuIndex+4]=measureLines(strings[textIndex]);
		menuItems[menuIndex+5]=l+1;
		int layoutStyle;
		int textColor;
		if(textIndex!=229&&textIndex!=233) {
			layoutStyle=1;
			textColor=88;
		} else {
			layoutStyle=4;
			textColor=10;
		}
		if(o>1) {
			menuItems[menuIndex+1]=textColor;
			for(int i=1;i<o;i++)
				menuItems[menuIndex+4]+=8+measureLines(strings[textIndex+i]);
			// Text taller than the box is top-aligned one pixel inside it and scrolls. Otherwise
			// it is centred in the box, which a title shrinks to text height plus 10.
			if(menuItems[menuIndex+4]>m) {
				animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+(animPhase-menuItems[menuIndex+4]>>1);
			}
			menuItems[menuIndex+3]=0x10|layoutStyle;
		} else {
			menuItems[menuIndex+1]=textColor;
			if(menuItems[menuIndex+4]>m) {
				animPhase=m;
				menuItems[menuIndex+2]=menuItems[menuIndex+5]+1;
				menuItems[menuIndex+3]=17;
			} else {
				if(isTitle) animPhase=menuItems[menuIndex+4]+10;
				else animPhase=m;
				menuItems[menuIndex+2]=l+(animPhase>>1);
				menuItems[menuIndex+3]=2|layoutStyle;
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
				int s=menuItems[index+2];
				s--;
				// Text moves up one pixel per call. Once its bottom rises above the box top, it
				// restarts from the box bottom.
				if(s+menuItems[index+4]<menuItems[index+5]+1) s=menuItems[index+5]+menuItems[index+6];
				menuItems[index+2]=s;
			} else delayTicks--;
		}
	}

	private static final void initPaths() {
		loadTables();
		boardHash[0]=buildAnimFrames(0);
		boardHash[1]=buildAnimFrames(1);
	}

	private static final void loadStageImage() {
		openResource("/k");
		// Bit colWidth of saveChecksum, as set by drawStageInfo, chooses this stage's image.
		// Without it a fixed default is used.
		if((saveChecksum&1<<colWidth)!=0) backgroundImage=loadSprite(fieldSizes[colWidth][0],fieldSizes[colWidth][1]);
		else backgroundImage=loadSprite(22499,212);
		releaseData();
	}

	public static final boolean processInput(boolean mode) {
		if(8==screenMode) {
			if(mode) {
				// Only the side whose index equals the low two bits of GameState.matchFlags can be moving.
				if(playerIndex==(GameState.matchFlags&3)) 
				switch(locationIndex) {
					default: isMoving=true; break;
					// Cases 1 to 3 need scores[0] of at least locationIndex+1. Case 4 needs a lead of
					// three.
					case 1: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 2: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 3: isMoving=locationIndex-1+2<=GameState.scores[0]; break;
					case 4: isMoving=3<=GameState.scores[0]-GameState.scores[1]; break;
				} else isMoving=false;
				setNextState(85);
				return true;
			}
			// At a period's end GameState.mode is the period to come: the level is lost once the
			// last period it allows (conditionIndex) is over.
			if(conditionIndex<GameState.mode) {
				isMoving=false;
				setNextState(85);
				return true;
		}	}
		return false;
	}
		
	private static final void buildKeyMap(byte[] out, int bufferIndex, int length) {
		loadData(bufferIndex,length);
		for(int i=0;i<out.length;i++)out[i]=-1;
		// This builds an inverse table: each byte maps to its position and unlisted bytes to -1. A
		// repeated byte keeps its last position.
		for(int i=0;i<length;i++)out[resourceBytes[i]&0xFF]=(byte)i;
	}

	public static final void setRenderer(AnimatedSprite sprite, byte[] charMap) {
		currentFont=sprite;
		GameCanvas.charMap=charMap;
		lineHeight=sprite.getDefaultPixel(0,0);
	}

	public static final int getCharWidth(char c) {
		return currentFont.getPixelInRow(0,charMap[c]);
	}

	public static final int measureText(String string) {
		if(null==string) return 0;
		int l;
		if(0==(l=string.length())) return 0;
		char[] chars=new char[l];
		string.getChars(0,l,chars,0);
		int w=0;
		for(int i=l;i-->0;) {
			char c;
                        if(' '==(c=chars[i])||'|'==c) w+=4;
			else {
				byte b;
				if(-1==(b=charMap[c&0xFF])) b=charMap[90];
				w+=currentFont.getPixelInRow(0,b);
		}	}
		// Glyphs advance by their width minus one, so neighbours share a column, as in drawText.
		// Unmapped characters take the width of 'Z'.
		return w-(l-1);
	}

	private static final String[] loadStrings(char file, int length) {
		String[] strings=new String[length];
		DataInputStream is=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+file));
		int v=0;
		for(int i=0;i<length;i++) {
			try {
				strings[i]=is.readUTF();
				if(i==165) v=1;
			} catch(Throwable t){
				// Any read failure, including fewer than length entries, returns null rather than
				// a partial table.
				try { is.close(); } catch(Throwable e) {}
				return null;
		}	}
		try {
			is.close();
			if(v==1) {
				// entry 165 is replaced by the localized text, wrapped to the screen width
				String lan;
				// Unknown language indices fall back to English.
				switch(cursorState[4]) {
					case 0: lan="gmg_en.txt"; break;
					case 1: lan="gmg_fr.txt"; break;
					case 2: lan="gmg_de.txt"; break;
					case 3: lan="gmg_es.txt"; break;
					case 4: lan="gmg_it.txt"; break;
					case 5: lan="gmg_pt.txt"; break;
					default: lan="gmg_en.txt"; break;
				}
				String text;
				DataInputStream ls=new DataInputStream(MusicMidlet.canvas.getClass().getResourceAsStream("/"+lan));
				measureText(text=ls.readUTF());
				ls.close();
				// The font is switched first so the wrap below measures with this font.
				setRenderer(config,decodeTableA);
				String string=text.trim();
				if(string.indexOf('|',0)>-1) {
					// Source line breaks are dropped and the text is rewrapped.
					string=string.replace('|',' ');
				}
				int l=string.length();
				int lineWidth=0;
				String result="";
				int end;
				for(int start=0;start<l;start=end+1) {
					end=string.indexOf(' ',start);
					boolean last;
					if(end==-1) {
						last=true;
						end=l;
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
		int k=0;
		do {
			// Only '|' is counted, whatever delimiter is passed. The result is separators plus
			// one, so an empty string is one line.
			k=string.indexOf('|',k);
			count++;
			if(k!=-1) k++;
		} while(k!=-1);
		return count;
	}
	
	public static final int measureLines(String string) {
		// Lines are 4 pixels apart with no gap after the last: three lines of height 10 give
		// 3*14-4=38.
		return (countSegments(string,'|')*(lineHeight+4))-4;
	}

	private static final String wrapText(StringBuffer buffer, int maxwidth) {
		int l=buffer.length();
		int s=0;
		int i0=l;
		for(int i1=1;l!=i1;i1++) {
			if(' '==buffer.charAt(i1)) i0=i1;
			// Once the current line passes 158 pixels, the last space seen becomes '|'.
			if(158<measureText(buffer.toString().substring(s,i1+1))){
				buffer.setCharAt(i0,'|');
				s=i0+1;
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
		int size_w=text.length();
		int o=0;
		// Vertical centring (0x42) or bottom anchoring (0x20) applies to the whole block, with 4
		// pixels between lines.
		if((anchor&0x42)!=0) y-=lines*lineHeight+(lines-1<<2)>>1;
		else if((anchor&0x20)!=0) y-=lines*lineHeight+(lines-1<<2);
		// & binds before ^, so this clears bits 0x32 and keeps the horizontal bits. Each line is
		// then drawn top-anchored.
		int style=anchor^anchor&0x32;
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
		int i;
		for(;o<size_w&&y<clipY+clipH;o=i+1,y+=lineHeight+4) {
			if(-1==(i=text.indexOf('|',o)))i=size_w;
			// Lines above the clip are skipped but still advance y. The loop stops once y passes
			// the clip bottom.
			if(y+lineHeight>=clipY)
			drawText(text.substring(o,i),x,y,style|0x10);
		}
		// Restore the full 176x208 clip so later drawing is not cut to this box.
		graphics.setClip(0,0,176,208);
	}

	public static final void drawText(String string, int x, int y, int style) {
		int string_l=string.length();
		char[] chars=new char[string_l];
		int[][] tmp=new int[string_l][2];
		string.getChars(0,string_l,chars,0);
		int w=0;
		for(int i=0;i<string_l;i++)
			if(' '==chars[i]||'|'==chars[i]) {
				tmp[i][0]=-1;
				tmp[i][1]=4;
				w+=4;
			} else {
				if(-1==(tmp[i][0]=charMap[chars[i]&0xFF])) tmp[i][0]=charMap[90];
				tmp[i][1]=currentFont.getPixelInRow(0,tmp[i][0]);
				w+=tmp[i][1];
			}
		int mw=w-(string_l-1);
		if(0!=(style&0x42)) y-=lineHeight>>1;
		else if(0!=(style&0x20)) y-=lineHeight;
		if(0!=(style&1)) x-=mw>>1;
		else if(0!=(style&0x8)) x-=mw;
		for(int j=0;j<string_l;j++){
			if(-1!=tmp[j][0]) {
				AnimatedSprite sprite=currentFont;
				sprite.frame=tmp[j][0];
				sprite.pixelOffset=sprite.baseOffset+sprite.frame*(4*sprite.frameCount);
				currentFont.draw(x,y,0,false);
			}
			x+=tmp[j][1]-1;
		}
	}
        
	private static final byte[] buildSaveData() {
		// The first four bytes hold the hash of the MIDlet-Version property, big-endian.
		int v=midlet.getAppProperty("MIDlet-Version").hashCode();
		byte[] result=new byte[21];
		result[0]=(byte)(v>>24);
		result[1]=(byte)(v>>16);
		result[2]=(byte)(v>>8);
		result[3]=(byte)v;
		result[4]=saveVersion;
		result[5]=(byte)cursorState[4];
		// Packs cursorState[10] into bit 0, [8] into bit 1, [2] into bits 2-3 and [0] from bit 4.
		// Values 1,0,2,1 give 25; wider values would overlap.
		result[6]=(byte)(cursorState[10]+(cursorState[8]<<1)+(cursorState[2]<<2)+(cursorState[0]<<4));
		result[7]=stateByte;
		result[8]=difficulty3;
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
		result[19]=(byte)(saveChecksum>>8);
		result[20]=(byte)saveChecksum;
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
		int pscore=boardState[playerIndex][3];
		// The score is stored as 24 bits big-endian, and higher bits are dropped.
		data[3]=(byte)(pscore>>16);
		data[4]=(byte)(pscore>>8);
		data[5]=(byte)pscore;
		int q=6;
		// names follow the 16 three-byte positions, each prefixed by its length
		int off=54;
		for(int i=0;i<16;i++) {
			int k=fixedPositions[i];
			data[q++]=(byte)(k>>16);
			data[q++]=(byte)(k>>8);
			data[q++]=(byte)k;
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
		String fn="et";
		try {
			RecordStore.deleteRecordStore(fn);
		} catch(Throwable t) {}
		saveSettings();
	}
        
	private static final byte[] readBannerData(boolean changeGoal) {
		byte[] teams=new byte[5*5];
		openResource("/m");
		loadData(1290,911);
		closeResource();
		itemCount=resourceBytes[levelOffsets[0]]&255;
		int curPos=levelOffsets[0]+1;
		openResource("/o");
		loadExtraData(0,23180);
		closeResource();
		int[] ts=new int[5];
		int[] ds=new int[5];
		for(int i=0;i<5;i++) ds[i]=FixedMath.random(itemCount);
		int index=0;
		for(int i=0;i<itemCount;i++) {
			for(int m=0;m<5;m++) {
				if(ds[m]==i) {
					ts[index++]=((resourceBytes[curPos+2*i]&255)<<8)|(resourceBytes[curPos+2*i+1]&255);
		}	}	}
		releaseData();
		int i=0;
		// Five records of five bytes: index, a 16-bit value, then a 16-bit threshold from
		// timeRecordValues or scoreRecordValues depending on changeGoal.
		for(int j=0;j<5;j++) {
			teams[i]=(byte)j;
			teams[i+1]=(byte)(ts[j]>>8);
			teams[i+2]=(byte)ts[j];
			if(changeGoal){
				teams[i+3]=(byte)(timeRecordValues[j]>>8);
				teams[i+4]=(byte)timeRecordValues[j];
			} else {
				teams[i+3]=(byte)(scoreRecordValues[j]>>8);
				teams[i+4]=(byte)scoreRecordValues[j];
			}
			i+=5;
		}
		return teams;
	}

// Tournament setup, saved tournament state and bracket drawing of the game canvas.
    /**
     * Reads five 5-byte records into 15 ints: a signed byte, then two big-endian unsigned 16-bit
     * values. The record must hold at least 25 bytes.
     */
    private static final void init_symbols(boolean flag) {
        byte abyte0[];
        if (flag) abyte0 = loadRecordData("fgc");
        else abyte0 = loadRecordData("fkc");
        playerTiming = new int[15];
        int j = 0;
        int k = 0;
        while (k < 25) {
            playerTiming[j] = abyte0[k];
            playerTiming[j + 1] = ((abyte0[k + 1] & 0xff) << 8) + (abyte0[k + 2] & 0xff);
            playerTiming[j + 2] = ((abyte0[k + 3] & 0xff) << 8) + (abyte0[k + 4] & 0xff);
            j += 3;
            k += 5;
        }
    }

    /**
     * Sizes and resets the tables for the current screenMode and cupType. A byte0 of -1 lets cupType choose
     * the flag byte; any other value replaces it, as when restore_cup reloads a saved one.
     */
    private static final void value_table(byte byte0) {
        competitionOver = false;
        fixtureCount = 0;
        groupRounds = 0;
        stageSize = 0;
        competitionFlags = 0;
        eventQueue = null;
        int i;
        int k;
        // 0xa00 covers screens 512 and 2048.
        if ((screenMode & 0xa00) != 0) {
            int j;
            if (cupType < 6) {
                competitionFlags |= 1;
                switch (cupType) {
                    default:
                        i = 32;
                        roundCount = 7;
                        depth = 3;
                        groupRounds = 3;
                        break;

                    case 3: // '\003'
                        i = 16;
                        roundCount = 6;
                        depth = 2;
                        groupRounds = 3;
                        break;

                    case 4: // '\004'
                        i = 32;
                        roundCount = 10;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        break;

                    case 5: // '\005'
                        i = 48;
                        roundCount = 11;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        stageSize = 8;
                        break;
                }
                if (byte0 != -1) competitionFlags = byte0;
                if ((competitionFlags & 1) != 0) {
                    j = 7;
                    teamCount = i;
                    cellOrder = new byte[teamCount];
                    for (int l = teamCount; l-- > 0; ) cellOrder[l] = (byte) l;

                    // 18 bytes per group of four: one 3-byte record for each of its six pairs,
                    // indexed as in emit_order.
                    if ((competitionFlags & 2) != 0) bracket = new byte[(teamCount >> 2) * 18];
                    cursorState[12] = 0;
                } else {
                    j = 3;
                    // The knockout takes half the group entries plus stageSize extras, e.g. cupType 5
                    // gives 48 / 2 + 8 = 32; stageSize is then cleared.
                    i = (i >> 1) + stageSize;
                    stageSize = 0;
                    if ((competitionFlags & 0x20) != 0) {
                        // With bit 0x20 the field halves each level past groupRounds, stopping at
                        // roundCount - 2. E.g. i 16, groupRounds 3, roundCount 7: currentLevel 3 gives 16,
                        // level 4 gives 8, level 5 or higher gives 4.
                        if (currentLevel >= (roundCount - 2)) teamCount = i >> ((roundCount - 2) - groupRounds);
                        else teamCount = i >> (currentLevel - groupRounds);
                        cellOrder = new byte[teamCount];
                    } else {
                        teamCount = i;
                    }
                    if ((competitionFlags & 4) == 0) cursorState[12] = 1;
                    else cursorState[12] = 0;
                }
            } else {
                j = 3;
                i = 16;
                teamCount = 16;
                roundCount = 4;
                depth = 3;
                cursorState[12] = 1;
            }
            k = i * j;
        } else {
            if (screenMode == 1024) {
                i = 16;
                k = 112;
                roundCount = 15;
                hasLoaded = false;
                pendingSlots = new int[16];
                cellOrder = new byte[16];
                for (int i1 = 16; i1-- > 0; ) cellOrder[i1] = (byte) i1;

                finished = false;
            } else {
                if (cupType >= 6) {
                    i = 20;
                    roundCount = 38;
                    competitionFlags |= 4;
                } else {
                    i = 16;
                    roundCount = 15;
                }
                k = i * 7;
                cellOrder = new byte[i];
                for (int j1 = i; j1-- > 0; ) cellOrder[j1] = (byte) j1;

            }
            teamCount = i;
            depth = 0;
            cursorState[12] = 0;
        }
        // indexTable also covers stageSize extras while ballPath keeps k shorts, e.g. cupType
        // 5 in groups: 56 entries against 48 * 7 = 336 shorts.
        tableTeams = i + stageSize;
        indexTable = new int[tableTeams * 3];
        ballPath = new short[k];
    }

    /**
     * value_table or set_table must run before the tables are used again.
     */
    private static final void obj_table() {
        indexTable = null;
        ballPath = null;
        cellOrder = null;
        fixtures = null;
        matchResults = null;
        bracket = null;
        pendingSlots = null;
        eventQueue = null;
        competitionFlags = 0;
        finished = false;
        hasLoaded = false;
    }

    private static final int table_size() {
        switch (cupType) {
            default:
                return -1;

            case 0: // '\0'
            case 2: // '\002'
                return 0;

            case 3: // '\003'
                return 8;

            case 6: // '\006'
                return 2;

            case 7: // '\007'
                return 1;

            case 8: // '\b'
                return 4;

            case 9: // '\t'
                return 3;
        }
    }

    /**
     * If i is the tracked entry k, cursorValue follows it to slot j.
     */
    private static final void swap_table(int i, int j, String as[], int ai[], int k) {
        if (i == k) cursorValue = j;
        as[j] = defaultLabels[i];
        int l = i * 3;
        int i1 = j * 3;
        ai[i1] = indexTable[l];
        ai[i1 + 1] = indexTable[l + 1];
        ai[i1 + 2] = indexTable[l + 2];
    }

    /**
     * Uses as and ai themselves, with three shorts per entry and no extras.
     */
    private static final void set_table(int i, String as[], int ai[]) {
        teamCount = i;
        stageSize = 0;
        tableTeams = teamCount + stageSize;
        defaultLabels = as;
        indexTable = ai;
        ballPath = new short[i * 3];
    }

    /**
     * Skips the length-prefixed block 149 bytes past i and reads the next with readUTF; the stream
     * range includes the 2-byte prefix, which readUTF reads itself. Any failure gives null.
     */
    private static final String get_name(int i) {
        try {
            i += 149;
            int j = (((resourceBytes[i] & 0xff) << 8) | (resourceBytes[i + 1] & 0xff)) + 2;
            i += j;
            j = (((resourceBytes[i] & 0xff) << 8) | (resourceBytes[i + 1] & 0xff)) + 2;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(resourceBytes, i, j);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readUTF();
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static final void decode_symbols() {
        if (defaultLabels != null) return;
        openResource("/o");
        loadData(0, 0x5a8c); // 23180
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int i = 0; i < tableTeams; i++) {
            int j = indexTable[i * 3];
            defaultLabels[i] = get_name(j);
        }
        releaseData();
    }

    /**
     * Weights each side by the five 4-bit fields of its packed value plus 5, e.g. 0x12345 gives 15
     * + 5 = 20. Goals add 1 each into ai[4..6] or ai[7..9], so ai needs 10 slots and is
     * accumulated, not cleared.
     */
    private static final void value_array(int i, int j, int ai[]) {
        int k = indexTable[i * 3 + 2];
        int l = indexTable[j * 3 + 2];
        int i1 = 5;
        int j1 = 5;
        for (int k1 = 0; k1 < 5; k1++) {
            int i2 = k >> (k1 << 2) & 0xf;
            int j2 = l >> (k1 << 2) & 0xf;
            i1 += i2;
            j1 += j2;
        }

        int l1 = 0;
        // One time in six, l1 widens the winner's score range.
        if (FixedMath.random(6) == 5) l1 = FixedMath.random(3);
        // The range is 1.5 times the total weight, e.g. 20 and 10 give 45: 0-19 wins for i, 20-29
        // for j, 30-44 a draw.
        int k2 = FixedMath.random(i1 + j1 + ((i1 + j1) >> 1));
        int l2;
        int j3;
        if (k2 < i1) {
            j3 = FixedMath.random(2);
            // The winner's score starts from one more than the loser's.
            l2 = 1 + j3 + FixedMath.random(3 - j3 + l1);
        } else if (k2 < (i1 + j1)) {
            l2 = FixedMath.random(2);
            j3 = 1 + l2 + FixedMath.random(3 - l2 + l1);
        } else {
            j3 = l2 = FixedMath.random(2);
        }
        ai[0] = l2;
        ai[1] = j3;
        int k3;
        if (l2 != 0) {
            for (k3 = l2; k3-- > 0; ) ai[4 + FixedMath.random(3)]++;

        }
        if (j3 != 0) {
            for (k3 = j3; k3-- > 0; ) ai[7 + FixedMath.random(3)]++;

        }
    }

    /**
     * Deletes the save of the current screen, or all four when flag is set, clearing its flagBits
     * bit and count. Deleting a missing store throws and is ignored.
     */
    private static final void reset_cup(boolean flag) {
        if (screenMode == 512 || flag) {
            flagBits &= 0xfffffffd;
            cupSaveSize = 0;
            String s = "cup";
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Throwable throwable) {
            }
        }
        if (screenMode == 256 || flag) {
            flagBits &= 0xfffffffe;
            leagueSaveSize = 0;
            String s1 = "lg";
            try {
                RecordStore.deleteRecordStore(s1);
            } catch (Throwable throwable1) {
            }
        }
        if (screenMode == 1024 || flag) {
            flagBits &= 0xfffffffb;
            superCupSaveSize = 0;
            String s2 = "sc";
            try {
                RecordStore.deleteRecordStore(s2);
            } catch (Throwable throwable2) {
            }
        }
        if (screenMode == 2048 || flag) {
            flagBits &= 0xfffffff7;
            clSaveSize = 0;
            String s3 = "uefa";
            try {
                RecordStore.deleteRecordStore(s3);
            } catch (Throwable throwable3) {
            }
        }
        saveSettings();
    }

    private static final String cup_status(int i, int j, String s) {
        if ((competitionFlags & 1) != 0 && currentLevel < j)
            return (new StringBuffer()).append(strings[79]).
                    append(" - ").append(s).toString();
        if (i == 1) return strings[74];
        String s1 = (new StringBuffer()).append("1/").append(String.
                valueOf(i)).append(' ').append(strings[74]).toString();
        if ((competitionFlags & 4) != 0) {
            if ((competitionFlags & 8) != 0)
                return (new StringBuffer()).append(s1).append(" - ").
                        append(strings[78]).toString();
            return (new StringBuffer()).append(s1).append(" - ").
                    append(strings[77]).toString();
        }
        return s1;
    }

    private static final void restore_cup() {
        byte abyte0[] = null;

        int i = 0;
        if (screenMode == 512) abyte0 = loadRecordData("cup");
        else if (screenMode == 256) abyte0 = loadRecordData("lg");
        else if (screenMode == 1024) abyte0 = loadRecordData("sc");
        else abyte0 = loadRecordData("uefa");
        // Byte 0 holds cupType in its high nibble and cursorState[2] in its low nibble; byte 1 is currentLevel, byte
        // 2 the flag byte.
        cupType = (abyte0[i] & 0xf0) >> 4;
        cursorState[2] = abyte0[i++] & 0xf;
        currentLevel = abyte0[i++] & 0xff;
        competitionFlags = abyte0[i++];
        // cupType, currentLevel and screenMode must already be set, as value_table sizes every table from them.
        value_table(competitionFlags);
        cursorValue = abyte0[i++] & 0xff;
        openResource("/o");
        loadData(0, 0x5a8c); // 23180
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int j = 0; tableTeams != j; j++) {
            // Each entry is a big-endian 2-byte offset into resourceBytes, which must already hold the
            // resource loaded above.
            int k = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
            int l = j * 3;
            indexTable[l] = k;
            indexTable[l + 1] = resourceBytes[k] & 0xff;
            // The packed 24-bit value sits 113 bytes past the entry's offset; get_name gets the
            // original offset back.
            k += 113; // 0x71
            int i1 = (resourceBytes[k] & 0xff) << 16;
            i1 |= (resourceBytes[k + 1] & 0xff) << 8;
            i1 |= resourceBytes[k + 2] & 0xff;
            indexTable[l + 2] = i1;
            defaultLabels[j] = get_name(k - 113);
        }

        releaseData();
        if ((screenMode & 0xa00) != 0) {
            if ((competitionFlags & 1) != 0) {
                if ((competitionFlags & 2) != 0) {
                    for (int l1 = 0; l1 < bracket.length; l1++)
                        bracket[l1] = abyte0[i++];

                }
                i = unpackShorts(abyte0, i);
            } else {
                if ((competitionFlags & 0x20) != 0)
                    for (int i2 = 0; i2 < cellOrder.length; i2++)
                        cellOrder[i2] = abyte0[i++];

                for (int j2 = 0; tableTeams != j2; j2++) {
                    int l2 = j2 * 3;
                    ballPath[l2] = (short) (abyte0[i++] & 0xff);
                    ballPath[l2 + 1] = (short) (abyte0[i++] & 0xff);
                    ballPath[l2 + 2] = (short) (abyte0[i++] & 0xff);
                }

            }
        } else {
            if (screenMode != 256) {
                for (int j1 = 0; teamCount != j1; j1++) {
                    int k2 = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
                    pendingSlots[j1] = k2;
                }

                if (abyte0[i++] == 15) hasLoaded = true;
            }
            i = unpackShorts(abyte0, i);
        }
        int k1 = 0;
        // A count byte, then that many big-endian 4-byte ints; a zero count leaves eventQueue
        // null.
        if ((k1 = abyte0[i++] & 0xff) != 0) {
            eventQueue = new int[k1];
            for (int i3 = 0; k1 != i3; i3++) {
                int j3 = (abyte0[i++] & 0xff) << 24;
                j3 |= (abyte0[i++] & 0xff) << 16;
                j3 |= (abyte0[i++] & 0xff) << 8;
                j3 |= abyte0[i++] & 0xff;
                eventQueue[i3] = j3;
            }

        }
        // Standings are not stored; the order is rebuilt from the restored tallies, per group of
        // four with bit 1, else over the whole table.
        if ((competitionFlags & 1) != 0) {
            int l3 = teamCount >> 2;
            for (int i4 = 0; l3 != i4; i4++) {
                int j4 = i4 << 2;
                int k4 = j4 + 4;
                bits(j4, k4);
            }

        } else if ((screenMode & 0x500) != 0) {
            bits(0, teamCount);
            // On screenMode 1024 at the last level, finished is set when cursorValue ranks in the top
            // two, or the bottom two when hasLoaded is set.
            if (screenMode == 1024 && currentLevel == roundCount
                    && (!hasLoaded && (cellOrder[0] == cursorValue || cellOrder[1] == cursorValue)
                    || hasLoaded && (cellOrder[15] == cursorValue || cellOrder[14] == cursorValue)))
                finished = true;
        }
        if (screenMode == 2048) {
            backdropImage = null;
            loadBonusImage();
        }
    }

    /**
     * l uses Graphics anchor bits: RIGHT and HCENTER shift x by the full or half 176 width, BOTTOM
     * and VCENTER shift y by the full or half 108 height.
     */
    private static final void cup_bar(int i, int j, int l) {
        if ((l & 8) != 0) i -= 176;
        else if ((l & 1) != 0) i -= 88;
        if ((l & 0x20) != 0) j -= 108;
        else if ((l & 2) != 0) j -= 54;
        graphics.setColor(0x3f3f3f);
        graphics.fillRect(i, j, 176, 108);
        graphics.setColor(0x585858);
        for (int i1 = 0; i1 < 106; i1 += 2)
            graphics.fillRect(i, j + i1, 176, 1);

        graphics.setColor(0xddcccc);
        graphics.fillRect(i, j, 176, 2);
        graphics.fillRect(i, (j + 108) - 2, 176, 2);
    }

    private static final void update_cup(boolean flag) {
        // With bit 4 set, bit 8 flips on each call and level advances only when it was set, so a
        // level takes two calls.
        if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) currentLevel++;
        if (currentLevel == (roundCount - 1)) {
            competitionFlags &= 0x20;
            cursorState[12] = 1;
        }
        // Tested before bit 8 flips below. Exactly teamCount / 2 entries must have a first tally
        // equal to currentLevel - groupRounds to fill ai.
        if (flag && (competitionFlags & 0x18) == 24) {
            int i = teamCount >> 1;
            int j = 0;
            int ai[] = new int[i];
            for (int k = 0; k < teamCount; k++) {
                int i1 = cellOrder[k];
                if (ballPath[i1 * 3] == (currentLevel - groupRounds)) ai[j++] = i1;
            }

            cellOrder = new byte[i];
            for (int l = 0; l < i; l++) {
                int j1;
                do
                    j1 = FixedMath.random(i);
                while (ai[j1] == -1);
                int k1 = ai[j1];
                ai[j1] = -1;
                cellOrder[l] = (byte) k1;
            }

            teamCount = i;
        }
        if ((competitionFlags & 0x10) != 0 && currentLevel == (roundCount - 2)) competitionFlags &= 0xffffffef;
        if ((competitionFlags & 4) != 0) competitionFlags = (byte) (competitionFlags & 0xfffffff7 | (competitionFlags & 8) ^ 8);
        else competitionFlags &= 0xfffffff7;
    }

    private static final int get_weight(int i) {
        if (i == cursorValue) return 0x99ddee;
        return 0xeeeeee;
    }

    /**
     * Draws in red the path of slot l for each round won beyond the levels before the bracket.
     * Within depth i1 each step goes 7 px sideways, then up or down by k per bit l1 of l, k
     * doubling outward; later rounds draw a 29 px stroke. flag mirrors it for the right half.
     */
    private static final void render_event(int i, int j, int k, int l, int i1, boolean flag) {
        int j1 = l;
        if ((competitionFlags & 0x20) != 0) j1 = cellOrder[j1];
        int k1;
        if ((k1 = ballPath[j1 * 3] - (roundCount - groupRounds - (depth + 1))) > 0) {
            graphics.setColor(0xff0000);
            for (int l1 = 0; l1 < k1; l1++) {
                if (l1 >= i1) {
                    if (!flag) {
                        graphics.fillRect(i, j, 29, 1);
                        continue;
                    }
                    graphics.fillRect(i - 29, j, 29, 1);
                    continue;
                }
                if (flag) i -= 7;
                graphics.fillRect(i, j, 7, 1);
                if (!flag) i += 7;
                if ((l & 1 << l1) != 0) {
                    graphics.drawLine(i, j, i, j - k);
                    j -= k;
                } else {
                    graphics.drawLine(i, j, i, j + k);
                    j += k;
                }
                k <<= 1;
            }

        }
    }

    /**
     * Depth l spans 80 >> l pixels: children sit 40 px from the root, 20 px at the next depth.
     */
    private static final void draw_tree(int i, int j, int k, int l, int i1, boolean flag) {
        int k1 = 80 >> l;
        int l1 = j - (k1 >> 1);
        int i2 = j + (k1 >> 1);
        graphics.setColor(0x666666);
        graphics.drawLine(i, l1, i, i2);
        if (!flag) i -= 7;
        graphics.fillRect(i, l1, 7, 1);
        graphics.fillRect(i, i2, 7, 1);
        if (flag) i += 7;
        if (++l < i1) {
            draw_tree(i, l1, k << 1, l, i1, flag);
            draw_tree(i, i2, (k << 1) + 1, l, i1, flag);
            return;
        }
        int j2 = k << 1;
        // The right half numbers its slots after the left's 1 << i1, e.g. i1 3 gives 0-7 and 8-15.
        if (flag) j2 += 1 << i1;
        int k2 = j2 + 1;
        render_event(i, l1, k1 >> 1, j2, i1, flag);
        render_event(i, i2, k1 >> 1, k2, i1, flag);
        // 19 is the 18 px box plus one.
        if (!flag) i -= 19;
        int l2 = l1 - 6;
        int i3 = i2 - 6;
        if ((competitionFlags & 0x20) != 0) {
            j2 = cellOrder[j2];
            k2 = cellOrder[k2];
        }
        graphics.setColor(get_weight(j2));
        graphics.drawRect(i, l2, 18, 12);
        drawCursor(i + 1, l2 + 1, indexTable[j2 * 3 + 1], 0);
        graphics.setColor(get_weight(k2));
        graphics.drawRect(i, i3, 18, 12);
        drawCursor(i + 1, i3 + 1, indexTable[k2 * 3 + 1], 0);
    }

    /**
     * Adds one result to the pair record, from the lower index's side: +3 or -3 for a win or loss,
     * the score difference, and the second argument's score, negated when that argument is the
     * higher index.
     */
    private static final void emit_order(int i, int j, short word0, short word1) {
        short word2;
        int k;
        short word3;
        int j1;
        if (i < j) {
            k = i;
            word2 = word0;
            i = j;
            word3 = word1;
            j1 = -word1;
        } else {
            k = j;
            word2 = word1;
            word3 = word0;
            j1 = word1;
        }
        // Group is index >> 2; groupPairBase gives the lower entry's base in the 18-byte block and
        // (higher - lower - 1) * 3 picks the partner.
        int l = k >> 2;
        int i1 = l * 18 + groupPairBase[k - (l << 2)];
        i1 += (i - k - 1) * 3;
        if (word2 > word3) {
            bracket[i1] += 3;
        } else if (word2 < word3) {
            bracket[i1] -= 3;
        }
        bracket[i1 + 1] += (byte) (word2 - word3);
        bracket[i1 + 2] += j1;
    }

    public static final boolean bracket_link() {
        if ((competitionFlags & 0xe) == 14) return true;
        return false;
    }

    /**
     * i and j are row offsets. Returns 0 or 1 for the side ahead on offsets 1 + 2 plus ai[0] or
     * ai[1], then 0x20 or 0x21 on offset 2 with ai[1] added to j, else -1. E.g. 1+2 against 2+1
     * ties on 3, then 2 against 1 gives 0x20.
     */
    public static final int game_end(int i, int j, int ai[]) {
        int k = 0;
        int l = 0;
        if (ai != null) {
            k = ai[0];
            l = ai[1];
        }
        int i1;
        int j1;
        if ((i1 = ballPath[i + 1] + ballPath[i + 2] + k -
                (ballPath[j + 1] + ballPath[j + 2] + l)) > 0) return 0;
        if (i1 < 0) return 1;
        if ((j1 = ballPath[i + 2] - (ballPath[j + 2] + l)) > 0)
            return 0x20;
        if (j1 < 0) return 0x21;
        return -1;
    }

    /**
     * Fills cellOrder[i..j-1] by repeatedly taking the best unplaced entry: offset 0, then with
     * bit 2 at currentLevel groupRounds - 1 the pair record, then offset 6, then offset 4. k holds one bit
     * per placed entry; full ties keep the lower index.
     */
    private static final void bits(int i, int j) {
        int k = 0;
        for (int l = i; j != l; l++) {
            short word0 = -1;
            short word2 = -128;
            short word4 = -1;
            int i1 = -1;
            for (int j1 = i; j != j1; j1++)
                if ((k & 1 << j1) == 0) {
                    int k1 = j1 * 7;
                    short word1 = ballPath[k1];
                    short word3 = ballPath[k1 + 6];
                    short word5 = ballPath[k1 + 4];
                    if (word1 > word0) {
                        word2 = word3;
                        word0 = word1;
                        word4 = word5;
                        i1 = j1;
                    } else if (word1 == word0) {
                        int i2 = j1;
                        int j2 = i1;
                        int k2 = 0;
                        // on equal points the mutual result decides
                        if ((competitionFlags & 2) != 0 &&
                                currentLevel == (groupRounds - 1)) {
                            int i3 = j2 >> 2;
                            int j3 = i3 * 18 + groupPairBase[j2 - (i3 << 2)];
                            j3 += (i2 - j2 - 1) * 3;
                            // j2 is the lower index and its pair record counts from its side:
                            // the first of points, goal difference and away goals that differs
                            // decides, negative for i2.
                            k2 = bracket[j3] != 0 ? bracket[j3] : bracket[j3 + 1] != 0 ? bracket[j3 + 1] : bracket[j3 + 2];
                        }
                        if (k2 < 0 || k2 == 0 && word3 > word2) {
                            word2 = word3;
                            word0 = word1;
                            word4 = word5;
                            i1 = j1;
                            continue;
                        }
                        if (k2 == 0 && word3 == word2) {
                            word2 = word3;
                            if (word5 > word4) {
                                word4 = word5;
                                word0 = word1;
                                i1 = j1;
                            }
                        }
                    }
                }

            cellOrder[l] = (byte) i1;
            k |= 1 << i1;
        }
    }

    /**
     * i and j are row offsets (entry * 7); word0 is i's score, word1 j's.
     */
    private static final void boost_order(int i, int j, short word0, short word1) {
        ballPath[i + 4] += word0;
        ballPath[i + 5] += word1;
        ballPath[i + 6] += word0;
        ballPath[i + 6] -= word1;
        ballPath[j + 4] += word1;
        ballPath[j + 5] += word0;
        ballPath[j + 6] += word1;
        ballPath[j + 6] -= word0;
        if (word0 > word1) {
            ballPath[i + 1]++;
            ballPath[i] += 3;
            ballPath[j + 3]++;
        } else if (word1 > word0) {
            ballPath[j + 1]++;
            ballPath[j] += 3;
            ballPath[i + 3]++;
        } else {
            ballPath[j + 2]++;
            ballPath[j]++;
            ballPath[i + 2]++;
            ballPath[i]++;
        }
    }

    /**
     * Builds a permutation of 0..2*count-1 with 0 always in slot 0. The other values are taken in
     * turn from a sequence that runs 1..2*count-1 and wraps back to 1. The start of that sequence
     * is rotated by currentLevel, a full turn every 2*count-1 rounds. For count=2 and currentLevel=0, next starts at 4 and wraps to 1,
     * giving first={0,1} and second={3,2}, so the table is 0,3,1,2. next is a byte, so this holds
     * only while 2*count stays below 128.
     */
    private static final byte[] makeWaveTable(int count) {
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
     * big-endian 16-bit words. Slots 0, 3 and 6 are derived. For p1=2, p2=1, w1=0x0105 and w2=5,
     * slot 0 is 7 and slot 6 is 256. ballPath must hold at least teamCount*7 entries.
     */
    private static final int unpackShorts(byte[] data, int pos) {
        for (int row = 0; teamCount != row; row++) {
            short p1 = (short) (data[pos++] & 0xff);
            short p2 = (short) (data[pos++] & 0xff);
            short w1 = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            short w2 = (short) ((data[pos++] & 0xff) << 8 | data[pos++] & 0xff);
            int base = row * 7;
            ballPath[base + 1] = p1;
            ballPath[base + 2] = p2;
            ballPath[base + 4] = w1;
            ballPath[base + 5] = w2;
            ballPath[base + 3] = (short) (currentLevel - p1 - p2);
            ballPath[base] = (short) (p1 * 3 + p2);
            ballPath[base + 6] = (short) (w1 - w2);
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
            data[pos++] = (byte) ballPath[base + 1];
            data[pos++] = (byte) ballPath[base + 2];
            short w1 = ballPath[base + 4];
            data[pos++] = (byte) (w1 >> 8);
            data[pos++] = (byte) w1;
            short w2 = ballPath[base + 5];
            data[pos++] = (byte) (w2 >> 8);
            data[pos++] = (byte) w2;
        }
        return pos;
    }

    // Entries keep a 20-bit key in the low bits; entries with nothing above the key are dropped.
    private static final void compactSprites(boolean clearFlags) {
        if (eventQueue == null) {
            return;
        }
        int length = eventQueue.length;
        int kept = 0;
        for (int idx = 0; idx < length; idx++) {
            int entry = eventQueue[idx];
            byte flags;
            // Flags are kept when bit 4 is set or bits 1 and 2 are both set; all other flags are
            // cleared.
            if (clearFlags && ((flags = (byte) ((entry & 0x700000) >> 20)) & 4) != 4 && (flags & 3) != 3) {
                entry &= ~0x700000;
            }
            if ((entry & ~0xfffff) != 0) {
                eventQueue[kept++] = entry;
            }
        }
        // The array is always replaced, even when nothing was dropped. It ends up empty, not null,
        // when every entry was dropped.
        int[] trimmed = new int[kept];
        System.arraycopy(eventQueue, 0, trimmed, 0, kept);
        eventQueue = trimmed;
    }

    /**
     * Merges the 16 board cells starting at boardBase, plus any units, into eventQueue, keyed by
     * (base << 4) + sampleRate. A cell's entry has its flag bits (20-22) replaced. A unit adds 1
     * to the count that starts at bit 23. A key with no entry is appended, growing the array by
     * one.
     */
    private static final void rebuildSpriteList() {
        int leftBase = boardState[playerIndex][0];
        int rightBase = boardState[nextLevel][0];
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
                if ((cellMode = cells[boardBase + idx].mode) == 0) {
                    continue;
                }
                key = (leftBase << 4) + cells[boardBase + idx].sampleRate;
                int flagBits;
                // Cells whose mode has bit 4 set, or bits 1 and 2 both set, store no flags.
                if ((cellMode & 4) != 4 && (cellMode & 3) != 3) {
                    if ((cellMode & 0x10) != 0) {
                        flagBits = 4;
                    } else {
                        if ((cellMode & 1) != 0) {
                            cellMode |= 2;
                        }
                        if ((cellMode & 8) != 0) {
                            flagBits = cellMode | 1;
                        } else {
                            flagBits = cellMode & ~1;
                        }
                    }
                } else {
                    flagBits = 0;
                }
                // Bits 3 and 4 of the mode are removed so they don't spill into the count field.
                bits = (flagBits & ~0x18) << 20;
            } else {
                Car car;
                if ((car = GameState.scorers[idx - 16]).side == playerIndex) {
                    key = (leftBase << 4) + car.sampleRate;
                } else {
                    key = (rightBase << 4) + car.sampleRate;
                }
                // 1 << 23 is one step of the count field.
                bits = 8388608;
            }
            if (eventQueue != null) {
                int length;
                int j = length = eventQueue.length;
                while (j-- > 0) {
                    int existing = eventQueue[j] & 0xfffff;
                    int pad = 0;
                    if (existing != key) {
                        continue;
                    }
                    if (idx < 16) {
                        eventQueue[j] &= ~0x700000;
                        eventQueue[j] |= bits;
                    } else {
                        eventQueue[j] += bits;
                    }
                    break;
                }
                if (j < 0) {
                    int[] old = eventQueue;
                    eventQueue = new int[length + 1];
                    System.arraycopy(old, 0, eventQueue, 0, length);
                    eventQueue[length] = bits | key;
                }
                continue;
            }
            (eventQueue = new int[1])[0] = bits | key;
        }
    }

    /**
     * Nothing changes when deltas[0] and deltas[1] are both zero. Otherwise deltas[4..6] go to
     * fromCell's row and deltas[7..9] to toCell's row, under keys ending in 10, 9 and 8. For
     * example, row 3 with k=1 gives key 57. Each delta is added to the count field at bit 23.
     */
    private static final void addSprites(int[] deltas, int fromCell, int toCell) {
        if (deltas[0] == 0 && deltas[1] == 0) {
            return;
        }
        int count;
        if (eventQueue == null) {
            count = 0;
        } else {
            count = eventQueue.length;
        }
        int rowA = indexTable[fromCell * 3];
        int rowB = indexTable[toCell * 3];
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
                    int key = eventQueue[j] & 0xfffff;
                    int pad = 0;
                    if (key == spriteKey) {
                        eventQueue[j] += delta << 23;
                        break;
                    }
                }
                // count grows with each append, so later keys in this call also find entries added
                // earlier in the call.
                if (j == count) {
                    int[] old = eventQueue;
                    count++;
                    eventQueue = new int[count];
                    if (j != 0) {
                        System.arraycopy(old, 0, eventQueue, 0, j);
                    }
                    eventQueue[j] = spriteKey | delta << 23;
                }
            }
        }
    }

    // Orders entries by the value stored from bit 23 upwards, largest first.
    private static final void sortSprites() {
        if (eventQueue == null) {
            return;
        }
        int length = eventQueue.length;
        // Each pass moves the smallest remaining value to the current end. Swaps happen on every
        // smaller value found, so the order of equal entries is not kept. The unsigned shift keeps
        // the top bit in the value rather than making it negative.
        while (length-- > 1) {
            int best = eventQueue[length] >>> 23;
            int inner = length;
            while (inner-- > 0) {
                int other = eventQueue[inner] >>> 23;
                if (best > other) {
                    best = other;
                    int tmp = eventQueue[length];
                    eventQueue[length] = eventQueue[inner];
                    eventQueue[inner] = tmp;
                }
            }
        }
    }

    public static final void setMessageType(int messageIndex, int type) {
        statusText = strings[messageIndex];
        lastPossession = type;
        // countdown is the total number of ticks the banner shows. gapWidth is its fully open
        // height in pixels.
        switch (type) {
            case 1:
                countdown = 22;
                gapWidth = 23;
                return;
            case 2:
                countdown = 22;
                gapWidth = 17;
                return;
            case 3:
                countdown = 49;
                gapWidth = 26;
                return;
            case 4:
                countdown = 22;
                // For type 4, the open height also makes room for the wrapped text's measured
                // height.
                gapWidth = 17 + measureLines(strings[ballOwner]) + 16;
                return;
            default:
                countdown = 33;
                gapWidth = 17;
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
        if (lastPossession == 3) {
            offset = 22;
        } else if (lastPossession == 4) {
            offset = -9;
        } else {
            offset = 0;
        }
        if (countdown - offset <= 22) {
            int height;
            // The banner opens over 3 ticks (0, half, then full gapWidth) and closes over the last
            // 2. It is centred on y=104.
            if (countdown - offset >= 20) {
                height = (22 - countdown + offset) * gapWidth / 2;
            } else if (2 < countdown) {
                height = gapWidth;
            } else {
                height = countdown * gapWidth / 2;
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
                    switch (lastPossession) {
                        case 1:
                            graphics.drawImage(GameState.banner, 88, 104, 3);
                            break;
                        case 3:
                            {
                                int leftY = top + (lineHeight | 1);
                                int rightY = bottom - 1 - lineHeight;
                                graphics.drawImage(glyphImages[0], 15, leftY, 3);
                                graphics.drawImage(glyphImages[1], 161, rightY, 3);
                                drawText(itemNames[0], 30, leftY, 6);
                                drawText(itemNames[2], 146, rightY, 10);
                                break;
                            }
                        case 4:
                            {
                                setRenderer(frameBox, bottomPanelData);
                                drawText(statusText, 88, top + 8, 17);
                                int textY = top + 16 + lineHeight;
                                // The default renderer is restored because other drawing code
                                // expects it.
                                setRenderer(config, decodeTableA);
                                drawWrappedText(strings[ballOwner], '|', 88, textY, 17, -1);
                                break;
                            }
                        case 6:
                            graphics.setColor(GameState.highlightColor);
                            graphics.fillRect(84, 98, 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(83, 97, 9, 13);
                            break;
                        default:
                            setRenderer(frameBox, bottomPanelData);
                            drawText(statusText, 88, 104, 3);
                            setRenderer(config, decodeTableA);
                            break;
                    }
                }
            }
        }
        // With checkPaused set and the game paused, the frame is still drawn but the countdown
        // does not advance.
        if (!checkPaused || !GameState.paused) {
            // This returns before the decrement, so on this path countdown stays at 6.
            if (4 == lastPossession && 6 == countdown && 0 == (keyState[4 + playerIndex] & 0x1030)) {
                errorCode = 303;
                nextState = -1;
                drawHud();
                return;
            }
            if (4 == lastPossession && 6 == countdown) {
                MusicMidlet.playClip(2, false);
            }
            countdown--;
            if (16 == screenMode) {
                if (0 == countdown) {
                    if (4 == lastPossession) {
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
     * Drops every cached entry not marked as loaded. It also clears pendingRedraw so caching can
     * resume after a failure.
     */
    private static void pruneImages() {
        int index = listCount;
        while (index-- > 0) {
            if (cachedImages[index] != null && !cacheLoaded[index]) {
                cachedImages[index] = null;
                cachedMasks[index] = null;
                listCount--;
            }
        }
        pendingRedraw = false;
    }

    // Returns the cache slot holding the image transformed as asked, or -1.
    private static int cacheScaledImage(Image image, int transform, boolean flag) {
        // The same image object with the same transform reuses its slot. Otherwise the lowest
        // empty slot is used, or a new one up to 500.
        if (image != null && !pendingRedraw) {
            int slot = listCount;
            int index = listCount;
            while (index-- > 0) {
                Image cached;
                if ((cached = cachedImages[index]) == image && cacheStamps[index] == transform) {
                    return index;
                }
                if (cached == null) {
                    slot = index;
                }
            }
            if (slot == listCount) {
                if (listCount >= 500) {
                    return -1;
                }
                listCount++;
            }
            try {
                cachedImages[slot] = image;
                cachedMasks[slot] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
                cacheStamps[slot] = transform;
                cacheLoaded[slot] = false;
                return slot;
            } catch (Throwable e) {
                cachedImages[slot] = null;
                cachedMasks[slot] = null;
                cacheStamps[slot] = 0;
                cacheLoaded[slot] = false;
                pendingRedraw = true;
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
    public static final void drawRegionScaled(Graphics graphics, Image image, int srcX, int srcY, int width,
                                              int height, int transform, int destX, int destY, int anchor) {
        int mirror;
        int cacheIndex;
        if ((mirror = transform & 7) > 0 && (cacheIndex = cacheScaledImage(image, mirror, false)) != -1) {
            if (mirror == 5) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getHeight() - srcY - height, srcX, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == 3) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getWidth() - srcX - width,
                        image.getHeight() - srcY - height, width, height, 0, destX, destY, anchor);
            } else if (mirror == 6) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcY, image.getWidth() - srcX - width, height, width, 0,
                        destX, destY, anchor);
            } else if (mirror == 2) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getWidth() - srcX - width, srcY, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == 1) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcX, image.getHeight() - srcY - height, width, height, 0,
                        destX, destY, anchor);
            } else if (mirror == 7) {
                graphics.drawRegion(cachedMasks[cacheIndex], image.getHeight() - srcY - height,
                        image.getWidth() - srcX - width, height, width, 0, destX, destY, anchor);
            } else if (mirror == 4) {
                graphics.drawRegion(cachedMasks[cacheIndex], srcY, srcX, height, width, 0, destX, destY, anchor);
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

    private static final void drawScrollBar(int y, int width, boolean flag) {
        graphics.setColor(2236962);
        if (flag) {
            graphics.drawImage(crowdImage, 17, y, 20);
            graphics.fillRect(28, y + 2, width, 11);
            drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 3, width + 28, y, 20);
        }
        drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 2, 148, y, 20);
        graphics.fillRect(148 - width, y + 2, width, 11);
        drawRegionScaled(graphics, crowdImage, 0, 0, 11, 15, 1, 137 - width, y, 20);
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
            graphics.drawImage(leftCap, startX + rightWidth, y, 20);
            graphics.drawImage(rightCap, startX + totalWidth, y, 20);
            return;
        }
        drawRegionScaled(graphics, leftCap, 0, 0, 13, 12, 2, x - 13 - rightWidth, y, 20);
        drawRegionScaled(graphics, rightCap, 0, 0, 10, 12, 2, startX - 10, y, 20);
    }

    private static final void drawScrollArrows(int total, int x, int upperY, int lowerY, int anchor) {
        if (scrollStart > 0) {
            drawRegionScaled(graphics, menuImage, 0, 0, 9, 6, 1, x, upperY, 0x10 | anchor);
        }
        if (scrollEnd < total) {
            graphics.drawImage(menuImage, x, lowerY, 0x10 | anchor);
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
        graphics.drawImage(popupImage, x - (tabOffset << 3), y, 20);
        // The clip is reset to the full 176x208 screen.
        graphics.setClip(0, 0, 176, 208);
        drawRegionScaled(graphics, popupImage, tabOffset << 3, 0, 8, 6, 2, destX, y, 20);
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
        graphics.drawImage(backdropImage, 0, 0, 20);
    }

    private static final void fillBackground(int y) {
        graphics.setColor(0);
        // Starts at 12 pixels per event plus 4. When y is above commentaryIndex, the fill is
        // extended by the difference.
        int height = menuItemCount * 12 + 4;
        graphics.setColor(6710886);
        if (y < commentaryIndex) {
            height += commentaryIndex - y;
        }
        graphics.fillRect(0, y, 176, height);
    }

    private static final void drawLabelPanel(int index, int y) {
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[index], 88, y, 3);
        // The default renderer is restored for later drawing.
        setRenderer(config, decodeTableA);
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
        int y = commentaryIndex - 15;
        // While animating, the header rises by animPhase plus 10 px. Otherwise it rises 3 px.
        y -= animPhase != 0 ? animPhase + 8 + 2 : 3;
        // The header uses the frameBox font, and config must be restored afterwards or later text
        // draws in the wrong font.
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[textIndex], 88, y + 7, 3);
        setRenderer(config, decodeTableA);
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
            isReplay = true;
            menuItemCount = cellCodes[1];
            fill = cellCodes[2];
            // cellCodes is replaced by the expanded array. A later call sees ordinary entry ids,
            // unless the fill id itself is -1.
            cellCodes = new short[menuItemCount];
            for (int i = 0; i < menuItemCount; ++i) {
                cellCodes[i] = fill;
            }
        } else {
            isReplay = false;
            menuItemCount = cellCodes.length;
        }
        cellMarks = new byte[menuItemCount];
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
                        cellMarks[bar] = (byte) 4;
                    } else {
                        cellMarks[bar] = (byte) 20;
                    }
                    ++bar;
                    continue;
                }
                cursorIndex += 1;
            }
            cellMarks[bar] = 0;
            ++bar;
        }
        // An error is raised only when an unlocked row exists and its mode bits are not 1. With no
        // unlocked row, errorCode is -1.
        if (cursorIndex < menuItemCount && (cellData[cellCodes[cursorIndex] * 3 + 2] & CELL_MASK_MODE) != 1) {
            errorCode = 303;
        } else {
            errorCode = -1;
        }
        scrollStart = 0;
        layoutSpacing = activeIndex == 80 ? 7 : 10;
        // Visible height in rows: min(menuItemCount, layoutSpacing). scrollEnd is set as a side
        // effect, so this line fixes the window to rows 0..h-1.
        int h = menuItemCount > layoutSpacing ? (scrollEnd = scrollStart + layoutSpacing) - scrollStart : (scrollEnd = menuItemCount) - scrollStart;
        if (y == -1) {
            // A y of -1 centres the list on the 208-pixel screen at 12 px per row, e.g. 10 rows
            // give (208 - 120) >> 1 = 44.
            commentaryIndex = ((208 - h * 12) >> 1);
        } else {
            commentaryIndex = y;
        }
    }

    private static void drawHint() {
        if (demoMode) {
            drawText(strings[140], 164, 37, 10);
        }
    }

    private static void drawList(String[] strItems) {
        String[] strings;
        if (strItems == null) {
            strings = GameCanvas.strings;
        } else {
            strings = strItems;
        }
        int y = commentaryIndex;
        int i = scrollStart;
        while (i < scrollEnd) {
            int base = cellCodes[i] * 3;
            int cursorW;
            int mark = cellMarks[i];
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
                    img = altHintImage;
                } else if (cupType == 5 && activeIndex != 29) {
                    img = arrowImage;
                } else {
                    img = backgroundImage2;
                }
                GameCanvas.drawInterlaced(graphics, img, 0, y + 12 - titleBarOffset, titleBarHeight);
            }
            int textIndex = 0;
            if (strItems == null) {
                // A caller-supplied array is indexed by 0 (plus the row number in the compact
                // form) rather than by the entry's text id.
                textIndex = cellData[base];
            }
            if (isReplay) {
                textIndex += i;
            }
            drawText(strings[textIndex], mark + 12, y + 6, 6);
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
                drawText(strValue, 121, y + 6, 3);
            }
            // Storing the mark keeps the slide animation going across frames.
            cellMarks[i] = (byte) mark;
            y += 12;
            ++i;
        }
        layoutSpacing = activeIndex == 80 ? 7 : 10;
        if (menuItemCount > layoutSpacing) {
            drawScrollArrows(menuItemCount, 166, commentaryIndex - 6, y, 4);
        }
    }

    private static void drawDivider(int height, int arrowY, byte hasBorder) {
        graphics.setColor(15658734);
        graphics.fillRect(0, height - 3, 176, 1);
        graphics.fillRect(0, arrowY + 2, 176, 1);
        graphics.setColor(13421772);
        graphics.fillRect(0, height - 2, 176, 2);
        graphics.fillRect(0, arrowY, 176, 2);
        // Bit 1 draws the buffer image under the lower line, and bit 2 draws a region at the right
        // of the upper line.
        if ((hasBorder & 1) != 0) {
            graphics.drawImage(bufferImage, 0, arrowY + 3, 36);
        }
        if ((hasBorder & 2) != 0) {
            drawRegionScaled(graphics, bufferImage, 0, 0, 12, 12, 3, 164, height - 3, 20);
        }
    }

    private static void drawCursor(int x, int y, int row, int color) {
        graphics.setColor(color);
        graphics.drawRect(x, y, 16, 10);
        // The gauge image is a strip of 9-pixel frames. row selects the frame and the clip shows
        // only that one. The clip is reset to the full 176 x 208 screen afterwards.
        graphics.setClip(x + 1, y + 1, 15, 9);
        graphics.drawImage(gaugeImage, x + 1, y + 1 - row * 9, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawStatBox(int index, int y, int selectedRow, boolean showStats, boolean history) {
        int boxX;
        int textX;
        int textColor;
        int fontFlags;
        // Left-hand or right-hand layout
        if ((selectedRow == -1 && index == 0) || selectedRow == 4) {
            boxX = 10;
            textX = 32;
            textColor = 13369361;
            fontFlags = 4;
        } else {
            boxX = 149;
            textX = 144;
            textColor = 2285055;
            fontFlags = 8;
        }
        String label;
        int packed;
        if (showStats) {
            drawCursor(boxX, y, cardStats[cursorIndex * 5 + 1], 7829367);
            label = defaultLabels[(cursorIndex << 1) + 1];
            packed = cardStats[cursorIndex * 5 + 3];
        } else {
            graphics.drawImage(glyphImages[index], boxX, y, 20);
            label = itemNames[(index << 1) + 1];
            packed = boardState[index][3];
        }
        drawText(label, textX, y + 5, 2 | fontFlags);
        if (history) {
            // Five 4-bit values packed into one int, drawn as a closed outline
            graphics.setColor(textColor);
            // Each nibble v gives a radius 3 * v + 19, from 19 to 64. The >> 6 makes radius 64
            // reach the full table offset, e.g. v = 15 gives the whole vector.
            int radarScaled = 3 * ((packed >> 16) & 0xf) + 19;
            // Starting at vertex 4 makes the first line close the outline back to vertex 0.
            int endX = 88 + ((radarScaled * GameCanvas.levelTable[4][1]) >> 6);
            int endY = 81 + ((radarScaled * GameCanvas.levelTable[4][2]) >> 6);
            for (int i = 0; i < 5; ++i) {
                radarScaled = 3 * ((packed >> (i << 2)) & 0xf) + 19;
                int startX = 88 + ((radarScaled * GameCanvas.levelTable[i][1]) >> 6);
                int startY = 81 + ((radarScaled * GameCanvas.levelTable[i][2]) >> 6);
                graphics.drawLine(endX, endY, startX, startY);
                endX = startX;
                endY = startY;
            }
        }
    }

    private static void drawStatDelta(int y, int oldVal, int newVal) {
        GameCanvas.drawText("-", 88, y + 6, 3);
        GameCanvas.drawText(String.valueOf(oldVal), 81, y + 6, 10);
        GameCanvas.drawText(String.valueOf(newVal), 95, y + 6, 6);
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
        graphics.drawImage(radarBackground, 88, 81, 3);
        for (int i = 0; i < 5; ++i) {
            GameCanvas.drawText(strings[GameCanvas.levelTable[i][0]], 88 + GameCanvas.levelTable[i][1] + GameCanvas.levelTable[i][3], 81 + GameCanvas.levelTable[i][2] + GameCanvas.levelTable[i][4], 33);
        }
    }

    private static boolean isAvailable(Car a) {
        // Available when speed is 0, or when speed is at least 11 and speed2 is 1.
        if (a.speed != 0 && (a.speed < 11 || a.speed2 != 1)) {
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
            graphics.drawImage(radarBackground, 88, 66, 3);
        } else {
            ox = 145;
            oy = 93;
            graphics.drawImage(backImage, 145, 93, 3);
        }
        for (int i = 0; i < 5; ++i) {
            int label = i == 2 && hybrid ? 51 : GameCanvas.levelTable[i][0];
            // page picks the columns: page and page + 1 scale the axis vectors, and page + 2 and
            // page + 3 offset the labels. Every levelTable row needs at least page + 4 entries.
            GameCanvas.drawText(strings[label], ox + GameCanvas.levelTable[i][page] + GameCanvas.levelTable[i][page + 2], oy + GameCanvas.levelTable[i][page + 1] + GameCanvas.levelTable[i][page + 3], 33);
        }
        byte[] us = values;
        graphics.setColor(14483473);
        byte[] par = ghost;
        // Draw the first outline, then the second one in the highlight colour
        while (true) {
            int r = 3 * us[4] + 19;
            int x = ox + ((r * GameCanvas.levelTable[4][page]) >> 6);
            int y = oy + ((r * GameCanvas.levelTable[4][page + 1]) >> 6);
            for (int i = 0; i < 5; ++i) {
                // Hybrid charts take axis 2 from the sixth byte, so values then needs 6 entries,
                // otherwise 5.
                byte raw = i == 2 && hybrid ? us[5] : us[i];
                r = raw * 3 + 19;
                int nx = ox + ((r * GameCanvas.levelTable[i][page]) >> 6);
                int ny = oy + ((r * GameCanvas.levelTable[i][page + 1]) >> 6);
                graphics.drawLine(x, y, nx, ny);
                x = nx;
                y = ny;
            }
            // Ends after one pass when there is no ghost or the ghost is the same array as values.
            if (us == par || par == null) break;
            us = par;
            graphics.setColor(highlightColor);
        }
    }

    private static void drawSlotGrid(int index, int x, int y, int mask, boolean facedown) {
        int[] stats = boardHash[index];
        int offset = index << 4;
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 0, x + 1, y + 1, 40);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 2, x, y + 1, 36);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 1, x + 1, y, 24);
        GameCanvas.drawRegionScaled(graphics, cardImage, 0, 0, 38, 25, 3, x, y, 20);
        int index2 = 0;
        for (int i = 0; i < 11; ++i) {
            int pflip;
            // Three ints per marker: x, y, and a value mapped to a frame. A facedown card mirrors
            // x.
            int px = facedown ? x - 3 - stats[index2++] : x - 3 + stats[index2++];
            int py = y - 3 - stats[index2++];
            // Markers in mask use frame 4 while cameraPan bit 2 is clear, giving a blink.
            if ((cameraPan & 4) == 0 && (mask & (1 << i)) != 0) {
                pflip = 4;
            } else {
                pflip = directionOf(stats[index2]);
            }
            index2++;
            graphics.setClip(px, py, 7, 7);
            graphics.drawImage(frameImage, px - pflip * 7, py, 20);
            // Marker i belongs to cell index * 16 + i.
            if (cells[offset + i].finished) {
                graphics.setColor(0);
                graphics.drawLine(px, py, px + 7, py + 7);
            }
        }
        graphics.setClip(0, 0, 176, 208);
    }

    private static void drawLevelBar(int level, int x, int y) {
        graphics.setColor(3359795);
        graphics.fillRect(x, y, 22, 12);
        graphics.setColor(GameCanvas.colorPalette2[GameCanvas.directionOf(level)]);
        graphics.fillRect(x, y + 10, 22, 2);
        // level must be a single bit 1..128. Any other value shows strings[0].
        int stringId = 1 == level ? 319 : (2 == level ? 316 : (4 == level ? 321 : (8 == level ? 318 : (16 == level ? 322 : (32 == level ? 320 : (128 == level ? 323 : (64 == level ? 317 : 0)))))));
        GameCanvas.drawText(strings[stringId], x + 11, y + 6, 3);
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
        int ds = cursorIndex + boardBase;
        // With repaintFlag at 0 only the state markers are drawn, but the row loop and ty still
        // advance.
        if (repaintFlag != 0) {
            // Header: counter with label, or the player's stat box
            if ((mode & 4) != 0) {
                drawScrollBar(18, 42, false);
                drawText(new StringBuffer().append(String.valueOf(coinCount)).append(' ').append(strings[27]).toString(), 145, 25, 10);
            } else {
                drawScrollBar(18, 23, false);
                drawStatBox(playerIndex, 20, 8, false, false);
            }
            drawScrollArrows(16, 110, 79, 195, 8);
            if ((mode & 2) != 0 && activeSlot != -1) {
                // In comparison mode, the active slot is the main outline and the cursor row is
                // drawn over it in the highlight colour. The hybrid axis is used if either car
                // qualifies.
                drawRadarChart(cells[boardBase + activeSlot].statusBytes, cells[ds].statusBytes, 5, isAvailable(cells[boardBase + activeSlot]) || isAvailable(cells[ds]));
            } else {
                drawRadarChart(cells[ds].statusBytes, null, 5, isAvailable(cells[ds]));
            }
            // Level bar and up to three flag slots below it
            int y = 137;
            drawLevelBar(cells[ds].speed2, 133, 137);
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
                    int ammoFlag = cells[ds].ammoType & (1 << bit);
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
            int realIdx = boardBase + i;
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
                    if ((mode & 2) != 0 && (attacker = cells[ds].attacker) != null) {
                        graphics.setColor(15658734);
                        graphics.fillRect(79, 47, 95, 14);
                        drawLevelBar(attacker.speed2, 80, 48);
                        graphics.setColor(cursorIndex < 11 ? 10083720 : 13421772);
                        graphics.fillRect(103, 48, 70, 12);
                        drawText(attacker.label, 138, 54, 3);
                    }
                }
                graphics.setColor(rowBase);
                if ((mode & 4) != 0) {
                    graphics.fillRect(102, ty, 11, 12);
                    int rel = 0;
                    for (int j = 6; j-- > 0;) {
                        // Sums all six status bytes for the counter column.
                        rel += cells[realIdx].statusBytes[j];
                    }
                    drawText(String.valueOf(rel), 107, ty + 6, 3);
                } else {
                    graphics.setClip(5, ty + 1, 9, 9);
                    graphics.drawImage(dotImage, 5 - cells[realIdx].mixType * 9, ty + 1, 20);
                    graphics.setClip(0, 0, 176, 208);
                }
                if (isLoaded) {
                    graphics.setColor(3355443);
                    graphics.fillRect(tx, ty, 22, 12);
                    graphics.setColor(12303291);
                    graphics.fillRect(tx, ty + 2, 22, 7);
                    if (cells[realIdx].scale < 32768) {
                        graphics.setColor(13378082);
                    } else {
                        graphics.setColor(3381555);
                    }
                    // scale is a 16.16 fraction of the bar width, e.g. 49152 (0.75) gives (22 *
                    // 49152) >> 16 = 16 px. Values below 32768 (one half) use the first colour.
                    graphics.fillRect(tx, ty + 2, (22 * cells[realIdx].scale) >> 16, 7);
                    graphics.setColor(15658734);
                    graphics.drawRect(tx, ty + 2, 22, 7);
                } else if (i < 11) {
                    // The first 11 rows take their level from the player's marker triples in
                    // boardHash, using the same x, y, level layout that drawSlotGrid reads.
                    drawLevelBar(boardHash[playerIndex][(i * 3) + 2], tx, ty);
                } else {
                    drawLevelBar(cells[realIdx].speed2, tx, ty);
                }
                if (cursorIndex != i) {
                    if ((mode & 2) != 0 && activeSlot == i) {
                        graphics.setColor(14483473);
                        graphics.fillRect(lx, ty, 74, 12);
                    } else if (rowBg == 6719590 || rowBg == 10083720) {
                        drawInterlaced(graphics, hudImage, lx, ty, 12);
                    }
                } else {
                    Image img;
                    if (cupType == 4) {
                        img = barImage;
                    } else if (cupType == 5) {
                        img = rowImages;
                    } else {
                        img = markerImage;
                    }
                    drawInterlaced(graphics, img, lx, ty, 12);
                }
                drawText(cells[realIdx].label, tcx, ty + 6, 6);
            }
            if ((mode & 1) != 0) {
                byte state = cells[realIdx].mode;
                // State to marker code, tested in priority order: bit 16 gives 2, bit 4 gives 3,
                // no low bits gives 4, bit 8 gives 21, both low bits give 29, otherwise 5. Bits
                // 1/2 of the code select the first marker and bit 4 the second. An odd code makes
                // the first marker blink, and bit 8 makes the second blink. For example, 21 blinks
                // the first marker and shows the second steadily.
                int abit = state != 0 ? ((state & 16) != 0 ? 2 : ((state & 4) != 0 ? 3 : ((state & 3) == 0 ? 4 : ((state & 8) != 0 ? 21 : ((state & 3) == 3 ? 29 : 5))))) : 0;
                // Blinking markers are drawn only on frames where cameraPan has bit 1 or 2 set.
                if ((abit & 6) != 0 && ((abit & 1) == 0 || (cameraPan & 6) != 0)) {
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
                if ((abit & 16) != 0 && ((abit & 8) == 0 || (cameraPan & 6) != 0)) {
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
        drawText("-", 88, 41, 3);
        // Scores use the frameBox font. The default renderer is restored at once.
        setRenderer(frameBox, bottomPanelData);
        drawText(String.valueOf(GameState.scores[0]), 83, 41, 10);
        drawText(String.valueOf(GameState.scores[1]), 93, 41, 6);
        setRenderer(config, decodeTableA);
    }

    private static void drawCenteredText(String text, int y) {
        // '|' is passed as the break character. Text drops by half of animPhase while animating.
        drawWrappedText(text, '|', 88, y + (animPhase >> 1), 3, -1);
    }

    private static int drawLabelRow(int y, int count, int color, String buttons, String action) {
        GameCanvas.drawText(new StringBuffer().append(count).append(" .").toString(), 19, y + 6, 10);
        // The count colour argument selects the gauge frame. The outline is always black.
        GameCanvas.drawCursor(24, y + 1, color, 0);
        GameCanvas.drawText(buttons, 49, y + 6, 6);
        GameCanvas.drawText(action, 153, y + 6, 3);
        // Returns the y of the next row, 13 px below, and leaves the graphics colour set for the
        // caller.
        y += 13;
        graphics.setColor(2236962);
        return y;
    }

    private static final void loadStage() {
        statusText2 = null;

        // Nothing is loaded while linkState is nonzero, but statusText2 is cleared in every case.
        if (linkState != 0) {
            return;
        }

        if (screenMode == 32) {
            if (cellCodes[cursorIndex] == 28) {
                return;
            } else {
                String recordName = "fkcp";
                byte[] record = loadRecordData(recordName);
                // In record "fkcp", byte 4 is the key binding, bytes 5 and 6 a big-endian player
                // offset, byte 7 the saved choice and byte 8 goes to cursorState[2].
                keyBindings[playerIndex] = (record[4] & 0xFF);
                int playerOffset = ((record[5] & 0xFF) << 8) + (record[6] & 0xFF);
                int savedChoice = (record[7] & 0xFF);
                openResource("/m");
                loadData(1290, 911);

                // The +1 skips the table's count byte, so this reads the first 16-bit entry of
                // table 7.
                int entryOffset = levelOffsets[7] + 1;
                int opponentOffset = ((resourceBytes[entryOffset] & 0xFF) << 8) | (resourceBytes[entryOffset + 1] & 0xFF);
                // The opponent offset is read from the "/m" data before "/o" is loaded. Both slots
                // are parsed afterwards because their offsets index the "/o" data.
                releaseData();
                openResource("/o");
                loadData(0, 23180);
                closeResource();

                parseSlot(playerIndex, playerOffset);
                parseSlot(nextLevel, opponentOffset);
                releaseData();
                initPaths();
                buildTabIcon(playerIndex); buildTabIcon(nextLevel);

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
                    swapCells(activeSlot, savedChoice);
                    GameState.takerIndex = activeSlot;
                } else {
                    GameState.takerIndex = savedChoice;
                }
                GameState.shotIndex = fadeTimer;
                GameState.attempts = levelBonus;
                GameState.totalScore = flashTimer;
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
                boardState[playerIndex][3] = ((record[3] & 0xFF) << 16) | ((record[4] & 0xFF) << 8) | (record[5] & 0xFF);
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
            reset_cup(false);
            initStateStack();
        } else {
            restore_cup();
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

    private static final void drawSelectionPanel() {
        handleKeyInput();
        updateCursor(true);

        // Bit 0 alone does not trigger a redraw here; any higher bit does.
        if ((repaintFlag & 0xFFFFFFFE) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);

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
                    // Frames are stacked 70 pixels apart in iconsImage, each 69 wide.
                    drawRegionScaled(graphics, iconsImage, 0, anchorIndex * 70, 69, 70, 0, 88, 12 * 15, 11 * 3);
                } else if (((cursorDrawX > 0)) && (((cursorDrawX ^ 0xFFFFFFFF) != -1))) {
                    // This centres the squeezed image on y 88. For example, cursorDrawX 24 gives
                    // top 76 and source columns 0, 2, 5 and so on up to 66.
                    int top = ((16 * 11) - cursorDrawX) >> 1;

                    // draw the image one column at a time to squeeze it vertically
                    for (int column = cursorDrawX; column-- > 0;) {
                        drawRegionScaled(graphics, iconsImage, column * 69 / cursorDrawX, anchorIndex * 70, 1, 70, 0, top + column, 12 * 15, 12 * 3);
                    }
                }
            }
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void drawHeaderBar() {
        handleKeyInput();
        updateCursor(true);

        // Unlike the other panels, any set bit triggers a redraw, bit 0 included.
        if ((repaintFlag) != 0) {
            drawBackground(0, 6715272);

            if (screenMode == 512) {
                drawLabelPanel(0x154, cursorDrawY);
            } else {
                drawLabelPanel(0x156, cursorDrawY);
            }
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void shuffleBoard() {
        errorCode = 349;
        nextState = 3;
        drawStageInfo(false);
        setMessageType((centerX), 2);
        value_table((byte) 0xFFFFFFFF);
        // The player's slot is random in [0, teamCount). Its row copies fields 0, 1 and 3 of the
        // player's boardState.
        int tableIndex = FixedMath.random(teamCount);
        cursorValue = tableIndex;
        tableIndex = cursorValue * 3;
        indexTable[tableIndex] = boardState[playerIndex][0];
        indexTable[tableIndex + 1] = boardState[playerIndex][1];
        indexTable[tableIndex + 2] = boardState[playerIndex][3];
        defaultLabels = new String[tableTeams];
        defaultLabels[cursorValue] = itemNames[(playerIndex << 1) + 1];
        // This equals boardState[playerIndex][0]; entries equal to it are never chosen for other
        // slots.
        int playerEntry = indexTable[cursorValue * 3];
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int bracket;

        // x ^ -1 == 0 holds only for x == -1, so a bracket of -1 falls back to table 6.
        if (((bracket = table_size()) ^ 0xFFFFFFFF) == 0) {
            bracket = 6;
        }

        int readPos = levelOffsets[bracket] + 1;
        int candidateCount;
        int[] candidates;

        if ((cursorState[16] == 0)) {
            // Each table is a count byte at levelOffsets[bracket] followed by that many big-endian
            // 16-bit entries.
            candidates = new int[candidateCount = resourceBytes[levelOffsets[bracket]] & 0xFF];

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
            int storedCount = resourceBytes[levelOffsets[bracket]] & 0xFF;
            int needed;

            if ((screenMode == 0x400)) {
                needed = teamCount << 1;
            } else {
                needed = tableTeams;
            }

            candidates = new int[candidateCount = tableTeams - 1];

            // (bracket ^ -1) != -7 means bracket != 6. When the table holds more than needed,
            // readPos jumps past all storedCount entries, 2 bytes each, to the data stored after
            // them.
            if (((storedCount > needed) && ((bracket ^ 0xFFFFFFFF) != -7))) {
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
            if ((slot != cursorValue)) {
                int entry;
                int pick;

                do {
                    pick = FixedMath.random(candidateCount);
                } while (((entry = candidates[pick]) == -1) || (entry == playerEntry));

                int base = slot * 3;
                indexTable[base] = entry;
                // Each row holds the entry offset, the byte at that offset and a big-endian 24-bit
                // value at entry + 0x71.
                indexTable[base + 1] = resourceBytes[entry] & 0xFF;
                indexTable[base + 2] = ((resourceBytes[entry + 0x71] & 0xFF) << 16) | ((resourceBytes[entry + 0x71 + 1] & 0xFF) << 8) | (resourceBytes[entry + 0x71 + 2] & 0xFF);
                defaultLabels[slot] = get_name(entry);
                candidates[pick] = 0xFFFFFFFF;
            }
        }

        releaseData();
    }

    private static final void drawResultScreen() {
        // Once countdown runs out, the screen moves on as if linkState were 0.
        if (countdown > 0) {
            handleKeyInput();
        } else {
            linkState = 0;
        }

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            obj_table();
            setNextState(-1);
        } else if ((linkState == 0)) {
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

        cup_bar(0, 104, 6);
        // Anchor 3 is HCENTER | VCENTER.
        graphics.drawImage(backgroundImage, 88, 104, 3);
        // The message is drawn with frameBox and bottomPanelData, and config with decodeTableA is
        // restored before drawHud.
        setRenderer(frameBox, bottomPanelData);
        tickMessage(104, false);
        setRenderer(config, decodeTableA);
        drawHud();
    }

    private static final void drawProgressBar() {
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            if (((eventQueue == null)) || (competitionOver)) {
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
            draw_tree(0x3b, 104, 0, 0, depth, false);
            draw_tree(0x75, 104, 0, 0, depth, true);
            // okImage holds 44-pixel-tall frames stacked vertically; the clip shows the one chosen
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

            // Anchor 17 is HCENTER | TOP.
            graphics.drawImage(okImage, 88, 82 - frame * 44, 17);
            // The clip is reset to the full 176 by 208 area before the HUD is drawn.
            graphics.setClip(0, 0, 176, 208);
        }

        drawHud();
    }

    private static final void centerScrollPosition() {
        // cursorDrawX serves here as the number of visible rows.
        cursorDrawX = 5;
        int selected = 0;

        // If cursorValue is not found, the window starts at the top.
        for (int i = 0; i < teamCount; i++) {
            if (cellOrder[i] == cursorValue) {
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
        nextState = 3;

        if ((currentLevel == roundCount) && ((matchResults == null))) {
            errorCode = 0xFFFFFFFF;
        } else {
            errorCode = 303;
        }

        decode_symbols();
    }

    private static final void drawListScreen() {
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            // eventQueue[0] >>> 23 is the 9-bit score. No queue, a zero score or currentLevel at
            // or past roundCount all lead to state 39.
            if (((eventQueue == null)) || (((((eventQueue[0] & 0xFFFFFFFF) >>> 23) ^ 0xFFFFFFFF) == -1)) || (currentLevel >= roundCount)) {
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
            drawLabelPanel(0x105, cursorDrawY);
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

                drawInterlaced(graphics, backgroundImage2, 0, 41, titleBarHeight);
                drawText(title, 88, 41 - titleBarHeight, 3);
                tableTop = 48;
                arrowTop = 42;
                arrowBottom = 184;
            } else {
                tableTop = 35;
                arrowTop = 29;
                arrowBottom = 171;
            }

            drawScoreTable(cursorDrawX, tableTop);
            drawScrollArrows(teamCount, 168, arrowTop, arrowBottom, 1);
        }

        drawHud();
    }

    private static final void updateGridSelection() {
        // Cells are grouped by four, and scrollStart is the first cell of the shown group.
        int groupCount = teamCount >> 2;
        handleKeyInput();

        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        } else if ((linkState == 0)) {
            if (currentLevel != groupRounds) {
                if (eventQueue != null && !competitionOver) {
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
                            firstPicks[group] = cellOrder[group << 2];
                            secondPicks[group] = cellOrder[(group << 2) + 1];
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
                        cellOrder = new byte[entryCount];
                        int ownCell = cursorValue;
                        FixedMath.setSeed((long) cursorValue);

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
                            cellOrder[slot] = (byte) slot;
                            swap_table(first, slot, names, entries, ownCell);
                            cellOrder[slot + 1] = (byte) (slot + 1);
                            swap_table(second, slot + 1, names, entries, ownCell);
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
                            cellOrder[slot] = (byte) slot;
                            swap_table(lastFirsts[lastIndex], slot, names, entries, ownCell);
                            cellOrder[slot + 1] = (byte) (slot + 1);
                            swap_table(lastSeconds[lastIndex++], slot + 1, names, entries, ownCell);
                        }

                        set_table(entryCount, names, entries);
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
                            order[target] = cellOrder[source];
                            order[target + 1] = cellOrder[source + 5];
                            order[target + (entryCount >> 1)] = cellOrder[source + 1];
                            order[target + (entryCount >> 1) + 1] = cellOrder[source + 4];
                            target += 2;
                        }

                        String[] names = new String[entryCount];
                        int[] entries = new int[entryCount * 3];
                        int ownCell = cursorValue;

                        for (int i = 0; i < entryCount; i++) {
                            swap_table(order[i], i, names, entries, ownCell);
                        }

                        set_table(entryCount, names, entries);
                        cellOrder = null;
                        // Clears bits 1 and 8 only, so bit 16 keeps its value for the test below.
                        competitionFlags &= 0xFFFFFFF6;
                    }

                    if (((competitionFlags & 16) != 0)) {
                        setNextState(30);
                    } else {
                        setNextState(36);
                    }

                    compactSprites(true);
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
            drawLabelPanel(0x5d, cursorDrawY);

            Image titleImage;

            if (cupType == 4) {
                titleImage = altHintImage;
            } else if (cupType == 5) {
                titleImage = arrowImage;
            } else {
                titleImage = backgroundImage2;
            }

            drawInterlaced(graphics, titleImage, 0, 51, titleBarHeight);
            int tabOffset = 0;
            // For example, scrollStart 8 shows group 'C'.
            int groupLetter = 65 + (scrollStart >> 2);
            drawText(new StringBuffer().append(strings[169]).append(' ').append((char) groupLetter).toString(), 88, 51 - titleBarHeight, 3);
            drawCursorTab(0, 50, 118, 48 - titleBarHeight);
            drawScoreTable(4, 58);
        }

        drawHud();
    }

    private static final void drawTimedMessage() {
        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            cup_bar(0, 104, 6);
            drawText(strings[110], 88, 104, 3);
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

    private static final void drawInfoPanel() {
        handleKeyInput();
        updateCursor(true);

        if ((((repaintFlag & 0xFFFFFFFE) ^ 0xFFFFFFFF) != -1)) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);
        }

        drawList((String[]) null);
        drawHud();
    }

    private static final void drawRecordList() {
        handleKeyInput();

        // The screen is still drawn this frame after state -1 is requested.
        if (((linkState ^ 0xFFFFFFFF) == -2)) {
            setNextState(-1);
        }

        if ((repaintFlag != 0)) {
            drawBackground(0, 6715272);
            drawLabelPanel(0x153, cursorDrawY);
            int rowY = 50;
            int rowCount;

            // eventQueue must be non-null here, and at most five rows are shown.
            if ((eventQueue.length > 5)) {
                rowCount = 5;
            } else {
                rowCount = eventQueue.length;
            }

            int entry;

            // entries with a zero score in the top 9 bits end the list
            for (int row = 0; row < rowCount && ((entry = eventQueue[row]) & ~0x7FFFFF) >>> 23 != 0; row++) {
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

        drawHud();
    }

/**
 * Every field is static, so all screens share one set of state. Several fields are reused with
 * different meanings per screen: cursorDrawX is a list bottom, a label id or a line count, and
 * animPhase is a row height.
 */
	private static final void prepareMenuLayout() {
		int action;
		int mask;

		if (currentLevel == roundCount || competitionOver) {
			errorCode = -1;
		} else {
			errorCode = 0x12f;
		}

		if (lastTime != 0) {
			if (fixtures == null) {
				if ((screenMode & (0x0800 | 0x0200)) != 0) {
					mask = -1;

					if ((competitionFlags & 17) != 0) {
						// In this branch every entry is paired, so there are half as many pairs as
						// entries and mask stays -1.
						fixtureCount = teamCount >> 1;
					} else {
						// Each level closer to roundCount halves the group size. For example,
						// teamCount 16 with two levels left gives groups of 4 and 16 / 8 = 2
						// pairs.
						int div = (teamCount >> (roundCount - currentLevel));
						mask = div;
						fixtureCount = (byte) (teamCount / (mask << 1));
					}
					action = mask;

					if ((competitionFlags & 1) != 0) {
						int party = (teamCount >> 2);
						// fixtures holds two bytes per pair, so fixtureCount << 1 equals teamCount
						// here. The loop fills teamCount >> 2 groups of four, each group being the
						// wave shifted by its base index. For example, with wave {0,3,1,2}, group
						// 1 becomes {4,7,5,6}.
						byte temp[] = new byte[(fixtureCount << 1)];
						fixtures = temp;
						int i = 0, j, k;
						byte wave[] = null;
						if ((competitionFlags & 2) != 0) {
							j = (currentLevel << 2);
							wave = new byte[] { formationPattern[j], formationPattern[j + 1], formationPattern[j + 2], formationPattern[j + 3] };
						} else {
							wave = makeWaveTable(2);
						}
						while (party != i) {
							j = (i << 2);

							for (k = 0; 4 != k; ++k) {
								temp[j + k] = (byte) (wave[k] + j);
							}
							++i;
						}
					} else if ((competitionFlags & 16) != 0) {
						fixtures = new byte[(fixtureCount << 1)];
						for (int i = 0; i < fixtureCount; ++i) {
							int j = (i << 1);
							if ((competitionFlags & 8) != 0) {
								fixtures[j] = cellOrder[j + 1];
								fixtures[j + 1] = cellOrder[j];
							} else {
								fixtures[j] = cellOrder[j];
								fixtures[j + 1] = cellOrder[j + 1];
							}
						}
					} else {
						int offset2 = 0;
						int i, j, k;
						j = 0;
						fixtures = new byte[(fixtureCount << 1)];
						// Each group of "action" entries contributes its first entry that reaches the threshold
						while (fixtures.length != j) {
							i = 0;
							while (i != action) {
								if ((competitionFlags & 32) != 0) {
									k = cellOrder[offset2 + i];
								} else {
									k = (offset2 + i);
								}
								if (ballPath[(k * 3)] >= (currentLevel - groupRounds)) {
									// When flag 8 is set, every second entry is written before its
									// partner, which reverses the order inside each pair.
									if ((competitionFlags & 8) != 0 && (j & 1) != 0) {
										fixtures[j] = fixtures[j - 1];
										fixtures[j - 1] = (byte) k;
									} else {
										fixtures[j] = (byte) k;
									}
									++j;
									break;
								}
								++i;
							}
							offset2 += action;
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
					fixtures = makeWaveTable(fixtureCount);
				}
				// playerMatchIndex becomes the first pair containing cursorValue. If no pair contains
				// it, the previous value is kept.
				for (int i = 0; i < fixtureCount; ++i) {
					if (fixtures[(i << 1)] == cursorValue || fixtures[(i << 1) + 1] == cursorValue) {
						playerMatchIndex = i;
						break;
					}
				}
			}

			// nextState is set to 3 even when an existing buffer was kept rather than rebuilt.
			nextState = 3;
		} else {
			nextState = -1;
		}

		int c;
		int size, div;

		// div is how many rows fit and size is the row pitch in pixels. A plain row is 19 px and
		// each extra detail line drawn in updateListScreen adds 14, so 33 means one extra line and
		// 47 means two.
		if (matchResults != null && matchResults[0] != -1) {
			if ((competitionFlags & 2) != 0) {
				div = 3;
				size = 47;
			} else {
				div = 4;
				size = 33;
			}
		} else if (matchResults == null && (competitionFlags & 14) == 14) {
			div = 4;
			size = 33;
		} else {
			div = 7;
			size = 19;
		}

		scrollStart = 0;
		if (fixtureCount > div) {
			c = div;

			// The window keeps playerMatchIndex near its middle and is pinned at either end. For
			// example, div 4 and 10 pairs give i = 1: playerMatchIndex 5 shows rows 4..7, and
			// playerMatchIndex 9 shows rows 6..9.
			int i = (div >> 1);
			if ((div & 1) == 0) {
				i--;
			}
			if (playerMatchIndex >= i) {
				if (playerMatchIndex < (fixtureCount - 1 - i)) {
					scrollStart = (playerMatchIndex - i);
				} else {
					scrollStart = (fixtureCount - div);
				}
			}
		} else {
			c = fixtureCount;
		}
		scrollEnd = scrollStart + c;
		// This centres the block of c rows around y = 114, with the 6 trailing pixels left out.
		// The shift binds after the subtraction. For example, c = 4 and size = 33 give (132 - 6)
		// >> 1 = 63, so the top is 51 and the bottom (cursorDrawX) is 177.
		commentaryIndex = 114 - (c * size - 6 >> 1);
		cursorDrawX = commentaryIndex + c * size - 6;

		// This builds the level label, shown 1-based.
		String customStr = strings[99] + ' ' + (currentLevel + 1);

		switch (screenMode) {
		case 0x0200:
		case 0x0800:
			statusText2 = cup_status(fixtureCount, groupRounds, customStr);
			break;

		case 0x0400:
			statusText2 = (strings[109]) + ' ';
			if (hasLoaded) {
				statusText2 += String.valueOf(1);
			} else {
				statusText2 += String.valueOf(2);
			}
			statusText2 += (" - " + customStr);
			break;
		default:
			statusText2 = customStr;
			break;
		}
		decode_symbols();
	}

	private static final void updateListScreen() {
		int i, y;

		int visibleCount = scrollEnd - scrollStart;

		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if (linkState == 0) {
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
					update_cup(false);
				}

				// Both are cleared because prepareMenuLayout only rebuilds the pair table while
				// fixtures is null.
				fixtures = null;
				matchResults = null;
				initStateStack();
				return;
			}

			// playerIndex is the side of the chosen pair that holds cursorValue, and nextLevel is
			// the other side, so the two are always 0 and 1 in some order.
			int row = (playerMatchIndex << 1);
			playerIndex = 0;
			if (fixtures[row + 1] == cursorValue) {
				playerIndex = 1;
			}
			nextLevel = 1 - playerIndex;

			levelStart[playerIndex] = fixtures[row + playerIndex];
			levelStart[nextLevel] = fixtures[row + nextLevel];

			// Both slots are parsed after the load and before releaseData.
			openResource("/o");
			loadData(0, 23180);
			closeResource();
			parseSlot(playerIndex, indexTable[cursorValue * 3]);
			parseSlot(nextLevel, indexTable[levelStart[nextLevel] * 3]);
			releaseData();

			buildTabIcon(playerIndex);
			buildTabIcon(nextLevel);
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
			drawLabelPanel(274, cursorDrawY);

			drawInterlaced(graphics, cupType == 4 ? altHintImage : (cupType == 5 ? arrowImage : backgroundImage2), 0, commentaryIndex - 15, titleBarHeight);

			drawText(statusText2, 88, commentaryIndex - 15 - titleBarHeight, 0x3);

			drawScrollArrows(fixtureCount, 88, commentaryIndex - 6, cursorDrawX, 0x01);

			y = commentaryIndex;
			for (int iter = 0; iter < visibleCount; ++iter) {
				i = iter + scrollStart;
				// matchResults stores 8 bytes per row. Byte 0 is a label index or -1, byte 1 is a mode, and
				// bytes 2..7 are three value pairs for drawStatDelta.
				int j = (i << 3);
				byte alt1 = fixtures[(i << 1)];
				byte alt2 = fixtures[(i << 1) + 1];
				if (i == playerMatchIndex) {
					graphics.setColor(0x99DDEE);
					drawInterlaced(graphics, markerImage, 0, y, 13);
				} else if ((matchResults != null && matchResults[0] != -1) || (competitionFlags & 14) == 14) {
					graphics.setColor(0x777777);
				} else {
					graphics.setColor(0xCCCCCC);
				}

				drawCursor(23, y + 1, indexTable[3 * alt1 + 1], 0);
				drawText(defaultLabels[alt1], 44, y + 6, 0x6);

				drawCursor(136, y + 1, indexTable[3 * alt2 + 1], 0);
				drawText(defaultLabels[alt2], 132, y + 6, 0xa);

				if (matchResults != null) {
					drawStatDelta(y, matchResults[j + 2], matchResults[j + 3]);

					// The extra lines are skipped when there is only one pair.
					if (matchResults[j] != -1 && fixtureCount != 1) {
						graphics.setColor(0xCCCCCC);

						if ((competitionFlags & 2) != 0) {
							y += 14;
							drawText(strings[1], 58, y + 6, 0xa);
							drawStatDelta(y, matchResults[j + 6], matchResults[j + 7]);
						}

						y += 14;
						String text = (defaultLabels[matchResults[j]]) + " (Q)";

						if (matchResults[j + 1] != 0) {
							if (matchResults[j + 1] == 0x10) {
								drawText(text, 58, y + 6, 0xa);
								drawText(strings[331], 118, y + 6, 0x6);
								drawStatDelta(y, matchResults[j + 4], matchResults[j + 5]);
							} else {
								drawText("-", 0x58, y + 6, 0x3);
								drawText(text, 73, y + 6, 0xa);
								drawText(strings[2], 103, y + 6, 0x6);
							}
						} else {
							drawText(text, 0x58, y + 6, 0x3);
						}
					}
				} else {
					drawText("-", 0x58, y + 6, 0x3);
					if ((competitionFlags & 14) == 14) {
						y += 14;
						graphics.setColor(0xCCCCCC);
						drawText(strings[1], 58, y + 6, 0xa);
						drawStatDelta(y, (ballPath[(alt1 * 3) + 2]), ballPath[(alt2 * 3) + 1]);
					}
				}
				y += 19;
			}
		}

		drawHud();
	}

	private static final void showHelpScreen() {
		handleKeyInput();
		updateCursor(true);

		drawBackground(0, 0x667788);
		drawLabelPanel(376, cursorDrawY);

		drawHint();

		drawList(null);
		drawHud();
	}

	private static final void showAboutScreen() {
		handleKeyInput();
		if (linkState == 0) {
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
			drawLabelPanel(158, cursorDrawY);
		}

		drawList(null);
		drawHud();
	}

	private static final void showOptionsScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			if (screenMode == 0) {
				drawBackground(0, 0x667788);
				drawLabelPanel(310, cursorDrawY);
				drawHint();
			} else {
				GameState.drawFrame();
				drawHeader(310);
				fillBackground(commentaryIndex);
			}
		}

		drawList(null);
		drawHud();
	}

	private static final void chooseSprite() {
		if (activeIndex == 19) {
			cellCodes = animTable[48];
			cursorDrawX = 83;
		} else if (activeIndex == 17) {
			cellCodes = animTable[47];
			cursorDrawX = 143;
		} else {
			cellCodes = animTable[49];
			cursorDrawX = 240;
		}

		// cursorDrawX carries the label id that showInfoScreen passes to drawLabelPanel.
		initVisibleRows(50);

		nextState = 3;
	}

	private static final void showInfoScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(cursorDrawX, cursorDrawY);
			drawHint();
		}

		drawList(null);
		drawHud();
	}

	private static final void initSlotSelection() {
		menuItems = new int[14];
		int i = (cursorIndex << 1);
		layoutMenuItem(0, animFrames[i], 36, 62, 0, false);
		layoutMenuItem(1, animFrames[i + 1], 125, 62, 0, false);

		errorCode = -1;
		nextState = 3;
	}

	private static final void updateSlotScreen() {
		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				// Left and right wrap around the ends. menuItemCount must be positive for the modulo.
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			int i = (cursorIndex << 1);
			layoutMenuItem(0, animFrames[i], 36, 62, 0, false);
			layoutMenuItem(1, animFrames[i + 1], 125, 62, 0, false);
		} else {
			scrollMenuItem(0);
			scrollMenuItem(1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);

			drawInterlaced(graphics, cupType == 4 ? altHintImage : (cupType == 5 ? arrowImage : backgroundImage2), 0, (12 + titleBarHeight) - titleBarOffset, titleBarHeight);

			drawText(strings[193 + cursorIndex], 88, 12 - titleBarOffset, 0x3);

			drawCursorTab(cursorIndex, 16, 152, 9 - (titleBarOffset));

			drawSlider(0, 0, 21, 131, 0, false);

			drawText(strings[85], 12, 27, 0x6);

			drawSlider(0, 0, 110, 131, 0, false);
			drawText(strings[84], 12, 116, 0x6);
		}

		layoutMenuEntry(0);
		layoutMenuEntry(1);
		drawHud();
	}

	private static final void prepareSpriteSet() {
		if (previousScreen == 62) {
			initBoardAssets(false);
		}

		if (helpLabels != null && optionLabels != null) {
			cellCodes = animTable[45];
		} else {
			cellCodes = animTable[46];
		}
		initVisibleRows(50);
		nextState = 3;
	}

	private static final void showScoreScreen() {
		handleKeyInput();
		updateCursor(true);

		if ((repaintFlag & ~0x1) != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(171, cursorDrawY);

			drawHint();
		}

		drawList(null);
		drawHud();
	}

	private static final void initItemList() {
		menuItems = new int[7];

		if (activeIndex == 21) {
			// Entries come in pairs of first string id and line count, and the count is kept in
			// cursorDrawX for drawing.
			cursorDrawX = extraSprites[(cursorIndex << 1) + 1];
			layoutMenuItem(0, extraSprites[cursorIndex << 1], 48, 115, cursorDrawX, true);
			// centerX is the first string id of the per-entry titles.
			centerX = 236;
		} else {
			cursorDrawX = itemTableB[(cursorIndex << 1) + 1];
			layoutMenuItem(0, itemTableB[cursorIndex << 1], 48, 115, cursorDrawX, true);
			centerX = 144;
		}

		errorCode = -1;
		nextState = 3;
	}

	private static final void updateItemScreen() {
		int i, text;
		handleKeyInput();

		if (linkState == 1) {
			setNextState(-1);
		} else if ((keyState[4] & 0x280c) != 0) {
			if ((keyState[4] & 0x2008) != 0) {
				cursorIndex = (++cursorIndex % menuItemCount);
			} else if (--cursorIndex < 0) {
				cursorIndex = (menuItemCount - 1);
			}

			if (activeIndex == 21) {
				cursorDrawX = extraSprites[(cursorIndex << 1) + 1];
				layoutMenuItem(0, extraSprites[cursorIndex << 1], 48, 115, cursorDrawX, true);
			} else {
				cursorDrawX = itemTableB[(cursorIndex << 1) + 1];
				layoutMenuItem(0, itemTableB[cursorIndex << 1], 48, 115, cursorDrawX, true);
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

			drawInterlaced(graphics, i == 0 ? altHintImage : (i == 1 ? arrowImage : backgroundImage2), 0, 36, titleBarHeight);
			drawText(strings[centerX + cursorIndex], 88, 36 - titleBarHeight, 0x3);
			drawCursorTab(cursorIndex, 30, 138, 33 - titleBarHeight);
		}

		// An entry spanning several lines is drawn line by line from string id n. Ids 229–231, 234
		// and 235 get an icon, and their text is indented to x = 25.
		if (cursorDrawX > 1) {
			int n = menuItems[0];
			int y = menuItems[2];
			for (i = 0; i < cursorDrawX; ++i) {
				int x = menuItems[1];

				switch ((text = n + i)) {
				case 229:
				case 231:
				case 230:
					graphics.setClip(0, menuItems[5], 176, menuItems[6]);
					graphics.clipRect(x, y, 8, 5);
					// The clip is an 8x5 window onto the cursor strip. Shifting the image up 5 px
					// per loop step selects a band by position in the list, not by string id.
					graphics.drawImage(GameState.cursorImage, x, y - (i * 5), 20);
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

				drawWrappedText(strings[text], '|', x, y, menuItems[3], 0);
				// Here x and y are horizontal and vertical positions. The next line starts 8 px
				// below the wrapped height of this one.
				y += 8 + measureLines(strings[text]);
			}
		} else {
			layoutMenuEntry(0);
		}

		drawHud();
	}

	private static final void updateMenuScroll() {
		int i, c;
		int x;

		handleKeyInput();

		if (linkState == 1) {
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
		} else if (linkState == 1) {
			setNextState(-1);
		}

		if (repaintFlag != 0) {
			drawBackground(0, 0x667788);
			drawLabelPanel(0, cursorDrawY);

			drawInterlaced(graphics, backgroundImage2, 0, 31 + frameTick, titleBarHeight);

			drawCursorTab(0, 40, 128, 31 - titleBarHeight);
			graphics.setColor(0x777777);
			x = 0x2c;

			switch (colWidth) {
			case 0:
				drawText(strings[240], 88, 34 - titleBarHeight, 0x3);

				// Here x is a vertical position. Each row advances by its wrapped height plus a 10
				// px gap.
				for (i = scrollStart; i < scrollEnd; ++i) {
					String s = "";
					// Row 0 shows the MIDlet name. String 434 gets the version appended, plus the
					// build property when that property exists.
					if (i == 0) {
						s = midlet.getAppProperty("MIDlet-Name");
					} else if ((c = boundsData[(i << 1)]) == 434) {
						s = (s + strings[c] + ' ' + midlet.getAppProperty("MIDlet-Version"));
						String versionLabel;
						if ((versionLabel = midlet.getAppProperty("MIDlet-Build")) != null) {
							s = (s + " - " + strings[9] + ' ' + versionLabel);
						}
					} else {
						s = helpLabels[c];
					}

					animPhase = measureLines(s) + 10;
					drawWrappedText(s, '|', 8, x + (animPhase >> 1), 6, -1);

					x += animPhase;
				}
				break;

			case 1:
				int j;
				drawText(strings[88], 88, 34 - titleBarHeight, 0x3);
				// Even i reads a helpLabels caption and odd i reads its optionLabels value, with j
				// allowing two pairs. Starting at scrollStart 16 shows pairs 16 and 17, the last
				// below i < 36.
				for (j = 2, i = (scrollStart << 1); i < 36; ++i) {
					String s;
					if ((i & 1) != 0) {
						s = optionLabels[i >> 1];
					} else {
						if (j-- <= 0) {
							break;
						}
						s = helpLabels[44 + (i >> 1)];
					}

					animPhase = measureLines(s) + 8;

					if ((i & 1) != 0) {
						drawWrappedText(s, '|', 88, x + (animPhase >> 1), 3, -1);
						x += animPhase + 8;
					} else {
						drawWrappedText(s, '|', 8, x + (animPhase >> 1), 6, -1);
						x += animPhase;
					}
				}
				break;

			default:
				drawText(strings[88], 88, 34 - titleBarHeight, 0x3);

				animPhase = measureLines(strings[100]) + 32;
				drawWrappedText(strings[100], '|', 88, x + (animPhase >> 1), 3, -1);
				break;
			}
		}

		drawHud();
	}

	private static final void prepareDownloadPrompt() {
		int prompt;
		menuItemCount = 0;
		menuItems = new int[7];

		if (activeIndex == 25) {
			// The upsell URL is copied so openDownloadLink can send it.
			if ((downloadUrl = upsellUrl) != null) {
				prompt = 159;
				errorCode = 253;
				nextState = 252;
			} else {
				prompt = 165;
				errorCode = -1;
				nextState = 3;
			}
		} else {
			if ((lastTime & 0x7F) == previousScreen) {
				if (demoUrl == null) {
					prompt = 163;
					errorCode = -1;
					nextState = 3;
				} else {
					prompt = 159;
					errorCode = 253;
					nextState = 252;
					// The demo URL is copied so openDownloadLink can send it.
					downloadUrl = demoUrl;
				}
			} else {
				errorCode = 303;

				if (demoUrl == null) {
					prompt = 163;
					nextState = -1;
				} else {
					prompt = 161;
					if (previousScreen == 26) {
						nextState = 124;
					} else {
						nextState = 349;
					}
					errorCode = 253;
					nextState = 252;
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
		if (linkState == -1) {
			scrollMenuItem(0);
		} else if (linkState == 0 && downloadUrl != null) {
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
				drawLabelPanel(164, cursorDrawY);
			} else {
				drawLabelPanel(162, cursorDrawY);
			}

			graphics.setColor(0x777777);
			graphics.fillRect(0, 50, 176, animPhase);

			layoutMenuEntry(0);
			drawDivider(50, 50 + animPhase, (byte) 1);
		}

		drawHud();
	}

	    private static final void layoutTitle()
	    {
	        cellCodes = animTable[16];
	        int labelIndex;
	        if (activeIndex == 26)
	        {
	            setCellLevel(12, 65);
	            centerX = 124;
	            if (screenMode == 32)
	                labelIndex = 24;
	            else
	                labelIndex = 125;
	        }
	        else
	        {
	            setCellLevel(12, 5);
	            centerX = 272;
	            if (screenMode == 32)
	                labelIndex = 29;
	            else
	                labelIndex = 338;
	        }
	        if (screenMode == 32)
	            statusText2 = strings[labelIndex];
	        else
	        {
	            // Labels hold segments separated by '*'. The first branch drops the last segment
	            // and joins the rest with spaces; the last branch keeps only the first segment. In
	            // these two paths the label needs at least one '*', since indexOf or lastIndexOf
	            // returning -1 makes substring throw.
	            if (screenMode != 0 && (screenMode & 148) == 0 && !demoMode)
	            {
	                if ((screenMode & 4107) != 0)
	                    statusText2 = strings[labelIndex].substring(0, strings[labelIndex].lastIndexOf('*')).replace('*',
	                            ' ');
	                else
	                    statusText2 = strings[labelIndex].replace('*', ' ');
	            }
	            else
	                statusText2 = strings[labelIndex].substring(0, strings[labelIndex].indexOf('*'));
	        }
	        // Example: a measured text height of 20 gives animPhase 30, and in the other layout
	        // commentaryIndex moves down by (30 + 8) / 2 = 19.
	        animPhase = measureLines(statusText2) + 10;
	        if (previousScreen != 62)
	            initVisibleRows(50 + animPhase + 8);
	        else
	        {
	            initVisibleRows(-1);
	            commentaryIndex += animPhase + 8 >> 1;
	        }
	        nextState = 3;
	    }

	    private static final void drawTitle()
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
	                drawLabelPanel(centerX, cursorDrawY);
	                drawCenteredText(statusText2, 53);
	            }
	            else
	            {
	                GameState.drawFrame();
	                drawHeader(centerX);
	                fillBackground(commentaryIndex - animPhase - 5);
	                drawCenteredText(statusText2, commentaryIndex - animPhase - 5);
	            }
	        }
	        drawList((String[]) null);
	        drawHud();
	    }

	    private static final void setupSlotGrid()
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
	        nextState = 3;
	        errorCode = 303;
	        cursorDrawX = 0;
	        cursorIndex = 0;
	        // With lastTime zero, both sides' selections are cleared (-1 or null) and the state
	        // stack is rebuilt.
	        if (lastTime == 0L)
	        {
	            boardState[0] = null;
	            boardState[1] = null;
	            keyBindings[0] = -1;
	            keyBindings[1] = -1;
	            levelStart[0] = -1;
	            levelStart[1] = -1;
	            initStateStack();
	            if (screenMode == 2)
	                pushState(27);
	            else
	            {
	                if ((screenMode & 224) != 0)
	                    pushState(67);
	            }
	        }
	        else if (keyBindings[playerIndex] != -1)
	        {
	            int slotId;
	            if (keyBindings[nextLevel] != -1)
	            {
	                slotId = keyBindings[nextLevel];
	                keyBindings[nextLevel] = -1;
	            }
	            else if (boardState[playerIndex] == null)
	            {
	                slotId = keyBindings[playerIndex];
	                keyBindings[playerIndex] = -1;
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
	        if (keyBindings[playerIndex] != -1)
	            centerX = 343;
	        else if (screenMode == 256)
	            centerX = 342;
	        else
	            centerX = 344;
	    }

	    private static final void drawSlotGrid()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	            setNextState(-1);
	        else if (linkState == 0)
	            setNextState(42);
	        else if (!demoMode)
	            advanceCursor(hitState, fadeLimit, choiceIndex, true);
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(centerX, cursorDrawY);
	            if (boardState[playerIndex] != null)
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
	                    graphics.drawImage(dialogImage, colX, rowY - (bitIdx << 5), 20);
	                    if (demoMode && bitIdx != 0)
	                    {
	                        int ty = rowY;
	                        do
	                        {
	                            graphics.drawImage(buttonImage, colX, ty, 20);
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
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 70, titleBarHeight);
	            drawCursorTab(cursorIndex, 30, 138, 67 - titleBarHeight);
	            // keyMapPairs holds (slot id, string index) pairs; the odd entry is the label.
	            int labelId = keyMapPairs[(cursorDrawX << 1) + 1];
	            drawText(strings[labelId], 88, 70 - titleBarHeight, 3);
	        }
	        drawHud();
	    }

	    private static final void updateItemList()
	    {
	        errorCode = 303;
	        nextState = 3;
	        if (levelStart[nextLevel] != -1)
	        {
	            if ((screenMode & 20) != 0)
	            {
	                cursorIndex = levelStart[playerIndex];
	                levelStart[playerIndex] = -1;
	                boardState[playerIndex] = null;
	                glyphImages = null;
	            }
	            else
	            {
	                cursorIndex = levelStart[nextLevel];
	                glyphImages[nextLevel] = null;
	            }
	            levelStart[nextLevel] = -1;
	            boardState[nextLevel] = null;
	        }
	        else if (levelStart[playerIndex] != -1 && keyBindings[nextLevel] == -1)
	        {
	            cursorIndex = levelStart[playerIndex];
	            levelStart[playerIndex] = -1;
	            boardState[playerIndex] = null;
	            glyphImages = null;
	        }
	        else
	            cursorIndex = 0;
	        if (levelStart[playerIndex] == -1)
	        {
	            centerX = 344;
	            loadLevelStrings(keyBindings[playerIndex]);
	        }
	        else
	        {
	            centerX = 343;
	            loadLevelStrings(keyBindings[nextLevel]);
	        }
	        // Items are laid out 8 per row. choiceIndex is the row count rounded up, so 17 items
	        // give 3 rows.
	        choiceIndex = itemCount / 8;
	        if (itemCount % 8 != 0)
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
	            if ((scrollStart = cursorIndex / 8 << 3) + 24 > itemCount)
	                scrollStart = visibleRows - 3 << 3;
	        }
	        else
	            scrollStart = 0;
	        // scrollEnd is clamped so a short list never indexes past itemCount.
	        if ((scrollEnd = scrollStart + 24) > itemCount)
	            scrollEnd = itemCount;
	    }

	    private static final void drawItemGrid()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	            setNextState(-1);
	        else
	        {
	            if (linkState == 0)
	            {
	                if (boardState[playerIndex] == null)
	                {
	                    levelStart[playerIndex] = cursorIndex;
	                    copyTab(playerIndex, levelStart[playerIndex]);
	                    if ((screenMode & 3840) != 0)
	                        setNextState(35);
	                    else if ((screenMode & 20) != 0)
	                    {
	                        levelStart[nextLevel] = levelStart[playerIndex];
	                        copyTab(nextLevel, levelStart[nextLevel]);
	                        setNextState(13);
	                    }
	                    else
	                    {
	                        if ((screenMode & 96) != 0)
	                        {
	                            levelStart[nextLevel] = 0;
	                            openResource("/m");
	                            loadData(1290, 911);
	                            int offset = levelOffsets[7] + 1;
	                            // Big-endian unsigned 16-bit read: bytes 0x01 0x2C give 300. The
	                            // value is taken from the "/m" data before "/o" is opened and is
	                            // only used by parseSlot afterwards.
	                            int value = (resourceBytes[offset] & 0xFF) << 8
	                                    | resourceBytes[offset + 1] & 0xFF;
	                            releaseData();
	                            openResource("/o");
	                            loadData(0, 23180);
	                            parseSlot(nextLevel, value);
	                            releaseData();
	                            buildTabIcon(nextLevel);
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
	                    levelStart[nextLevel] = cursorIndex;
	                    copyTab(nextLevel, levelStart[nextLevel]);
	                    setNextState(43);
	                }
	                cardStats = null;
	                return;
	            }
	            if (!demoMode)
	                advanceCursor(itemCount, 8, choiceIndex, false);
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
	            drawLabelPanel(centerX, cursorDrawY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            if (boardState[playerIndex] == null)
	                drawStatBox(playerIndex, 35, -1, true, true);
	            else
	            {
	                drawStatBox(playerIndex, 35, -1, false, true);
	                drawStatBox(nextLevel, 35, -1, true, true);
	            }
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 113, titleBarHeight);
	            // defaultLabels holds two entries per item; the even one is shown here.
	            drawText(defaultLabels[cursorIndex << 1], 88, 113 - titleBarHeight, 3);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            int gridHeight;
	            // Grid height is capped at three 17-pixel rows.
	            if (choiceIndex > 3)
	                gridHeight = 51;
	            else
	                gridHeight = 17 * choiceIndex;
	            for (int i2 = 0; i2 + scrollStart < itemCount && i2 + scrollStart < scrollEnd; ++i2)
	            {
	                int idx = i2 + scrollStart;
	                // Cells are 22 pixels wide and 17 tall from (2, 126), positioned relative to
	                // the window start.
	                int x = 2 + 22 * (i2 % 8);
	                int y = 126 + 17 * (i2 / 8);
	                // Marks side 0's pick only when both sides use the same key binding, so the
	                // same list is on screen.
	                if (levelStart[0] == idx && keyBindings[0] == keyBindings[1])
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
	                // cardStats holds 5 ints per item; field 1 picks the drawn image.
	                drawCursor(x, y, cardStats[idx * 5 + 1], 0);
	                // In demo mode, items beyond the first 7, or the first 2 for demoType 1, are
	                // drawn covered. This matches the cursor limits set above.
	                if (demoMode
	                        && (demoType != 1 && i2 >= 7 || demoType == 1 && i2 >= 2))
	                {
	                    graphics.setClip(x + 1, y + 1, 15, 9);
	                    graphics.drawImage(buttonImage, x + 1, y + 1, 20);
	                    graphics.setClip(0, 0, 176, 208);
	                }
	            }
	            drawScrollArrows(itemCount, 166, 114, gridHeight + 123 + 3, 4);
	        }
	        drawHud();
	    }

	    private static final void loadDigitImages()
	    {
	        if (cells == null)
	        {
	            loadedCount = 1;
	            levelFlags[0] = 0;
	            levelFlags[1] = 1;
	        }
	        if (digitImages == null)
	        {
	            openResource("/o");
	            digitImages = new Image[8];
	            decodedBytes = new byte[132];
	            // Each side's resource index is boardState[side][0] plus one.
	            int lenA = boardState[0][0] + 1;
	            int lenB = boardState[1][0] + 1;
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
	            // levelFlags value of 0 or 1 picks one of a pair.
	            digitImages[0] = loadCrcImage(56, 0, 33);
	            digitImages[1] = loadCrcImage(56, 33, 33);
	            digitImages[4] = loadCrcImage(56, 66, 33);
	            digitImages[5] = loadCrcImage(56, 99, 33);
	            loadData(632, 222);
	            digitImages[2] = loadCrcImage(50, 0, 27);
	            digitImages[3] = loadCrcImage(50, 33, 27);
	            digitImages[6] = loadCrcImage(50, 66, 27);
	            digitImages[7] = loadCrcImage(50, 99, 27);
	            releaseData();
	        }
	        nextState = 3;
	        errorCode = 303;
	    }

	    private static final void drawChooser()
	    {
	        handleKeyInput();
	        if (linkState == 1)
	        {
	            // Dropping the images and cells makes loadDigitImages and loadPlayers rebuild them
	            // on the next visit.
	            digitImages = null;
	            cells = null;
	            if (screenMode > 128)
	            {
	                boardState[nextLevel] = null;
	                glyphImages[nextLevel] = null;
	                levelStart[nextLevel] = -1;
	            }
	            setNextState(-1);
	            return;
	        }
	        if (linkState == 0)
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
	            levelFlags[0] = loadedCount >> 1 & 1;
	            levelFlags[1] = loadedCount + 1 >> 1 & 1;
	        }
	        if (cameraPan % 2 == 0)
	            cursorDrawX = ++cursorDrawX % 6;
	        if (repaintFlag != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(345, cursorDrawY);
	            drawScrollBar(33, 23, true);
	            drawRadarGrid();
	            drawStatBox(0, 35, -1, false, true);
	            drawStatBox(1, 35, -1, false, true);
	            Image themeImage;
	            if (cupType == 4)
	                themeImage = altHintImage;
	            else if (cupType == 5)
	                themeImage = arrowImage;
	            else
	                themeImage = backgroundImage2;
	            drawInterlaced(graphics, themeImage, 0, 113, titleBarHeight);
	            drawText(strings[433], 88, 113 - titleBarHeight, 3);
	            drawCursorTab(cursorIndex, 26, 142, 110 - titleBarHeight);
	            drawDivider(123, 169, (byte) 3);
	        }
	        drawText(strings[365 + levelFlags[0]], 32, 133, 24);
	        drawText(strings[365 + levelFlags[1]], 144, 133, 20);
	        graphics.drawImage(digitImages[2 + levelFlags[0]], 26, 143, 17);
	        drawRegionScaled(graphics, digitImages[6 + levelFlags[1]], 0, 0, 15, 22, 2, 150,
	                143, 17);
	        graphics.setClip(48, 132, 18, 28);
	        graphics.drawImage(digitImages[0 + levelFlags[0]], 48, 132 - cursorDrawX * 28, 20);
	        graphics.setClip(110, 132, 18, 28);
	        graphics.drawImage(digitImages[4 + levelFlags[1]], 110, 132 - cursorDrawX * 28, 20);
	        graphics.setClip(0, 0, 176, 208);
	        drawHud();
	    }

	    private static final void setupMenuItems()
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
	        if (cells == null)
	            loadPlayers(true, true);
	        // the formation tables and both teams' formations, for the line-up (45) and formation
	        // (46) screens
	        initPaths();
	        setCellLevel(20, 7);
	        // cellCodes shares the array in animTable[11], so the write to cellCodes[0] below
	        // stays in animTable.
	        cellCodes = animTable[11];
	        int hasFree;
	        if ((screenMode & 3840) != 0)
	        {
	            int count = 0;
	            int k = 11;
	            while (k-- > 0)
	            {
	                if (!cells[boardBase + k].finished)
	                    ++count;
	            }
	            // Passes when at least 7 of the 11 cells from boardBase are not finished.
	            hasFree = count >= 7 ? 1 : 0;
	        }
	        else
	            hasFree = 1;
	        if (hasFree != 0)
	            cellCodes[0] = 20;
	        else
	            cellCodes[0] = 77;
	        initVisibleRows(50);
	        nextState = 3;
	    }

	    private static final void drawOptions()
	    {
	        handleKeyInput();
	        if (screenMode == 64 && (keyState[4] & 64) != 0)
	        {
	            clearGameState();
	            setNextState(-1);
	            return;
	        }
	        updateCursor(true);
	        if ((repaintFlag & ~1) != 0)
	        {
	            drawBackground(0, 6715272);
	            drawLabelPanel(276, cursorDrawY);
	            drawHint();
	        }
	        drawList((String[]) null);
	        drawHud();
	    }

	    // Back to the own team's list (42) past the opponent that 42 fixed for the shooting and
	    // timed challenges: the opponent is unset and the squads are dropped, as 43's back does.
	    private static final void clearGameState()
	    {
	        cells = null;
	        levelStart[nextLevel] = -1;
	    }

	    private static final void resetSelection()
	    {
	        cursorIndex = 0;
	        errorCode = -1;
	        nextState = 3;
	        scrollStart = 0;
	        scrollEnd = 9;
	        // -1 means no slot is held; the highlight colour goes back with it.
	        activeSlot = -1;
	        highlightColor = 14483473;
	        isLoaded = false;
	    }

	    private static final void handlePairSelection()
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
	                    int secondSlot = cursorIndex + boardBase;
	                    int firstSlot = activeSlot + boardBase;
	                    // slots on different sides of index 11 are swapped, slots on the same side are paired
	                    if (((activeSlot < 11 ? 1 : 0) ^ (cursorIndex >= 11 ? 1 : 0)) != 0)
	                        swapCells(firstSlot, secondSlot);
	                    else
	                    {
	                        // Reached only when exactly one of the two slots is below 11. The xor
	                        // is zero for mixed sides, so same-side picks are swapped above. first
	                        // is always the slot below 11.
	                        Car first;
	                        Car second;
	                        if (activeSlot < 11)
	                        {
	                            first = cells[firstSlot];
	                            second = cells[secondSlot];
	                        }
	                        else
	                        {
	                            first = cells[secondSlot];
	                            second = cells[firstSlot];
	                        }
	                        if (second.curSample == 2)
	                            return;
	                        if (first.finished || second.finished)
	                            return;
	                        if (GameState.allUnits == null)
	                            swapCells(firstSlot, secondSlot);
	                        else if (first.attacker != null)
	                        {
	                            // Unlinking only happens when the pair is linked to each other;
	                            // both sides then go back to curSample 0 and the count drops by
	                            // one.
	                            if (second.attacker != first)
	                                return;
	                            first.curSample = 0;
	                            first.attacker = null;
	                            second.curSample = 0;
	                            second.attacker = null;
	                            --lastGoalTime;
	                        }
	                        else
	                        {
	                            // Linking marks first with curSample 2 and second with 1, points
	                            // each at the other, and counts the link in lastGoalTime, which
	                            // never exceeds 3.
	                            if (second.attacker != null || lastGoalTime >= 3)
	                                return;
	                            first.curSample = 2;
	                            first.attacker = second;
	                            second.curSample = 1;
	                            second.attacker = first;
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
	        drawHud();
	    }

	    private static final void initBoardData()
	    {
	        int rowValue;
	        int tier;
	        // rowValue bit layout: bit 12 selects the form. If set, the tier is bits 8-11 and the
	        // cursor starts at 0. Otherwise the tier is bits 2-5 and the cursor starts at tier+1.
	        // Bits 6-7 and 0-1 feed the fields below.
	        if (((rowValue = boardState[playerIndex][2]) & 4096) != 0)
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
	        for (int i3 = 0; i3 < 10; ++i3)
	        {
	            int base = (i3 + 1) * 5;
	            cellCodes[base] = -1;
	            cellCodes[base + 1] = (short) i3;
	            cellCodes[base + 2] = (short) columnWeights[i3];
	            // Only the row under the cursor carries the low two bits of rowValue; the other
	            // rows get 0.
	            if (cursorIndex == i3 + 1)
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
	        errorCode = -1;
	        nextState = 3;
	    }

    private static final void paintStatus()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        if (GameState.shotIndex >= GameState.stageCount - 1)
            {
            endRound(true);
            init_symbols(false);
            setNextState(73);
            // A distance larger than the fifth record qualifies. The current next screen and 57
            // are pushed before 71 becomes the next screen.
            if (GameState.totalScore > playerTiming[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            // The table is only needed for this check and is released afterwards.
            playerTiming = null;
            }
        else
            {
            setNextState(-1);
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(17, cursorDrawY);
        int messageTop = 16 + lineHeight * 3;
        drawInterlaced(graphics, backgroundImage2, 0, 31 + titleBarHeight, titleBarHeight);
        drawText(strings[152], 10, 31, 6);
        // shotIndex counts from 0, so the first stage reads 1/N.
        drawText((new StringBuffer()).append(Integer.toString(GameState.shotIndex + 1)).append('/')
            .append(Integer.toString(GameState.stageCount)).toString(), 125,
            31, 10);
        drawText(strings[23], 10, 47, 20);
        // goalDistance carries 8 fraction bits and only the whole part is shown, so 640 shows 2.
        drawText((new StringBuffer()).append(Integer.toString(GameState.goalDistance >> 8)).append(strings[25])
                            .toString(), 70, 47, 20);
        drawText(Integer.toString(GameState.baseScore), 150, 47, 24);
        int rowY = 47 + lineHeight + 4;
        drawText(strings[15], 10, rowY, 20);
        // Tilt 0..64 maps to 90..0 degrees, so tilt 32 shows 45.
        drawText((new StringBuffer()).append(Integer.toString(90 - GameState.angleOffset * 90 / 64)).append('\u00b0')
                            .toString(), 70, rowY, 20);
        drawText(Integer.toString(GameState.angleBonus), 150, rowY, 24);
        rowY += lineHeight + 4;
        drawText(strings[45], 10, rowY, 20);
        drawText(GameState.formatClock(), 70, rowY, 20);
        drawText(Integer.toString(GameState.timeBonus), 150, rowY, 24);
        messageTop += 49;
        drawSlider(0, 176, messageTop, 151, 0, true);
        drawText(strings[32], 40, messageTop + 6, 6);
        drawText(Integer.toString(GameState.totalBonus), 150, messageTop + 6, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            messageTop + 6, 6);
        messageTop += 18;
        messageTop += 4;
        drawText(strings[35], 10, messageTop, 20);
        drawText((new StringBuffer()).append('#').append(Integer.toString(GameState.attempts)).toString(),
                            70, messageTop, 20);
        drawText((new StringBuffer()).append("/ ").append(Integer.toString(GameState.attempts)).toString(),
                            110, messageTop, 20);
        drawText(Integer.toString(GameState.averageScore), 150, messageTop, 24);
        rowY = messageTop + (4 + lineHeight);
        int upperLabel;
        int lowerLabel;
        String s;
        // SHOT_SETUPS[shotIndex][3] and [2] pick both labels and the multiplier. Both set gives x
        // 1.0 and neither gives x 0.3.
        if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 38;
            lowerLabel = 38;
            s = "x 1.0";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 1 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 0)
            {
            upperLabel = 38;
            lowerLabel = 39;
            s = "x 0.7";
            }
        else if (GameState.SHOT_SETUPS[GameState.shotIndex][3] == 0 && GameState.SHOT_SETUPS[GameState.shotIndex][2] == 1)
            {
            upperLabel = 39;
            lowerLabel = 38;
            s = "x 0.5";
            }
        else
            {
            upperLabel = 39;
            lowerLabel = 39;
            s = "x 0.3";
            }

        drawText(strings[51], 10, rowY, 20);
        drawText(strings[upperLabel], 70, rowY, 20);
        // Half-line steps place the multiplier between the two label rows.
        rowY += (lineHeight + 4) >> 1;
        drawText(s, 110, rowY, 20);
        drawText(Integer.toString(GameState.adjustedScore), 150, rowY, 24);
        rowY += (lineHeight + 4) >> 1;
        drawText(strings[36], 10, rowY, 20);
        drawText(strings[lowerLabel], 70, rowY, 20);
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

        drawText(strings[18], 10, rowY, 20);
        drawText(strings[19 + cursorState[2]], 70, rowY, 20);
        drawText(speedText, 110, rowY, 20);
        drawText(Integer.toString(GameState.difficultyScore), 150, rowY, 24);
        int totalTop = rowY + (lineHeight + 10);
        drawSlider(0, 176, totalTop, 151, 0, true);
        drawText(strings[33], 40, totalTop + 6, 6);
        drawText(Integer.toString(GameState.difficultyScore), 150, totalTop + 6, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150,
                            totalTop + 6, 6);
        totalTop += 15;
        drawInterlaced(graphics, backgroundImage2, 0, totalTop + 6 + titleBarHeight, titleBarHeight);
        totalTop += 6;
        drawText(strings[34], 40, totalTop, 6);
        drawText(Integer.toString(GameState.totalScore), 150, totalTop, 10);
        drawText((new StringBuffer()).append(' ').append(strings[27]).toString(), 150, totalTop,
                            6);
        }

    drawHud();
    }

	private static final void resetToMenu2()
	{
	endRound(true);
	errorCode = 303;
	nextState = -1;
	loadPlayAgainLab();
	}

    private static final void paintConfirm()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        if (GameState.scores[playerIndex] == 0)
            {
            setNextState(72);
            }
        else
            {
            setNextState(74);
            init_symbols(true);
            // Here a smaller time beats the fifth record, matching the ascending order of the time
            // table.
            if (GameState.elapsedTicks < playerTiming[14])
                {
                pushState(nextScreen);
                pushState(57);
                nextScreen = 71;
                }

            playerTiming = null;
            }
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        cup_bar(0, 104, 6);
        drawLabelPanel(154, cursorDrawY);
        if (GameState.scores[playerIndex] == 0)
            {
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[13], 88, 99, 33);
            setRenderer(config, decodeTableA);
            drawWrappedText(strings[11], '|', 88, 103, 17, -1);
            }
        else
            {
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[439], 88, 99, 33);
            setRenderer(config, decodeTableA);
            drawText(GameState.formatClock(), 88, 103, 17);
            }
        }
    drawHud();
    }

    private static final void insertStageRecord()
    {
    int i;
    int j;
    int k;
    if (screenMode == 64)
        {
        init_symbols(true);
        j = GameState.elapsedTicks;
        }
    else
        {
        init_symbols(false);
        j = GameState.totalScore;
        }

    // Shift weaker records down to make room for the new result
    for (i = 9; i >= 0; i -= 3)
        {
        // Records are three ints each: marker, resource index and value. Mode 64 keeps values
        // ascending, so a smaller time ranks higher. Mode 32 keeps them descending, so a larger
        // distance ranks higher.
        k = playerTiming[i + 2];
        if (screenMode == 64 && j > k || screenMode == 32 && j < k)
            {
            break;
            }

        playerTiming[i + 3] = playerTiming[i];
        playerTiming[i + 3 + 1] = playerTiming[i + 1];
        playerTiming[i + 3 + 2] = k;
        }

    // When the loop runs out, i is -3 and the new result goes into the first record. The fifth
    // record (entries 12 to 14) is always the one dropped. Marker 5 is what the slot list shows as
    // the player's own row.
    playerTiming[i + 3] = 5;
    playerTiming[i + 3 + 1] = boardState[playerIndex][0];
    playerTiming[i + 3 + 2] = j;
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

        record[pos] = (byte) playerTiming[k++];
        record[pos + 1] = (byte) (playerTiming[k] >> 8);
        record[pos + 2] = (byte) playerTiming[k++];
        record[pos + 3] = (byte) (playerTiming[k] >> 8);
        record[pos + 4] = (byte) playerTiming[k++];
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

    playerTiming = null;
    errorCode = 303;
    nextState = -1;
    loadPlayAgainLab();
    }

    private static final void paintNameEntry()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        setNextState(-1);
        }

    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, cursorDrawY);
        cup_bar(0, 104, 6);
        setRenderer(frameBox, bottomPanelData);
        drawText(strings[81], 88, 99, 33);
        setRenderer(config, decodeTableA);
        String s = (new StringBuffer()).append(strings[26]).append('|').toString();
        if (screenMode == 64)
            {
            s = (new StringBuffer()).append(s).append(GameState.formatClock()).toString();
            }
        else
            {
            s = (new StringBuffer()).append(s).append(Integer.toString(GameState.totalScore)).append(' ').append(strings[27])
                .toString();
            }

        drawWrappedText(s, '|', 88, 103, 17, -1);
        }

    drawHud();
    }

	private static final void setupSlotMenu()
	{
	cellCodes = animTable[44];
	if (screenMode == 32)
	{
	setCellLevel(73, 13);
	// cellCodes is the array held in animTable[44] itself, so this write changes the shared table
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
	nextState = -1;
	}

    private static final void paintMessage()
    {
    handleKeyInput();
    updateCursor(true);
    // With only bit 0 set, the background is skipped, but the list is redrawn on every call.
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(cursorDrawX, cursorDrawY);
        }

    drawList(null);
    drawHud();
    }

	private static final void startLoadScreen()
	{
	// State 74 shows the time table at x 154, and any other state shows the distance table at x
	// 30.
	if (activeIndex == 74)
	{
	cursorDrawX = 120 + 34;
	init_symbols(true);
	}
	else
	{
	cursorDrawX = 30;
	init_symbols(false);
	}

	// Coming from 58 or 72 selects mode -1 and state 3 instead of the usual 303.
	if (previousScreen == 58 || previousScreen == 72)
	{
	errorCode = -1;
	nextState = 3;
	}
	else
	{
	errorCode = 303;
	nextState = -1;
	}

	openResource("/o");
	loadData(0, 23180);
	closeResource();
	}

    private static final void paintSlotList()
    {
    handleKeyInput();
    if (linkState == 0)
        {
        setNextState(72);
        }
    else if (linkState == 1)
        {
        setNextState(-1);
        }
    else
        {
        if (repaintFlag != 0)
            {
            drawBackground(0, 6715272);
            drawLabelPanel(cursorDrawX, cursorDrawY);
            int i = 50;
            for (int j = 0; j < 5; j++)
                {
                String s;
                String s1;
                int k = j * 3;
                int l;
                // Marker 5 is the player's own entry. Other markers index the name list of the
                // table being shown.
                if ((l = playerTiming[k]) == 5)
                    {
                    s = strings[46];
                    }
                else if (activeIndex == 74)
                    {
                    s = timeRecordNames[l];
                    }
                else
                    {
                    s = scoreRecordNames[l];
                    }
                if (activeIndex == 74)
                    {
                    s1 = GameState.formatElapsed(playerTiming[k + 2]);
                    }
                else
                    {
                    s1 = (new StringBuffer()).append(Integer.toString(playerTiming[k + 2])).append(' ').append(strings[27])
                        .toString();
                    }

                // The middle field indexes resourceBytes and is read as 0..255.
                i = drawLabelRow(i, j + 1, resourceBytes[playerTiming[k + 1]] & 0xff, s, s1);
                }

            }

        drawHud();
        }
    }

    private static final void setupTitleMenu()
    {
    cellCodes = animTable[16];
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
    // The menu moves right by half the title width plus 8, and the title is drawn at commentaryIndex -
    // animPhase - 5.
    commentaryIndex += animPhase + 8 >> 1;
    nextState = 3;
    }

    private static final void paintTitle()
    {
    handleKeyInput();
    updateCursor(true);
    if ((repaintFlag & -2) != 0)
        {
        GameState.drawFrame();
        fillBackground(commentaryIndex - animPhase - 5);
        drawHeader(43);
        drawCenteredText(strings[42], commentaryIndex - animPhase - 5);
        }

    drawList(null);
    drawHud();
    }

    private static final void setupCodeMenu()
    {
    if (lastTime == 0L)
        {
        initStateStack();
        }

    activeSlot = 0;
    cells = null;
    defaultLabels = null;
    // Without bit 32 of flagBits, the lineup arrays are rebuilt empty and currentLevel restarts at
    // 0.
    if ((flagBits & 32) != 0)
        {
        cellCodes = animTable[52];
        }
    else
        {
        currentLevel = 0;
        fixedPositions = new int[16];
        fixedNames = new String[16];
        cellCodes = animTable[51];
        }
    initVisibleRows(50);
    nextState = 3;
    }

    private static final void paintCodeMenu()
    {
    handleKeyInput();
    updateCursor(true);
    if (linkState == 0 && cellCodes[cursorIndex] != 95)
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
                int i = 75 + cursorIndex * 48;
                for (int j = 0; j < 16; j++)
                    {
                    // Each entry is a 24-bit big-endian value.
                    fixedPositions[j] = (resourceBytes[i++] & 0xff) << 16 | (resourceBytes[i++] & 0xff) << 8 | resourceBytes[i++] & 0xff;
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
        loadTables();
        boardHash[0] = buildAnimFrames(0);
        }
    if ((repaintFlag & -2) != 0)
        {
        drawBackground(0, 6715272);
        if ((flagBits & 32) != 0)
            {
            drawLabelPanel(120 + 35, cursorDrawY);
            }
        else
            {
            drawLabelPanel(300 + 25, cursorDrawY);
            }
        }
    drawList(null);
    drawHud();
    }

    private static final void resetCursorRange()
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
    errorCode = 303;
    nextState = 3;
    }

    private static final void handleSlotInput()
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
            byte[] stats = cells[boardBase + i].statusBytes;
            int j = 0;
            for (int k = 0; k < 6; k++)
                {
                // Six stats at four bits each make a 24-bit value, so stats {1,2,3,4,5,6} pack to
                // 0x654321. Bits above the low four of a stat are dropped.
                j |= (stats[k] & 0xf) << (k << 2);
                }

            fixedPositions[i] = j;
            fixedNames[i] = cells[boardBase + i].label;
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
                total += cells[boardBase + k].statusBytes[stat];
                }

            int count = 0;
            // The loop advances offset itself, so after each stat it points at the next block of
            // 15 thresholds. Five stats read bytes 0 to 74 of the loaded block, the same 75 bytes
            // that paintCodeMenu skips.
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

        boardState[playerIndex][3] = packed;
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
    drawHud();
    }

    private static final void setupNameEntry()
    {
    cursorIndex = 0;
    highlightColor = 8960972;
    // editStats persists between visits, so coming back from the name screen keeps edits in
    // progress. It is only rebuilt when null.
    if (editStats == null)
        {
        cursorDrawX = 0;
        kickZ = 0;
        statusText2 = cells[activeSlot].label;
        editStats = new byte[6];
        System.arraycopy(cells[activeSlot].statusBytes, 0, editStats, 0, 6);
        for (int i = 0; i < 6; i++)
            {
            byte value = editStats[i];
            // From 22 on, even slots of cursorState hold each stat's value and odd slots its
            // bound. The bound is value plus coins plus one, capped at 16 so a stat stays within
            // four bits. Value 5 with 3 coins gives 9.
            cursorState[22 + (i << 1)] = value;
            // kickZ is the sum of the stats on entry, and the points taken off later are measured
            // against it.
            kickZ += value;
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
    cellCodes = animTable[53];
    initVisibleRows(95);
    errorCode = -1;
    nextState = 3;
    }

    private static final void handleNameSlot()
    {
    handleKeyInput();
    if (cellCodes[cursorIndex] == 103 && linkState == 0)
        {
        // Reset frees every point: all six stats go to 0 and cursorDrawX gets the whole original
        // sum.
        cursorDrawX = kickZ;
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

        // Setting linkState to -1 keeps the same confirm from also being handled in the branch
        // below.
        linkState = -1;
        }
    else
        {
        if (linkState == 0 && cellCodes[cursorIndex] == 104)
            {
            // Commit banks the freed points into coinCount and writes the stats and name back to
            // the roster entry.
            coinCount += cursorDrawX;
            cursorDrawX = 0;
            System.arraycopy(editStats, 0, cells[activeSlot].statusBytes, 0, 6);
            cells[activeSlot].label = statusText2;
            }
        updateCursor(true);
        if (cellCodes[cursorIndex] >= 96 && cellCodes[cursorIndex] <= 101 && (keyState[4] & 0x280c) != 0)
            {
            // cursorIndex doubles as the stat index, so the six stat rows (codes 96 to 101) must
            // be the first six menu entries.
            editStats[cursorIndex] = (byte) cursorState[22 + (cursorIndex << 1)];
            int j = 0;
            for (int l = 0; l < 6; l++)
                {
                j += editStats[l];
                }

            // cursorDrawX is the points freed, the original sum minus the current sum. All six
            // bounds are then recomputed from it.
            cursorDrawX = kickZ - j;
            for (int n = 0; n < 6; n++)
                {
                int k;
                if ((k = cursorState[22 + (n << 1)]) + coinCount + cursorDrawX < 15)
                    {
                    cursorState[22 + (n << 1) + 1] = k + coinCount + cursorDrawX + 1;
                    }
                else
                    {
                    cursorState[22 + (n << 1) + 1] = 16;
                    }
                }

            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(96 + 21, boxY);
        drawScrollBar(18, 42, false);
        drawText(statusText2, 20, 25, 6);

        // The shown budget is banked coins plus the points freed in this edit.
        drawText((new StringBuffer()).append(String.valueOf(coinCount + cursorDrawX)).append(' ').append(strings[27])
                        .toString(), 145, 25, 10);
        drawRadarChart(cells[activeSlot].statusBytes, editStats, 1, cellCodes[cursorIndex] == 101);
        }

    drawList(null);
    drawHud();
    }

    private static final void initNameChars()
    {
    cursorIndex = 0;
    errorCode = 303;
    nextState = 3;
    int length;
    char[] chars = new char[length = statusText2.length()];
    statusText2.getChars(0, length, chars, 0);
    nameChars = new byte[12];
    // Store each character of the name as its index in the character set
    for (int k = 0; k < 12 && k < length; k++)
        {
        int l = 0;
        // The search stops only on a match, so each of the first 12 characters of the name must
        // occur in charBuffer. Positions past the name's length stay at index 0.
        while (charBuffer[l++] != chars[k])
            ;
        nameChars[k] = (byte) (l - 1);
        }

    }

    private static final void handleNameInput()
    {
    handleKeyInput();
    if (linkState != -1)
        {
        setNextState(-1);
        if (linkState == 0)
            {
            String s;
            int i;
            for (s = "", i = 0; i < 12;)
                {
                s = (new StringBuffer()).append(s).append(charBuffer[nameChars[i++]]).toString();
                }

            // A name that is blank after trimming leaves the previous name in place.
            if ((s = s.trim()).length() > 0)
                {
                statusText2 = s;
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
        int i = nameChars[cursorIndex];
        if ((keyState[4] & 0x8002) != 0)
            {
            i = (i + 1) % 56;
            }
        else
            {
            if (i == 0)
                {
                i = 56;
                }
            i--;
            }
        nameChars[cursorIndex] = (byte) i;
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
        setRenderer(frameBox, bottomPanelData);
        // Twelve 13-pixel slots starting at x=11 end at 167, inside the 176-pixel width.
        for (int k = 11, l = 0; l < 12; l++)
            {
            drawText(String.valueOf(charBuffer[nameChars[l]]), k + 5, 92 + 5 + 12, 33);
            graphics.fillRect(k, 92 + 5 + 5 + 9, 11, 2);
            if (cursorIndex == l)
                {
                drawRegionScaled(graphics, menuImage, 0, 0, 9, 6, 1, k + 1, 86, 20);
                graphics.drawImage(menuImage, k + 1, 138 - 23, 20);
                }

            k += 13;
            }

        setRenderer(config, decodeTableA);
        }

    drawHud();
    }

    private static final void loadTextLines()
    {
    // Entries come in groups of eight, so currentLevel 19 gives group 2.
    colWidth = currentLevel / 8;
    cellCodes = animTable[54];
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
            int j = indexTable[i];
            try
                {
                j += 149;
                // Each label is a two-byte big-endian length followed by its bytes, the layout
                // readUTF expects. The +2 makes the stream cover the length prefix as well. A
                // label that fails to read stays null.
                int k = ((resourceBytes[j] & 0xff) << 8 | resourceBytes[j + 1] & 0xff) + 2;
                String s = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes, j, k)));
                defaultLabels[i] = s;
                }
            catch (Throwable ignored)
                {
                }
            }
        }
    releaseData();
    commentaryLines = new String[8];
    loadOptionLines(8, 106);
    nextState = 3;
    }

    private static final void handleOptionInput()
    {
    handleKeyInput();
    if (isKeyPressed(4))
        {
        loadOptionLines(8, 106);
        }
    else
        {
        updateCursor(true);
        if (linkState == 0)
            {
            // The status screen turns this same cursorState[2] into its x 0.8 to x 1.4 multiplier.
            cursorState[2] = colWidth;
            // With playerIndex 0 or 1, this picks the other side.
            nextLevel = 1 - playerIndex;
            // Group 2 with cursor 3 selects indexTable entry 19.
            int i = (colWidth << 3) + cursorIndex;
            levelStart[nextLevel] = i;
            openResource("/o");
            loadData(0, 23180);
            closeResource();
            parseSlot(nextLevel, indexTable[i]);
            releaseData();
            buildTabIcon(nextLevel);
            }
        }
    if (repaintFlag != 0)
        {
        drawBackground(0, 6715272);
        drawLabelPanel(100 + 15, cursorDrawY);
        drawInterlaced(graphics, backgroundImage2, 0, 18 + 30, titleBarHeight);
        drawText(strings[105 + colWidth], 88, 48 - titleBarHeight, 3);
        drawCursorTab(cursorIndex, 30, 93 + 45, 45 - titleBarHeight);
        }

    drawList(commentaryLines);
    drawHud();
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
        colWidth = (currentLevel = difficulty3) / 5;
        cellCodes = animTable[58];
        initVisibleRows(50);
        // The "Level N" labels are built once and numbered from 1.
        if (defaultLabels == null) {
            defaultLabels = new String[20];
            for (int i = 0; i < 20; i++) {
                defaultLabels[i] = strings[280] + " " + (i + 1);
            }
        }
        commentaryLines = new String[20];
        loadOptionLines(5, 111);
        nextState = 3;
    }

    private static final void drawMainMenu2() {

        handleKeyInput();
        if (isKeyPressed(4)) {
            loadOptionLines(5, 111);
        } else {

            updateCursor(true);
            if (linkState == 0) {
                int level;
                // For example, cursor row 3 in group 2 gives level 13.
                currentLevel2 = level = cursorIndex + colWidth * 5;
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
                parseSlot(0, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[0] = boardState[0][1];
                buildTabIcon(0);
                parseSlot(1, (tmpData[pos++] & 0xff) << 8 | tmpData[pos++] & 0xff);
                levelStart[1] = boardState[1][1];
                buildTabIcon(1);
                initPaths();
                // The two squads, which the level's goal entries and the team sheets of screen 85 use
                loadPlayers(true, true);
                // The player plays side 0: the objectives count its goals in scores[0]
                playerIndex = 0;
                nextLevel = 1;
                levelFlags[0] = 0;
                levelFlags[1] = 1;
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
                    (player = cells[idx]).side = idx / 16;
                    GameState.addGoal(player.side, player, tmpData[pos++]);
                }
                releaseData();

                setRenderer(config, decodeTableA);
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
            drawLabelPanel(280, cursorDrawY);
            drawInterlaced(graphics, backgroundImage2, 0, 0x30, titleBarHeight);
            drawText(strings[105 + colWidth], 88, 0x30 - titleBarHeight, 3);
            drawCursorTab(cursorIndex, 30, 138, 45 - titleBarHeight);
        }
        drawList(commentaryLines);
        drawHud();
    }

    private static final void enterResultScreen() {
        if (linkState == -1) {
            lastTime = 0L;
            initBoardAssets(true);
            nextState = -1;
            if (isMoving) {
                statusText2 = strings[285];
                // unlock next sublevel
                if (difficulty3 < 19 && currentLevel2 == difficulty3) {
                    difficulty3++;
                    saveSettings();
                }
                MusicMidlet.playMusic(12);
            } else {
                statusText2 = strings[284];
                MusicMidlet.playMusic(13);
            }
        } else {
            nextState = 3;
        }
        setRenderer(frameBox, bottomPanelData);
        int labelWidth = measureText(strings[280]);
        setRenderer(config, decodeTableA);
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
        errorCode = 303;
    }


    private static final void drawGameScreen() {

        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
            return;
        }
        if (linkState == 0) {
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
            graphics.fillRect(cursorDrawX + 3, cursorDrawY - 8, 22, 16);
            graphics.setColor(0x777777);
            graphics.fillRect(cursorDrawX + 4, cursorDrawY - 7, 20, 14);
            graphics.setColor(0xcccccc);
            graphics.fillRect(cursorDrawX + 5, cursorDrawY - 6, 18, 6);
            graphics.setColor(0xaaaaaa);
            graphics.fillRect(cursorDrawX + 5, cursorDrawY, 18, 6);
            setRenderer(frameBox, bottomPanelData);
            drawText(strings[280], cursorDrawX - 3, cursorDrawY, 10);
            drawText(String.valueOf(currentLevel2 + 1), cursorDrawX + 14, cursorDrawY, 3);
            setRenderer(config, decodeTableA);
            drawSummary();
            drawScores();
            if (0 == lastTime) {
                setRenderer(frameBox, bottomPanelData);
                drawText(statusText2, 88, 81, 3);
                setRenderer(config, decodeTableA);
            } else {
                graphics.setColor(0x777777);
                graphics.fillRect(0, 0x34, 176, 53);
                drawDivider(52, 105, (byte) 0);
                drawSlotGrid(0, 0x2c, 0x4e, 0, false);
                drawSlotGrid(1, 0x84, 0x4e, 0, true);
            }
            drawInterlaced(graphics, backgroundImage2, 0, 116, titleBarHeight);
            drawText(strings[103], 88, 116 - titleBarHeight, 3);
        }
        drawWrappedText(currentLabel, '|', menuItems[1], menuItems[2], menuItems[3], 0x000000);
        drawHud();
    }

    private static final void drawPauseMenu2() {
        // Records the tick count when state 63 was left for this one in mode 0x40.
        if (screenMode == 0x40 && previousScreen == 63) {
            ballHolder = cameraPan;
        }

        animPhase = 0;
        if (screenMode == 0x10) {
            if (inputState == -1) {
                cellCodes = animTable[20];
            } else {
                cellCodes = animTable[19];
            }
        } else if ((screenMode & 0x84) != 0) {
            cellCodes = animTable[18];
        } else {
            if (screenMode == 0x20) {
                cellCodes = animTable[21];
                setCellLocked(87, GameState.attempts > 2);
            } else if (screenMode == 0x40) {
                cellCodes = animTable[22];
            } else {
                cellCodes = animTable[17];
                // Command 87 stays locked unless this player's team has a ball holder in action or
                // event 3, 7 or 8, and the AI counter for this player is not positive.
                setCellLocked(87, GameState.side != playerIndex
                        || GameState.setPieceTaker == null
                        || (GameState.setPieceTaker.action != 8 && GameState.setPieceTaker.currentEvent != 8
                        && GameState.setPieceTaker.action != 3
                        && GameState.setPieceTaker.currentEvent != 3 && GameState.setPieceTaker.action != 7
                        && GameState.setPieceTaker.currentEvent != 7) || Car.aiState2[3 + playerIndex] > 0);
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
        nextState = 3;
        frameRate = 12;
        delayTicks = 0;
    }

    private static final void drawHelpScreen2() {

        if (screenMode == 0x20) {
            // In mode 0x20, state 3 is queued once the delay has run out.
            if (delayTicks > 0) {
                delayTicks--;
            } else {
                nextState = 3;
            }
        }

        if (delayTicks == 0) {
            handleKeyInput();
            if (linkState == 0 && cellCodes[cursorIndex] == 91) {
                // The 16 ticks of delay keep the confirmation overlay on screen and block input
                // until they run out.
                delayTicks = 16;
                linkState = -1;
                nextState = -1;
                errorCode = -1;
                // Saved record layout: stage, attempts, total score as 16 bits big-endian, key
                // binding, board value as 16 bits, ball holder rate and one setting. Values wider
                // than their bytes are truncated. GameState.setPieceTaker must be non-null here.
                byte[] tmpData = new byte[9];
                tmpData[0] = (byte) GameState.shotIndex;
                tmpData[1] = (byte) GameState.attempts;
                tmpData[2] = (byte) (GameState.totalScore >> 8);
                tmpData[3] = (byte) (GameState.totalScore);
                tmpData[4] = (byte) keyBindings[playerIndex];
                tmpData[5] = (byte) (boardState[playerIndex][0] >> 8);
                tmpData[6] = (byte) (boardState[playerIndex][0]);
                tmpData[7] = (byte) GameState.setPieceTaker.sampleRate;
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
            fillBackground(commentaryIndex);
        }
        drawList((String[]) null);
        if (delayTicks > 0) {
            graphics.setColor(0x777777);
            graphics.fillRect(0, 0x59, 176, 30);
            drawDivider(0x59, 119, (byte) 0);
            drawWrappedText(strings[98], '|', 88, 104, 3, -1);
        }
        drawHud();
    }

    private static final void resetLevelState() {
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

    private static final void handleFireKey() {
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
        buildKeyMap(decodeTableA, 17058, 0x7f);
        (config = new AnimatedSprite(1, GameState.loadBytes(17185, 508), null)).setImage(0, GameState.loadImage(17693, 1056));
        config.pixelData[0] = GameState.loadBytes(18749, 456);
        config.updateOffset(0);
        setRenderer(config, decodeTableA);
        releaseData();


        {
            statusText2 = null;
            openResource("/disclaimer");

            if (resourceStream != null) {
                try {
                    byte data[] = new byte[resourceStream.available()];
                    resourceStream.read(data);
                    statusText2 = new String(data);
                } catch (IOException e) {

                }
            }
            releaseData();

            // Without a disclaimer resource, the screen is skipped and state 3 follows.
            if (statusText2 == null) {
                setNextState(3);
                return;
            }

            int idx = 0;
            int pos = 0;
            int len = statusText2.length();

            for (int i = 0; i < len; ++i) {

                // Carriage returns are dropped so that a CR LF pair yields a single line break.
                // len is recomputed because the string got shorter.
                if (statusText2.indexOf(13, i) == i) {
                    statusText2 = statusText2.substring(0, i)
                            + statusText2.substring(i + 1, len);
                    len = statusText2.length();
                }

                // Line feeds become '|', the separator drawWrappedText splits on, and pos marks
                // the start of the new line. The line's last word is measured first, as a space
                // would have it.
                if (statusText2.indexOf(10, i) == i) {
                    statusText2 = statusText2.substring(0, i) + '|'
                            + statusText2.substring(i + 1, len);
                    len = statusText2.length();
                    if (measureText(statusText2.substring(pos, i)) > 165) {
                        statusText2 = statusText2.substring(0, idx) + '|'
                                + statusText2.substring(idx + 1, len);
                    }
                    pos = i;
                    idx = i;
                } else {
                    if (statusText2.charAt(i) == ' '
                            || statusText2.charAt(i) == '|') {
                        int sp = statusText2.indexOf(' ', idx + 1);
                        String word = statusText2.substring(pos, sp);

                        // When the text from the line start to the next space is wider than 165
                        // px, the previous space at idx becomes a line break.
                        if (measureText(word) > 165) {
                            pos = idx;
                            statusText2 = statusText2.substring(0, pos) + '|'
                                    + statusText2.substring(pos + 1, len);
                        }

                        idx = sp;
                        i = sp;
                    }
                }
            }
            // The text's last word, which no space follows, is measured too.
            if (measureText(statusText2.substring(pos)) > 165) {
                statusText2 = statusText2.substring(0, idx) + '|'
                        + statusText2.substring(idx + 1, len);
            }
        }

        // The disclaimer stays up for 36 ticks.
        delayTicks = 12 * 3;
    }

    private static final void drawDisclaimer() {

        // A white screen is drawn while the state change queued by loadDisclaimer takes effect.
        if (statusText2 == null) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 176, 208);
            return;
        }

        if (repaintFlag != 0) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 176, 208);
            drawWrappedText(statusText2, '|', 88, 104, 3, -1);
        }

        // Advances to state 3 once the 36 ticks have elapsed.
        if (--delayTicks < 0) {
            setNextState(3);
        }
    }

    private static final void drawHelpScreen2Alt() {
        handleKeyInput();
        if (linkState == 0) {
            setNextState(27);
            // Discards the entry setNextState just pushed, so screen 27 does not return to this
            // one.
            popState();
        } else if (linkState == 1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(140, cursorDrawY);
            drawCenteredText(strings[102], 104 - (animPhase >> 1));
        }
        drawHud();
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

    private static final void pushState(int i) {
        // Entries are ORed in unmasked, so a state above 127 would bleed into the entry below it.
        // A long holds nine 7-bit entries; a tenth push shifts the oldest out of the top.
        lastTime = ((lastTime << 7) | i);
    }

    private final static int popState() {
        // Takes the low 7 bits, which is the most recent push. On an empty stack this returns 0
        // and leaves lastTime at 0, so lastTime == 0 elsewhere means "nothing to go back to".
        int i = (int) (lastTime & ((1 << 7) - 1));
        lastTime >>>= 7;
        return i;
    }

    private static final void initStateStack() {
        lastTime = 0L;
        // State 5 sits at the bottom of the stack, so it is the last screen reached by going back.
        pushState(5);
        if ((screenMode & 6123) != 0) {
            pushState(6);
        }
        loadBonusImage();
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
        // Counts painted frames; the exit from state 62 can overwrite it with ballHolder.
        cameraPan++;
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
                    introImage = null;
                    break;
                case 6:
                    loadTeamData();
                    break;
                case 7:
                    statusText2 = null;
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
                    statusText2 = null;
                    // This runs only when linkState is 0 and the previous state was not 5. In demo
                    // mode other than type 2, the intended target is pushed and state 24 is
                    // entered first.
                    if (linkState == 0 && previousScreen != 5) {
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
                        iconsImage = null;
                    }
                    break;
                case 28:
                    loadStage();
                    break;
                case 29:
                    if (linkState == 0) {
                        // cupType 0 only clears the binding and skips the bonus image reload
                        // below.
                        if (cupType == 0) {
                            keyBindings[playerIndex] = 0;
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
                            loadBonusImage();
                        }
                    }
                    break;
                case 32:
                    releaseData();
                    break;
                case 33:
                case 34:
                    if (linkState == 0) {
                        // cellData has three shorts per cell code, and the first becomes centerX.
                        centerX = cellData[cellCodes[cursorIndex] * 3];
                        keyBindings[playerIndex] = currentTeamSelection();
                        currentLevel = 0;
                    }
                    break;
                case 35:
                    if (linkState == 0) {
                        initStateStack();
                    }
                    backgroundImage = null;
                    break;
                case 36:
                    okImage = null;
                    break;
                case 41:
                    if (linkState == 0) {
                        int binding;
                        // keyMapPairs holds pairs, and cursorDrawX selects the first value of a
                        // pair. Demo mode replaces it with 9 or 10 depending on demoType. The
                        // binding goes to playerIndex when that player has no boardState entry,
                        // otherwise to the nextLevel slot.
                        if (!demoMode) {
                            binding = keyMapPairs[cursorDrawX << 1];
                        } else if (demoType != 1) {
                            binding = 9;
                        } else {
                            binding = 10;
                        }
                        if (boardState[playerIndex] == null) {
                            keyBindings[playerIndex] = binding;
                            break;
                        }
                        keyBindings[nextLevel] = binding;
                    }
                    break;
                case 44:
                    if (linkState == 0 && cellCodes[cursorIndex] == 77) {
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
                    if (linkState == 1) {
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
                            // levelStart entry equals currentLevel climbs one step, up to 31.
                            // A win at step 31 sets unlock bit 4 instead, which blocks further
                            // climbing. Every qualifying win adds 5 bonus points. 53 is entered
                            // next, with 57 and the original target pushed behind it.
                            if (screenMode == 4096) {
                                if ((unlockFlags & 4) == 0 && (GameState.matchFlags & 1) == playerIndex
                                        && levelStart[nextLevel] == currentLevel) {
                                    if (currentLevel < 31) {
                                        currentLevel++;
                                    } else {
                                        unlockFlags |= 4;
                                    }
                                    headerValue += 5;
                                    updateBonus();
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
                                            byte opponent = fixtures[(playerMatchIndex << 1) + nextLevel];
                                            int playerRow = cursorValue * 3;
                                            int opponentRow = opponent * 3;
                                            matchResults[base + 2 + playerIndex] = (byte) GameState.scores[playerIndex];
                                            matchResults[base + 4 + playerIndex] = (byte) ((GameState.scores[2 + playerIndex] & 0xff)
                                                    + GameState.scores[4 + playerIndex]);
                                            // In knockout play ballPath has three shorts per team:
                                            // ties won, goals scored as home side and goals scored
                                            // as away side. The player's goals go to column 1 or 2
                                            // by the player's side, matching how simulated ties
                                            // credit home goals to column 1 and away goals to
                                            // column 2.
                                            ballPath[playerRow + 1 + playerIndex] += (short) GameState.scores[playerIndex];
                                            matchResults[base + 2 + nextLevel] = (byte) GameState.scores[nextLevel];
                                            matchResults[base + 4 + nextLevel] = (byte) ((GameState.scores[2 + nextLevel] & 0xff)
                                                    + GameState.scores[4 + nextLevel]);
                                            ballPath[opponentRow + 1 + nextLevel] += (short) GameState.scores[nextLevel];
                                            // The player's tie is settled only when ties are
                                            // single-leg (flag 4 clear) or this is the second leg
                                            // (flag 8 set). Otherwise winner stays -1 and both
                                            // goal columns carry over to the return match.
                                            if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) {
                                                int winnerRow;
                                                if ((GameState.matchFlags & 1) == playerIndex) {
                                                    winnerRow = playerRow;
                                                    winner = cursorValue;
                                                } else {
                                                    winnerRow = opponentRow;
                                                    winner = opponent;
                                                    result = 1;
                                                }
                                                matchResults[base + 1] = (byte) (GameState.matchFlags & 0x30);
                                                matchResults[base + 6 + playerIndex] = (byte) (ballPath[playerRow + 1]
                                                        + ballPath[playerRow + 2]);
                                                matchResults[base + 6 + nextLevel] = (byte) (ballPath[opponentRow + 1]
                                                        + ballPath[opponentRow + 2]);
                                                // The winner's tie count goes up and its goal
                                                // columns are zeroed for its next tie. The loser's
                                                // row is left as it is.
                                                ballPath[winnerRow]++;
                                                ballPath[winnerRow + 1] = 0;
                                                ballPath[winnerRow + 2] = 0;
                                            }
                                            rebuildSpriteList();
                                        } else {
                                            int[] goals = new int[10];
                                            int homeRow = home * 3;
                                            int awayRow = away * 3;
                                            value_array(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            ballPath[homeRow + 1] += (short) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            ballPath[awayRow + 2] += (short) goals[1];
                                            // Ties decided on aggregate use game_end, and
                                            // its -1 (level on aggregate) is handled as a draw. A
                                            // first leg (flag 4 set, no aggregate decision) keeps
                                            // winner at -1.
                                            if (bracket_link()) {
                                                if ((winner = game_end(homeRow, awayRow, null)) == -1) {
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
                                                // of its third indexTable value. A strength of
                                                // 0x12345 has nibbles 5, 4, 3, 2 and 1, which gives
                                                // 5 + 15 = 20. Home wins when the roll falls below
                                                // its weight. Both weights are at least 5, so
                                                // neither side is ever certain to win.
                                                int homeStrength = indexTable[home * 3 + 2];
                                                int awayStrength = indexTable[awayTeam * 3 + 2];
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
                                                matchResults[base + 6] = (byte) (ballPath[homeRow + 1] + ballPath[homeRow + 2]);
                                                matchResults[base + 7] = (byte) (ballPath[awayRow + 1] + ballPath[awayRow + 2]);
                                                matchResults[base + 1] = (byte) (winner & 0x30);
                                                int winnerRow;
                                                if ((winner & 1) == 0) {
                                                    winner = home;
                                                    winnerRow = homeRow;
                                                } else {
                                                    winner = away;
                                                    winnerRow = awayRow;
                                                }
                                                ballPath[winnerRow]++;
                                                ballPath[winnerRow + 1] = 0;
                                                ballPath[winnerRow + 2] = 0;
                                            }
                                            addSprites(goals, home, away);
                                        }
                                        // [0] holds a team id after the lookup above, or -1
                                        // (stored as 0xFF) when nothing was decided.
                                        matchResults[base] = (byte) winner;
                                    }
                                    // The round advances only when the player did not lose.
                                    // Reaching roundCount after advancing means the player has
                                    // won.
                                    if (result == 0) {
                                        update_cup(true);
                                        if (currentLevel == roundCount) {
                                            result = 2;
                                        }
                                    }
                                    sortSprites();
                                    compactSprites(false);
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
                                            // boost_order takes each team's start in a table of
                                            // seven values per team.
                                            boost_order(home * 7, away * 7, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            rebuildSpriteList();
                                            if ((competitionFlags & 2) != 0) {
                                                emit_order(home, away, (short) GameState.scores[0], (short) GameState.scores[1]);
                                            }
                                        } else {
                                            int[] goals = new int[10];
                                            value_array(home, away, goals);
                                            matchResults[base + 2] = (byte) goals[0];
                                            matchResults[base + 3] = (byte) goals[1];
                                            boost_order(home * 7, away * 7, (short) goals[0], (short) goals[1]);
                                            addSprites(goals, home, away);
                                            if ((competitionFlags & 2) != 0) {
                                                emit_order(home, away, (short) goals[0], (short) goals[1]);
                                            }
                                        }
                                    }
                                    int result = 0;
                                    if ((competitionFlags & 1) != 0) {
                                        // Groups are four consecutive teams, and bits orders
                                        // each group inside cellOrder. On the last group round, a
                                        // player outside its group's top two is out. Team 9 is in
                                        // group 8..11 and must sit at cellOrder[8] or
                                        // cellOrder[9].
                                        int groupCount = teamCount >> 2;
                                        for (int group = 0; groupCount != group; group++) {
                                            int first = group << 2;
                                            int skipped = 0;
                                            bits(first, first + 4);
                                        }
                                        int groupStart = cursorValue >> 2 << 2;
                                        if (currentLevel == groupRounds - 1 && cellOrder[groupStart] != cursorValue
                                                && cellOrder[groupStart + 1] != cursorValue) {
                                            result = 1;
                                        }
                                    } else {
                                        bits(0, teamCount);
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
                                            if (cellOrder[0] == cursorValue && (screenMode != 1024 || hasLoaded)) {
                                                result = 2;
                                            } else if (screenMode == 1024) {
                                                if (!hasLoaded && (cellOrder[0] == cursorValue || cellOrder[1] == cursorValue)
                                                        || hasLoaded && (cellOrder[15] == cursorValue || cellOrder[14] == cursorValue)) {
                                                    finished = true;
                                                }
                                            } else {
                                                result = 1;
                                            }
                                        }
                                    }
                                    sortSprites();
                                    compactSprites(false);
                                    outcome = result;
                                }
                                // Any decided outcome ends the competition and stores the profile.
                                // Outcome 1 enters 57 now, with 55 pushed behind it.
                                if (outcome != 0) {
                                    competitionOver = true;
                                    reset_cup(false);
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
                                        if (eventQueue == null) {
                                            eventCount = 0;
                                        } else {
                                            eventCount = eventQueue.length;
                                        }
                                        // The record is a 4-byte header, two bytes per indexTable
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
                                            // cups add cellOrder when flag 0x20 is set, plus three
                                            // ballPath bytes per table team.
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
                                                    headerSize += cellOrder.length;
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
                                        data[3] = (byte) cursorValue;
                                        for (int team = 0; tableTeams != team; team++) {
                                            int row = team * 3;
                                            // Entries are written as 16-bit big-endian values, so
                                            // bits above 0xFFFF are not kept.
                                            data[pos++] = (byte) (indexTable[row] >> 8);
                                            data[pos++] = (byte) indexTable[row];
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
                                                    for (int index = 0; index < cellOrder.length; index++) {
                                                        out[cursor++] = cellOrder[index];
                                                    }
                                                }
                                                for (int team = 0; tableTeams != team; team++) {
                                                    int row = team * 3;
                                                    // Tie counts and goal columns are stored as single
                                                    // bytes.
                                                    out[cursor++] = (byte) ballPath[row];
                                                    out[cursor++] = (byte) ballPath[row + 1];
                                                    out[cursor++] = (byte) ballPath[row + 2];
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
                                            data[end++] = (byte) (eventQueue[event] >> 24);
                                            data[end++] = (byte) (eventQueue[event] >> 16);
                                            data[end++] = (byte) (eventQueue[event] >> 8);
                                            data[end++] = (byte) eventQueue[event];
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
                                            won = cellOrder[0] == cursorValue ? 1 : 0;
                                        } else {
                                            // Outside modes 256 and 1024, winning means having won
                                            // every knockout tie. With roundCount 7 and
                                            // groupRounds 3, that takes 4 ties.
                                            won = ballPath[cursorValue * 3] == roundCount - groupRounds ? 1 : 0;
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
                                            centerX = 81;
                                        }
                                    } else if (screenMode == 1024 && finished) {
                                        if (!hasLoaded) {
                                            centerX = 81;
                                        } else {
                                            centerX = 401;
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
                                if ((unlockFlags & 2) == 0 && GameState.scores[playerIndex] > GameState.scores[nextLevel]) {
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
                                        centerX = 81;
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
                    backgroundImage = null;
                    unlockMessage = null;
                    break;
                case 54:
                    unlockMessage = null;
                    break;
                case 55:
                    // Starts the next phase of mode 1024. The two teams at cellOrder[0..1] (first
                    // phase) or [14..15] (second phase) are read before finished flips hasLoaded.
                    if (cellCodes[cursorIndex] == 75) {
                        initStateStack();
                        int slotBase;
                        if (hasLoaded) {
                            slotBase = 14;
                        } else {
                            slotBase = 0;
                        }
                        byte firstSlot = cellOrder[slotBase];
                        byte secondSlot = cellOrder[slotBase + 1];
                        if (finished) {
                            hasLoaded = !hasLoaded;
                        }
                        openResource("/o");
                        loadData(0, 23180);
                        closeResource();
                        int row = 0;
                        for (int team = 0; team < teamCount; team++) {
                            int oldEntry = indexTable[row];
                            // With finished set, every team except those two swaps its indexTable
                            // row with its pendingSlots entry; without it, only those two swap.
                            // pendingSlots receives the replaced entry, so a later swap can
                            // restore it.
                            if (finished ^ (firstSlot == team || secondSlot == team)) {
                                int entry = pendingSlots[team];
                                indexTable[row++] = entry;
                                // Each row holds a resource offset, the byte at that offset, and a
                                // 24-bit big-endian value starting 113 bytes later. resourceBytes
                                // must already hold "/o", so the load comes before this loop.
                                indexTable[row++] = resourceBytes[entry] & 0xff;
                                indexTable[row++] = (resourceBytes[entry + 113] & 0xff) << 16
                                        | (resourceBytes[entry + 113 + 1] & 0xff) << 8
                                        | resourceBytes[entry + 113 + 2] & 0xff;
                                defaultLabels[team] = get_name(entry);
                                pendingSlots[team] = oldEntry;
                            } else {
                                row += 3;
                            }
                            // Standings restart in team order, together with level, goal table and
                            // events below.
                            cellOrder[team] = (byte) team;
                        }
                        releaseData();
                        currentLevel = 0;
                        ballPath = new short[112];
                        finished = false;
                        eventQueue = null;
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
                    if (linkState == 1) {
                        if (screenMode == 32 && GameState.running) {
                            GameState.setState(11);
                            GameState.running = false;
                            break;
                        }
                        if (screenMode == 64) {
                            cameraPan = ballHolder;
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
                    statusText2 = null;
                    break;
                case 67:
                    statusText2 = null;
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
                    playerTiming = null;
                    break;
                case 75:
                    if (linkState == 0) {
                        resetGame(true);
                        lastTime = 0L;
                    }
                    break;
                case 76:
                    backgroundImage = null;
                    break;
                case 80:
                    if (linkState == 1) {
                        editStats = null;
                    }
                    break;
                case 81:
                    nameChars = null;
                    break;
                case 82:
                    commentaryLines = null;
                    break;
                case 84:
                    commentaryLines = null;
                    break;
                case 85:
                    if (nextState == -1) {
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
                    cellCodes = animTable[0];
                    setCellValue(79, 26);
                    setLayoutMode(0);
                    setCellLevel(79, 2);
                    initVisibleRows(-1);
                    errorCode = 38;
                    nextState = -1;
                    break;
                case 1:
                    lastTime = 0L;
                    cellCodes = animTable[2];
                    initVisibleRows(-1);
                    cursorIndex = 0;
                    nextState = -1;
                    break;
                case 2:
                    lastTime = 0L;
                    cellCodes = animTable[1];
                    initVisibleRows(-1);
                    nextState = -1;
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
                            reset_cup(true);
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
                            difficulty3 = settingsData[8];
                            unlockFlags = settingsData[9] & 0xff;
                            flagBits = settingsData[10];
                            // Four 16-bit big-endian record sizes follow, then the checksum in
                            // bytes 19 and 20.
                            cupSaveSize = ((settingsData[11] & 0xff) << 8) + (settingsData[12] & 0xff);
                            leagueSaveSize = ((settingsData[13] & 0xff) << 8) + (settingsData[14] & 0xff);
                            superCupSaveSize = ((settingsData[15] & 0xff) << 8) + (settingsData[16] & 0xff);
                            clSaveSize = ((settingsData[17] & 0xff) << 8) + (settingsData[18] & 0xff);
                            saveChecksum = (short) (((settingsData[19] & 0xff) << 8) + (settingsData[20] & 0xff));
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
                        screenHeight = layoutHeights[1];
                        if (472 - screenHeight > 208) {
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
                            cellCodes = animTable[6];
                        } else {
                            cellCodes = animTable[5];
                        }
                    } else if (demoMode && demoType != 2) {
                        cellCodes = animTable[4];
                    } else {
                        cellCodes = animTable[3];
                    }
                    initVisibleRows(50);
                    setCellIcon(27, (byte) 8, 27);
                    nextState = -1;
                    resetSession();
                    break;
                case 6:
                    resetSession();
                    setCellIcon(24, (byte) 1, 27);
                    setCellIcon(25, (byte) 2, 27);
                    setCellIcon(26, (byte) 4, 27);
                    setCellIcon(92, (byte) 32, 78);
                    cellCodes = animTable[7];
                    initVisibleRows(50);
                    if (cursorIndex < menuItemCount && (cellCodes[cursorIndex] == 92 || cellCodes[cursorIndex] == 110)) {
                        if (cellCodes[cursorIndex] == 92) {
                            statusText2 = strings[itemTableB[22]];
                        } else {
                            statusText2 = strings[itemTableB[24]];
                        }
                        animPhase = measureLines(statusText2) + 10;
                    } else {
                        statusText2 = null;
                    }
                    nextState = 3;
                    break;
                case 7:
                    menuSelection = -1;
                    if (MusicMidlet.getCurrentClip() >= 10) {
                        MusicMidlet.stopPlayback();
                    }
                    lastTime = 0L;
                    pushState(63);
                    if (1 == screenMode) {
                        statusText2 = new StringBuffer().append(strings[104]).append(' ').append(strings[105 + cursorState[2]])
                                .append('|').append(strings[142]).append(' ').append(strings[277 + cursorState[0]])
                                .toString();
                    } else {
                        statusText2 = null;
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
                    cellCodes = animTable[8];
                    initVisibleRows(50);
                    errorCode = -1;
                    nextState = 3;
                    break;
                case 13:
                    if ((screenMode & 4) != 0) {
                        cellCodes = animTable[12];
                    } else if ((screenMode & 0x10) != 0) {
                        cellCodes = animTable[13];
                        // The tutorial of the training menu comes with no team chosen: the first
                        // team of list 0 takes both sides, as a training team does
                        if (boardState[playerIndex] == null) {
                            loadLevelStrings(0);
                            copyTab(playerIndex, 0);
                            copyTab(nextLevel, 0);
                            cardStats = null;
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
                        cellCodes = animTable[14];
                    }
                    initVisibleRows(50);
                    errorCode = 303;
                    nextState = 3;
                    break;
                case 14:
                    if (screenMode == 0) {
                        cellCodes = animTable[15];
                        initVisibleRows(50);
                    } else {
                        if (screenMode == 4) {
                            cellCodes = animTable[24];
                        } else if (screenMode == 128) {
                            cellCodes = animTable[25];
                        } else {
                            cellCodes = animTable[23];
                        }
                        initVisibleRows(-1);
                    }
                    nextState = 3;
                    break;
                case 16:
                    prepareSpriteSet();
                    break;
                case 17:
                case 18:
                case 19:
                    chooseSprite();
                    break;
                case 20:
                case 21:
                    initItemList();
                    break;
                case 22:
                    initSlotSelection();
                    break;
                case 23:
                    colWidth = 0;
                    cursorIndex = 0;
                    errorCode = -1;
                    nextState = 3;
                    scrollWindowDown(0);
                    break;
                case 24:
                case 25:
                    prepareDownloadPrompt();
                    break;
                case 26:
                case 51:
                    layoutTitle();
                    break;
                case 27:
                    if (screenMode > 128) {
                        cellCodes = animTable[10];
                    } else {
                        cellCodes = animTable[9];
                    }
                    // Loaded in every mode: the exit keeps them for the competitions, whose variants
                    // (29) show them
                    openResource("/k");
                    iconsImage = loadSprite(0, 3495);
                    releaseData();
                    initVisibleRows(50);
                    nextState = 3;
                    errorCode = 303;
                    break;
                case 28:
                    setupMatch();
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
                    loadBonusImage();
                    selectTitleIndex();
                    // -1 marks that no team has been chosen; the exit handlers of 33/34 and 41
                    // fill the slot in.
                    keyBindings[playerIndex] = -1;
                    switch (screenMode) {
                        case 256:
                            cellCodes = animTable[34];
                            break;
                        case 512:
                            cellCodes = animTable[33];
                            break;
                        case 1024:
                            cellCodes = animTable[35];
                            break;
                        case 2048:
                            cellCodes = animTable[36];
                            cursorDrawX = 0;
                            break;
                        default:
                            break;
                    }
                    initVisibleRows(50);
                    anchorIndex = cursorIndex;
                    nextState = 3;
                    break;
                case 30:
                    delayTicks = 16;
                    break;
                case 31:
                    selectTitleIndex();
                    cellCodes = animTable[40];
                    initVisibleRows(50);
                    nextState = 3;
                    break;
                case 32:
                    errorCode = -1;
                    nextState = 3;
                    openResource("/o");
                    loadData(0, 23180);
                    closeResource();
                    openResource("/p");
                    loadExtraData(0, 32694);
                    closeResource();
                    break;
                case 33:
                case 34:
                    keyBindings[playerIndex] = -1;
                    if (activeIndex == 34) {
                        if (screenMode == 512) {
                            cellCodes = animTable[38];
                        } else {
                            cellCodes = animTable[39];
                        }
                    } else {
                        cellCodes = animTable[37];
                    }
                    initVisibleRows(50);
                    nextState = 3;
                    cursorDrawX = 0;
                    break;
                case 35:
                    shuffleBoard();
                    break;
                case 36:
                    errorCode = 303;
                    nextState = 3;
                    openResource("/k");
                    okImage = loadSprite(14301, 1840);
                    releaseData();
                    break;
                case 37:
                    centerScrollPosition();
                    break;
                case 38:
                    cursorIndex = 0;
                    scrollStart = cursorValue >> 2 << 2;
                    errorCode = 303;
                    nextState = 3;
                    decode_symbols();
                    break;
                case 39:
                    prepareMenuLayout();
                    break;
                case 41:
                    setupSlotGrid();
                    break;
                case 42:
                    updateItemList();
                    break;
                case 43:
                    loadDigitImages();
                    break;
                case 44:
                    setupMenuItems();
                    break;
                case 45:
                    resetSelection();
                    break;
                case 46:
                    initBoardData();
                    break;
                case 47:
                    showStartScreen();
                    break;
                case 48:
                    showSettingsMenu();
                    break;
                case 49:
                    handleExitChoice();
                    break;
                case 50:
                    resetListSelection();
                    break;
                case 52:
                    showGameMenu();
                    break;
                case 53:
                    startNewGame();
                    break;
                case 54:
                    resetAndReturn();
                    break;
                case 55:
                    showLevelMenu();
                    break;
                case 57:
                    delayTicks = 16;
                    loadBonusImage();
                    break;
                case 58:
                    showTutorialStart();
                    break;
                case 59:
                    showOptionsStart();
                    break;
                case 60:
                    resetGameState();
                    break;
                case 61:
                    resumeSaved();
                    break;
                case 62:
                    drawPauseMenu2();
                    break;
                case 63:
                    resetLevelState();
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
                    enterEditScreen();
                    break;
                case 68:
                    enterGameScreen();
                    break;
                case 69:
                    enterReplayScreen();
                    break;
                case 70:
                    enterSlotNameScreen();
                    break;
                case 71:
                    insertStageRecord();
                    break;
                case 72:
                    setupSlotMenu();
                    break;
                case 73:
                case 74:
                    startLoadScreen();
                    break;
                case 75:
                    setupTitleMenu();
                    break;
                case 76:
                    resetToMenu();
                    break;
                case 77:
                    animPhase = measureLines(strings[102]) + 10;
                    errorCode = 303;
                    nextState = 3;
                    break;
                case 78:
                    setupCodeMenu();
                    break;
                case 79:
                    resetCursorRange();
                    break;
                case 80:
                    setupNameEntry();
                    break;
                case 81:
                    initNameChars();
                    break;
                case 82:
                    loadTextLines();
                    break;
                case 83:
                    cellCodes = animTable[57];
                    initVisibleRows(50);
                    errorCode = -1;
                    nextState = 3;
                    break;
                case 84:
                    enterLevelScreen();
                    break;
                case 85:
                    enterResultScreen();
                    break;
                default:
                    break;
            }
            // linkState is cleared after every transition, so a value set during one state cannot
            // reach another state's exit handler.
            linkState = -1;
        }
        // per-frame update of the current state
        switch (activeIndex) {
            case 0:
                drawOptionsMenu();
                break;
            case 1:
                drawConfirmMenu();
                break;
            case 2:
                drawPauseMenu();
                break;
            case 3:
                drawIntroFade();
                break;
            case 4:
                drawBootScreen();
                break;
            case 5:
                drawModeMenu();
                break;
            case 6:
                drawTeamSelect();
                break;
            case 7:
                runLoadingSteps();
                break;
            case 9:
                drawSubMenu();
                break;
            case 13:
                showAboutScreen();
                break;
            case 14:
                showOptionsScreen();
                break;
            case 16:
                showScoreScreen();
                break;
            case 17:
            case 18:
            case 19:
                showInfoScreen();
                break;
            case 20:
            case 21:
                updateItemScreen();
                break;
            case 22:
                updateSlotScreen();
                break;
            case 23:
                updateMenuScroll();
                break;
            case 24:
            case 25:
                openDownloadLink();
                break;
            case 26:
            case 51:
                drawTitle();
                break;
            case 27:
                drawViewModeMenu();
                break;
            case 28:
                drawResultMenu();
                break;
            case 29:
                drawSelectionPanel();
                break;
            case 30:
                drawTimedMessage();
                break;
            case 31:
                drawInfoPanel();
                break;
            case 32:
                drawRecordList();
                break;
            case 33:
            case 34:
                drawHeaderBar();
                break;
            case 35:
                drawResultScreen();
                break;
            case 36:
                drawProgressBar();
                break;
            case 37:
                drawListScreen();
                break;
            case 38:
                updateGridSelection();
                break;
            case 39:
                updateListScreen();
                break;
            case 41:
                drawSlotGrid();
                break;
            case 42:
                drawItemGrid();
                break;
            case 43:
                drawChooser();
                break;
            case 44:
                drawOptions();
                break;
            case 45:
                handlePairSelection();
                break;
            case 46:
                drawBoardData();
                break;
            case 47:
                drawStartScreen();
                break;
            case 48:
                drawSettingsMenu();
                break;
            case 49:
                drawExitChoice();
                break;
            case 50:
                drawResultScreen2();
                break;
            case 52:
                drawScoreScreen();
                break;
            case 53:
                drawLoadingScreen();
                break;
            case 54:
                drawReturnScreen();
                break;
            case 55:
                drawPauseScreen();
                break;
            case 57:
                drawTimedMessage2();
                break;
            case 58:
                drawAboutScreen();
                break;
            case 59:
                drawOptionsStart();
                break;
            case 60:
                drawErrorScreen();
                break;
            case 61:
                drawCreditsScreen();
                break;
            case 62:
                drawHelpScreen2();
                break;
            case 63:
                handleFireKey();
                break;
            case 64:
                drawExitScreen();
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
                drawEditScreen();
                break;
            case 68:
                drawPlayerChoice();
                break;
            case 69:
                paintStatus();
                break;
            case 70:
                paintConfirm();
                break;
            case 71:
                paintNameEntry();
                break;
            case 72:
                paintMessage();
                break;
            case 73:
            case 74:
                paintSlotList();
                break;
            case 75:
                paintTitle();
                break;
            case 76:
                drawMenuReset();
                break;
            case 77:
                drawHelpScreen2Alt();
                break;
            case 78:
                paintCodeMenu();
                break;
            case 79:
                handleSlotInput();
                break;
            case 80:
                handleNameSlot();
                break;
            case 81:
                handleNameInput();
                break;
            case 82:
                handleOptionInput();
                break;
            case 83:
                showHelpScreen();
                break;
            case 84:
                drawMainMenu2();
                break;
            case 85:
                drawGameScreen();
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
 * Menu and list helpers that no piece holds: the soft keys and their labels, the list cursor with
 * what its rows do, the paged lists of levels and opponents, the league table, the goal lines of a
 * result and the resets on entering the menus.
 */
    public static final void drawHud() {
        // Soft-key labels: errorCode belongs to the left (confirm) key and nextState to the right
        // (back) key; -1 shows nothing. Drawn with the current font, which callers leave at config.
        if (errorCode != -1) {
            drawText(strings[errorCode], 3, 206, 36);
        }
        if (nextState != -1) {
            drawText(strings[nextState], 173, 206, 40);
        }
    }

    private static void handleKeyInput() {
        linkState = -1;
        // keyState[4] holds the keys pressed since the last frame. Fire, '5' and the left soft key
        // confirm, the right soft key goes back, each only while its label is shown.
        if ((keyState[4] & 0x1030) != 0 && errorCode != -1) {
            linkState = 0;
        } else if ((keyState[4] & 0x40) != 0 && nextState != -1) {
            linkState = 1;
        }
    }

    /**
     * Moves the cursor of the list that initVisibleRows set up and does what a confirmed row asks.
     * With labels set, the confirm label follows the row under the cursor; screens whose confirm
     * does not depend on the row (13) keep their own.
     */
    private static void updateCursor(boolean labels) {
        if (linkState == 1) {
            setNextState(-1);
            return;
        }
        if (cursorIndex >= menuItemCount) {
            // Every row is locked, so there is nothing to move to or confirm
            if (labels) {
                errorCode = -1;
            }
            return;
        }
        int flags = cellData[cellCodes[cursorIndex] * 3 + 2];
        if (linkState == 0 && (flags & 1) == 0) {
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
                // A back row leaves as the back key does, so the exit handlers see linkState 1
                linkState = 1;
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
            } while (row != cursorIndex && (cellData[cellCodes[row] * 3 + 2] & 0x8000) != 0);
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
            errorCode = (flags & 1) != 0 ? -1 : 303;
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
            commentaryLines[i] = defaultLabels[first + i];
            cellCodes[i] = (short) (first + i <= currentLevel ? entry : 105);
            cellMarks[i] = 0;
        }
        // Reached items come first, so the cursor starts on row 0 unless the page is all locked
        if (first <= currentLevel) {
            cursorIndex = 0;
            errorCode = 303;
        } else {
            cursorIndex = rows;
            errorCode = -1;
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
     * Draws the teams at places scrollStart to scrollStart + rows - 1 of the table (cellOrder),
     * 27 px each from y: place, badge, name and points, then won, drawn, lost and goals, from the 7
     * shorts per team of ballPath. The player's team is highlighted.
     */
    private static void drawScoreTable(int rows, int y) {
        for (int i = scrollStart; i < scrollStart + rows; ++i) {
            int team = cellOrder[i];
            int base = team * 7;
            if (team == cursorValue) {
                drawInterlaced(graphics, markerImage, 0, y, 26);
            }
            // Group tables count the places within each group of four
            int place = (competitionFlags & 1) != 0 ? (i & 3) + 1 : i + 1;
            drawText(place + " .", 19, y + 6, 10);
            drawCursor(24, y + 1, indexTable[team * 3 + 1], 0);
            drawText(defaultLabels[team], 49, y + 6, 6);
            drawText(String.valueOf(ballPath[base]), 166, y + 6, 10);
            drawText(String.valueOf(ballPath[base + 1]), 60, y + 19, 3);
            drawText(String.valueOf(ballPath[base + 2]), 80, y + 19, 3);
            drawText(String.valueOf(ballPath[base + 3]), 100, y + 19, 3);
            drawText(ballPath[base + 4] + ":" + ballPath[base + 5], 140, y + 19, 3);
            y += 27;
        }
    }

    private static void resetSession() {
        // Back in the main menus no mode is chosen, none is held back for after the tutorial, no
        // team, and no cup, so its own backdrop goes too.
        screenMode = 0;
        inputState = -1;
        boardState[0] = null;
        boardState[1] = null;
        levelStart[0] = -1;
        levelStart[1] = -1;
        cupType = -1;
        backdropImage = null;
    }

    // The team list of the competition just chosen (cupType); -1 leaves the choice to the list
    // screen 41.
    private static int currentTeamSelection() {
        return table_size();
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
                drawText(line, 10, leftY, 20);
                leftY += lineHeight + 2;
            } else {
                drawText(line, 166, rightY, 24);
                rightY += lineHeight + 2;
            }
        }
    }

    // Ends the match of a challenge that is over. The team stays chosen, so "play again" can use
    // it; the flag, true at both calls, changes nothing.
    private static void endRound(boolean over) {
        GameState.releaseResources();
        cells = null;
    }

    // Brings the menu images back for the screens that follow a challenge.
    private static void loadPlayAgainLab() {
        initBoardAssets(true);
    }

    /**
     * Brings back the menu images that releaseAllImages dropped for the match: for a screen shown
     * during a pause (false) or once the match is over (true), when the cup's backdrop returns
     * too.
     */
    private static void initBoardAssets(boolean afterMatch) {
        prepareMenus(false);
        if (afterMatch) {
            loadBonusImage();
        }
    }

    private static void resetScreen() {
        // Drops the text and layout that the result screen 85 of the last level built
        statusText2 = null;
        menuItems = null;
    }

/**
 * Resource, record and team-data helpers that no piece holds: images from the open resource, the
 * RMS records, team slots from "/o", and the loading and release of the menu images.
 */
    // reads the given range of the open resource and decodes it as one image
    public static final Image loadSprite(int offset, int length) {
        return Image.createImage(readBytes(offset, length), 0, length);
    }

    /**
     * Reads record 1 of the named record store. A missing store gives the first-run contents:
     * 21 zero bytes for "cnf", so the version check of state 3 fails and takes its first-run path,
     * and the default tables of readBannerData for "fgc" (times) and "fkc" (distances), saved at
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
                saveRecordData(name, data = readBannerData(true), 25);
            } else if (name.equals("fkc")) {
                saveRecordData(name, data = readBannerData(false), 25);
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
     * Fills side's team from the "/o" record at offset, which resourceBytes must hold: boardState
     * gets the offset, the flag row at offset, the formation word, the 24-bit strength at offset +
     * 113 and a last int, and itemNames gets the two names that follow offset + 149. No visible
     * code reads the formation word or the last int from "/o", so both start at 0; a formation word
     * of 0 picks formation block 0.
     */
    private static final void parseSlot(int side, int offset) {
        int[] slot = boardState[side] = new int[5];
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
        itemNames[side << 1] = name;
        itemNames[(side << 1) + 1] = get_name(offset);
    }

    /**
     * Swaps two roster entries. speed holds a player's place in cells, as loadPlayers set it, so
     * both players get their new place.
     */
    public static final void swapCells(int first, int second) {
        Car player = cells[first];
        (cells[first] = cells[second]).speed = first;
        (cells[second] = player).speed = second;
    }

    /**
     * Ends the match just played: the match objects, the roster and the kit images go, so the next
     * match loads its own, and the menu images come back. With all set, the competition tables and
     * the cached team lists go as well. The chosen teams stay: a restart (75) plays them again.
     */
    public static final void resetGame(boolean all) {
        GameState.releaseResources();
        cells = null;
        digitImages = null;
        if (all) {
            obj_table();
            defaultLabels = null;
            cardStats = null;
        }
        prepareMenus(false);
    }

    /**
     * Loads the picture of a cup from the open "/k" into backgroundImage. label is the text of the
     * trophy and msg the name of the competition; centerX takes the trophy text once the cup is won
     * and the competition name before, which shuffleBoard then shows in the banner.
     */
    private static final void setFrameImage(int offset, int length, int label, int msg, boolean won) {
        backgroundImage = loadSprite(offset, length);
        if (won) {
            centerX = label;
        } else {
            centerX = msg;
        }
    }

    /**
     * Loads the team list table of the "/m" block at 1290 into itemCount, cardStats (five ints per
     * team, laid out like boardState in parseSlot) and defaultLabels (the two names of each team).
     * A table is a count byte and that many big-endian offsets into "/o".
     */
    private static final void loadLevelStrings(int table) {
        openResource("/m");
        loadData(1290, 911);
        closeResource();
        int pos = levelOffsets[table];
        itemCount = resourceBytes[pos++] & 0xff;
        int[] offsets = new int[itemCount];
        for (int i = 0; i < itemCount; i++) {
            offsets[i] = (resourceBytes[pos++] & 0xff) << 8 | resourceBytes[pos++] & 0xff;
        }
        openResource("/o");
        loadData(0, 23180);
        closeResource();
        cardStats = new int[itemCount * 5];
        defaultLabels = new String[itemCount << 1];
        for (int i = 0; i < itemCount; i++) {
            int offset = offsets[i];
            int base = i * 5;
            cardStats[base] = offset;
            cardStats[base + 1] = resourceBytes[offset] & 0xff;
            cardStats[base + 3] = (resourceBytes[offset + 113] & 0xff) << 16 | (resourceBytes[offset + 114] & 0xff) << 8
                    | resourceBytes[offset + 115] & 0xff;
            try {
                pos = offset + 149;
                defaultLabels[i << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBytes,
                        pos, ((resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff) + 2)));
            } catch (Throwable e) {
            }
            defaultLabels[(i << 1) + 1] = get_name(offset);
        }
        releaseData();
    }

    /**
     * Drops the menu images of prepareMenus and loadBonusImage that only the full-screen menus
     * draw, before the match takes the screen again. The list highlights, cursor tabs and scroll
     * arrows stay for the pause menu, and logoImage for the loading of the next match.
     */
    private static final void releaseAllImages() {
        barImage = null;
        markerImage = null;
        hudImage = null;
        rowImages = null;
        bufferImage = null;
        radarBackground = null;
        backImage = null;
        dotImage = null;
        gaugeImage = null;
        buttonImage = null;
        introImage = null;
        dialogImage = null;
        crowdImage = null;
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
        buildKeyMap(bottomPanelData, 19205, 0x7f);
        (frameBox = new AnimatedSprite(1, readBytes(19332, 508), null)).setImage(0, loadSprite(19840, 335));
        frameBox.pixelData[0] = readBytes(20175, 456);
        frameBox.updateOffset(0);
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
        backgroundImage2 = images[0];
        altHintImage = images[1];
        barImage = images[2];
        markerImage = images[3];
        hudImage = images[4];
        arrowImage = images[5];
        rowImages = images[6];
        bufferImage = images[7];
        radarBackground = images[8];
        backImage = images[9];
        dotImage = images[10];
        gaugeImage = images[11];
        buttonImage = images[12];
        if (withTitle) {
            introImage = images[13];
        }
        dialogImage = images[14];
        crowdImage = images[15];
        leftCapImage = images[16];
        rightCapImage = images[17];
        menuImage = images[18];
        popupImage = images[19];
        logoImage = images[20];
        cardImage = images[21];
        frameImage = images[22];
    }

    /**
     * Sets up a quick match, the only entry of this menu (2) that goes straight to the match:
     * two different random teams of list 0 (the demo's list in demo mode), the player on side 0.
     * The career ladder (92) gets its custom team (list 11) on side 0 and its 32 steps (list 12)
     * as a flat list of "/o" offsets in indexTable, which its opponent screen (82) reads.
     */
    private static final void loadTeamData() {
        if (linkState == 0 && cellCodes[cursorIndex] == 92) {
            openResource("/m");
            loadData(1290, 911);
            closeResource();
            int custom = levelOffsets[11] + 1;
            custom = (resourceBytes[custom] & 0xff) << 8 | resourceBytes[custom + 1] & 0xff;
            indexTable = new int[32];
            for (int i = 0, pos = levelOffsets[12] + 1; i < 32; i++, pos += 2) {
                indexTable[i] = (resourceBytes[pos] & 0xff) << 8 | resourceBytes[pos + 1] & 0xff;
            }
            openResource("/o");
            loadData(0, 23180);
            closeResource();
            playerIndex = 0;
            nextLevel = 1;
            parseSlot(0, custom);
            releaseData();
            buildTabIcon(0);
            return;
        }
        if (linkState != 0 || cellCodes[cursorIndex] != 2) {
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
        int pos = levelOffsets[table];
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
        nextLevel = 1;
        parseSlot(0, firstOffset);
        parseSlot(1, secondOffset);
        releaseData();
        keyBindings[0] = table;
        keyBindings[1] = table;
        levelStart[0] = first;
        levelStart[1] = second;
        buildTabIcon(0);
        buildTabIcon(1);
        initPaths();
        levelFlags[0] = 0;
        levelFlags[1] = 1;
    }

    /**
     * Loads the backdrop of the two cups with their own look, cupType 4 and 5 of mode 2048, from
     * the two ranges of "/k" that nothing else reads. Without one, drawBackground draws its
     * gradient. Callers that change cup clear backdropImage first; the others only restore it after
     * a match dropped it.
     */
    private static final void loadBonusImage() {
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
    private static final void updateBonus() {
        coinCount = headerValue;
        savePlayerData();
    }

/**
 * Screen handlers of paint() that no piece holds, written from their states' entries, exits and menu
 * tables. State 60 has no entry anywhere, so its pair stays empty.
 */
    // State 0
    private static void drawOptionsMenu() {
        handleKeyInput();
        // The rows are the languages, from helpLabels as strings is until the exit, so the confirm
        // label stays its own (38).
        updateCursor(false);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
        }
        drawList(null);
        drawHud();
    }

    // State 1
    private static void drawConfirmMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            // The sound setting, as the settings list names it
            drawLabelPanel(351, cursorDrawY);
        }
        drawList(null);
        drawHud();
    }

    // State 2
    private static void drawPauseMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            // The controls setting, as the settings list names it
            drawLabelPanel(83, cursorDrawY);
        }
        drawList(null);
        drawHud();
    }

    // State 3
    private static void drawIntroFade() {
        // The splash stays 36 frames, as the disclaimer does. Then a first run, with no settings
        // saved by state 2 yet, asks for the language and the controls; every run asks for the
        // sound.
        if (++delayTicks == 36) {
            setNextState(saveVersion == 0 ? 0 : 1);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(splashImage, 88, 104, 3);
        graphics.drawImage(splashLogoImage, 88, 104, 3);
    }

    // State 4
    private static void drawBootScreen() {
        // The title picture stays, with its music, until a key is pressed.
        if (keyState[4] != 0) {
            setNextState(5);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(introImage, 88, 104, 3);
    }

    // State 5
    private static void drawModeMenu() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawHint();
        }
        drawList(null);
        drawHud();
    }

    // State 6
    private static void drawTeamSelect() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(348, cursorDrawY);
        }
        drawList((String[]) null);
        drawHud();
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
                if (cells == null) {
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
                // The shirt colours of the kit each side wears (levelFlags) from "/o", 33 bytes a
                // side
                openResource("/o");
                loadData(0, 23180);
                closeResource();
                decodedBytes = new byte[66];
                for (int side = 0; side < 2; side++) {
                    System.arraycopy(resourceBytes, boardState[side][0] + 1 + levelFlags[side] * 33, decodedBytes, side * 33, 33);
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
                Car.buffer = new byte[44];
                loadTables();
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
            if (statusText2 != null) {
                drawWrappedText(statusText2, '|', 88, 80, 3, -1);
            }
            // One sixth of the bar a step done
            graphics.setColor(0xcccccc);
            graphics.drawRect(27, 150, 121, 7);
            graphics.fillRect(29, 152, menuSelection * 19, 4);
        }
    }

    // State 9
    private static void drawSubMenu() {
        // The competitions: each row sets its screen mode and goes to the settings (27), or to 28
        // when a save of it exists.
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(57, cursorDrawY);
        }
        drawList(null);
        drawHud();
    }

    // State 27
    private static void drawViewModeMenu() {
        handleKeyInput();
        // Every row is a setting, so confirm goes on: to the teams of a friendly, or to the
        // variants of a competition
        if (linkState == 0) {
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
            drawLabelPanel(158, cursorDrawY);
            drawHint();
            if (screenMode <= 128) {
                // iconsImage holds a 69 x 70 picture per row, stacked; the cursor's is shown below
                // the list
                drawRegionScaled(graphics, iconsImage, 0, cursorIndex * 70, 69, 70, 0, 88, 122, 17);
            }
        }
        drawList(null);
        drawHud();
    }

    // State 28
    private static void setupMatch() {
        // A save of this mode exists: continue it, or start anew. New deletes the save on the way
        // out (loadStage) and goes where the mode starts.
        selectTitleIndex();
        if (screenMode == 4096) {
            setCellLevel(28, 78);
        } else if (screenMode == 32) {
            setCellLevel(28, 41);
            // The saved shooting challenge: its stage, attempts and total, which the exit of 28
            // hands to the match
            byte[] record = loadRecordData("fkcp");
            fadeTimer = record[0];
            levelBonus = record[1];
            flashTimer = (record[2] & 0xff) << 8 | record[3] & 0xff;
        } else {
            setCellLevel(28, 27);
        }
        cellCodes = animTable[32];
        initVisibleRows(50);
        nextState = 3;
    }

    // State 28
    private static void drawResultMenu() {
        handleKeyInput();
        if (linkState == 0 && cellCodes[cursorIndex] == 29) {
            // Continue: the exit loads the save (loadStage); a competition then goes on from the
            // screen of its stage, which loadStage chooses. The shooting challenge loads its match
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
            drawLabelPanel(centerX, cursorDrawY);
            if (screenMode == 32) {
                // the saved stage and total, as the match and the stage result show them
                drawText(strings[14] + ' ' + (fadeTimer + 1) + '/' + GameState.stageCount, 88, 100, 3);
                drawText(flashTimer + " " + strings[27], 88, 116, 3);
            }
        }
        drawList(null);
        drawHud();
    }

    /**
     * State 46. The rows of initBoardData are the team's own formation and the ten formation
     * groups of "/r", five shorts each: text or -1, group, variant count, variant, 0. The row
     * under the cursor is the formation the team plays: up and down change the group, left and
     * right its variant, and the back key leaves. The text of the formation (128 + group) scrolls
     * in the box of menuItems beside the team drawn in it.
     */
    private static void drawBoardData() {
        handleKeyInput();
        if (linkState == 1) {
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
            // give the group and bits 0-1 the variant, as getTileWeight reads them.
            int word = cellCodes[1] << 8 | cellCodes[3] << 6;
            if (cursorIndex == 0) {
                word |= 0x1000;
            } else {
                word |= cellCodes[row + 1] << 2 | cellCodes[row + 3];
            }
            boardState[playerIndex][2] = word;
            boardHash[playerIndex] = buildAnimFrames(playerIndex);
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
                drawInterlaced(graphics, backgroundImage2, 0, y + 12 - titleBarOffset, titleBarHeight);
            }
            drawText(strings[cellCodes[row] != -1 ? cellCodes[row] : cellCodes[row + 1] + 128], indent + 12, y + 6, 6);
            if (cellCodes[row + 2] > 1) {
                drawCursorTab(i, 77, 157, y + 3);
                drawText(String.valueOf(cellCodes[row + 3] + 1), 121, y + 6, 3);
            }
            y += 12;
        }
        drawScrollArrows(11, 166, 24, y, 4);
        drawSlotGrid(playerIndex, 44, 151, 0, false);
        layoutMenuEntry(0);
        drawHud();
    }

    /**
     * State 47, the team menu of a match: line-up (45) and formation (46). Like help (16), it
     * brings back the menu images when it comes from the pause menu; the formation screen needs the
     * tables of "/r" as well, which the match let go.
     */
    private static void showStartScreen() {
        if (previousScreen == 62) {
            initBoardAssets(false);
        }
        loadTables();
        cellCodes = animTable[26];
        initVisibleRows(50);
        nextState = 3;
    }

    // State 47
    private static void drawStartScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(127, cursorDrawY);
        }
        drawList(null);
        drawHud();
    }

    // State 48
    /**
     * The break between periods (half time, before extra time and before the shoot-out), titled
     * aimX with the text aimY as GameState set them. The match images make room for the menu's,
     * which the exit drops again. The demo ends its match here: only its Buy row goes on.
     */
    private static void showSettingsMenu() {
        GameState.releaseImages();
        initBoardAssets(false);
        // The formation tables that the opponent's change of tactics on leaving reads
        loadTables();
        if (demoMode && demoType != 2) {
            cellCodes = animTable[28];
            setCellLocked(63, true);
        } else {
            cellCodes = animTable[27];
        }
        initVisibleRows(100);
        nextState = -1;
    }

    // State 48
    private static void drawSettingsMenu() {
        handleKeyInput();
        updateCursor(true);
        if (linkState == 1) {
            // Back to the match, with its images
            GameState.loadImages(true);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(aimX, cursorDrawY);
            drawSummary();
            drawWrappedText(strings[aimY], '|', 88, 72, 3, -1);
        }
        drawList((String[]) null);
        drawHud();
    }

    // State 49
    /**
     * The match statistics: each row of GameState.matchStats, the two sides' counts under the name
     * in its third entry, possession in per cent. Reached from the menus of 48 and 52, and at the
     * final whistle straight from the match, when the result 52 follows it.
     */
    private static void handleExitChoice() {
        if (previousScreen == 63) {
            lastTime = 0L;
            pushState(52);
            GameState.releaseImages();
            initBoardAssets(true);
        }
        errorCode = -1;
        nextState = 3;
    }

    // State 49
    private static void drawExitChoice() {
        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(273, cursorDrawY);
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
                drawText(strings[stats[i + 2]], 88, y, 3);
                drawText(String.valueOf(left), 10, y, 6);
                drawText(String.valueOf(right), 166, y, 10);
                y += lineHeight + 8;
            }
        }
        drawHud();
    }

    // State 50
    private static void resetListSelection() {
        // The goals of the match, from the half-time and result menus, which the back key
        // returns to.
        errorCode = -1;
        nextState = 3;
    }

    // State 50
    private static void drawResultScreen2() {
        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(167, cursorDrawY);
            drawSummary();
            drawScores();
        }
        drawHud();
    }

    // State 52
    /**
     * The result of the match: the score, the scorers and what next (rematch, new teams, the
     * statistics, the main menu). Leaving it records the result and ends the match (exit of 52).
     */
    private static void showGameMenu() {
        if (previousScreen == 63) {
            GameState.releaseImages();
            initBoardAssets(true);
        }
        selectTitleIndex();
        if ((screenMode & 0xf00) != 0) {
            // In a competition, continue goes to the round's results (39), or after the last round
            // to the closing menu (55). The exit records the round before either.
            cellCodes = animTable[29];
            if (currentLevel == roundCount - 1) {
                setCellLevel(71, 55);
            } else {
                setCellLevel(71, 39);
            }
        } else if (screenMode == 4096) {
            // The career ladder goes back to its start (row 107, state 78); after a win there is no
            // rematch.
            if ((GameState.matchFlags & 1) == playerIndex) {
                cellCodes = animTable[56];
            } else {
                cellCodes = animTable[55];
            }
        } else {
            setCellLevel(71, 7);
            cellCodes = animTable[30];
        }
        initVisibleRows(118);
        nextState = -1;
    }

    // State 52
    private static void drawScoreScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);
            drawSummary();
            drawScores();
        }
        drawList(null);
        drawHud();
    }

    // State 53
    private static void startNewGame() {
        // The cup won, or the picture of the phase reached in mode 1024, with its text as the
        // banner. The trophy bit that drawStageInfo sets is saved at once.
        if ((screenMode & 0xf00) != 0) {
            drawStageInfo(true);
            saveSettings();
        }
        setMessageType(centerX, 2);
        errorCode = 303;
        nextState = -1;
    }

    // State 53
    private static void drawLoadingScreen() {
        handleKeyInput();
        // Back to what the result screen pushed: 57, then its choice
        if (linkState != -1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            cup_bar(0, 104, 6);
            if (backgroundImage != null) {
                graphics.drawImage(backgroundImage, 88, 104, 3);
            }
            if (unlockMessage != null) {
                drawWrappedText(unlockMessage, '|', 88, 166, 17, -1);
            }
        }
        setRenderer(frameBox, bottomPanelData);
        tickMessage(104, false);
        setRenderer(config, decodeTableA);
        drawHud();
    }

    // State 54
    private static void resetAndReturn() {
        errorCode = 303;
        nextState = -1;
    }

    // State 54
    private static void drawReturnScreen() {
        handleKeyInput();
        if (linkState != -1) {
            setNextState(-1);
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);
            drawWrappedText(unlockMessage, '|', 88, 104, 3, -1);
        }
        drawHud();
    }

    // State 55
    private static void showLevelMenu() {
        // The competition is over, or in mode 1024 its season, which can go on to the next phase
        // (75). The table row shows the stage's own table: the league, the groups or the bracket.
        selectTitleIndex();
        if (screenMode == 1024) {
            cellCodes = animTable[42];
        } else {
            cellCodes = animTable[41];
        }
        if ((screenMode & 0x500) != 0) {
            setCellLevel(76, 37);
        } else if ((competitionFlags & 1) != 0) {
            setCellLevel(76, 38);
        } else {
            setCellLevel(76, 36);
        }
        initVisibleRows(50);
        nextState = -1;
    }

    // State 55
    private static void drawPauseScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 6715272);
            drawLabelPanel(centerX, cursorDrawY);
        }
        drawList(null);
        drawHud();
    }

    // State 57
    private static void drawTimedMessage2() {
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
    private static void showTutorialStart() {
        cellCodes = animTable[50];
        initVisibleRows(50);
        nextState = 3;
    }

    // State 58
    private static void drawAboutScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            // titled with the text of its main-menu item 55
            drawLabelPanel(271, cursorDrawY);
            drawHint();
        }
        drawList(null);
        drawHud();
    }

    // State 59: the page of options item 56, its title and the way back (no piece says more)
    private static void showOptionsStart() {
        errorCode = -1;
        nextState = 3;
    }

    // State 59
    private static void drawOptionsStart() {
        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
        }
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(123, cursorDrawY);
        }
        drawHud();
    }

    // State 60
    private static void resetGameState() {
    }

    // State 60
    private static void drawErrorScreen() {
    }

    // State 61: the language list of state 0 in the loaded strings (texts 244 on); its rows set
    // cursorState[4] and go back. cursorDrawX keeps the language in use for the exit's comparison.
    private static void resumeSaved() {
        cellCodes = animTable[0];
        initVisibleRows(50);
        cursorDrawX = cursorState[4];
        nextState = 3;
    }

    // State 61
    private static void drawCreditsScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~0x1) != 0) {
            drawBackground(0, 0x667788);
            drawLabelPanel(243, cursorDrawY);
            drawHint();
        }
        drawList(null);
        drawHud();
    }

    // State 64
    private static void drawExitScreen() {
        // The replay plays until it ends or is left, then the screen it came from returns.
        if (GameState.replaying) {
            GameState.drawFrame();
        } else {
            setNextState(-1);
        }
    }

    // State 67
    private static void enterEditScreen() {
        // The mini-games menu. A saved shooting challenge (flag 0x10, "fkcp") sends its item to the
        // continue-or-new screen 28, as the play menu does for the other saves.
        setCellIcon(49, (byte) 16, 41);
        cellCodes = animTable[43];
        initVisibleRows(50);
        nextState = 3;
    }

    // State 67
    private static void drawEditScreen() {
        handleKeyInput();
        updateCursor(true);
        if ((repaintFlag & ~1) != 0) {
            drawBackground(0, 0x667788);
            // titled with the text of its play-menu item 85
            drawLabelPanel(10, cursorDrawY);
            drawHint();
        }
        drawList(null);
        drawHud();
    }

    /**
     * State 68: the player who takes the kick, from the squad list of the line-up screen. From the
     * pause menu (item 87, the team's own corner, free kick or penalty) it brings back the menu
     * images, as help (16) does.
     */
    private static void enterGameScreen() {
        if (previousScreen == 62) {
            initBoardAssets(false);
        }
        // Before a shooting challenge the squads are not loaded yet, as at the pre-match menu (44)
        if (cells == null) {
            loadPlayers(true, true);
            initPaths();
        }
        resetSelection();
        errorCode = 303;
    }

    /**
     * State 68. In a match the chosen player, one still on the pitch, takes the set piece in place
     * of the one the match picked: the set-up of the corner (action 3), the penalty (7) or the free
     * kick (8) runs again with him, and the back key returns to the pause menu. Before a shooting
     * challenge (mode 32) he is the shooter; a substitute takes the place of the keeper (11) or of
     * player 10, as loadStage restores a saved choice, and the set-up (13) follows; the back key
     * returns to the own team's list (42) without the opponent, as from the timed challenge's 44.
     */
    private static void drawPlayerChoice() {
        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
            if (GameState.allUnits == null) {
                clearGameState();
                return;
            }
        } else if (linkState == 0) {
            Car chosen = cells[boardBase + cursorIndex];
            if (GameState.allUnits == null) {
                int slot = cursorIndex;
                if (slot >= 11) {
                    slot = slot == 11 ? 0 : 10;
                    swapCells(boardBase + slot, boardBase + cursorIndex);
                }
                GameState.takerIndex = slot;
                setNextState(13);
            } else if (cursorIndex < 11 && !chosen.finished) {
                if (screenMode == 32) {
                    GameState.takerIndex = cursorIndex;
                    GameState.setPieceTaker = chosen;
                } else if (GameState.setPieceTaker.action == 3 || GameState.setPieceTaker.currentEvent == 3) {
                    GameState.setupCorner(chosen);
                } else if (GameState.setPieceTaker.action == 7 || GameState.setPieceTaker.currentEvent == 7) {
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
        drawHud();
    }

    // State 69
    private static void enterReplayScreen() {
        // The stage result is shown over a paused match: the shot is scored and added to the
        // total, the menu images come back, and leaving for the next stage drops them again. Only
        // confirm leaves.
        GameState.computeShotScore();
        initBoardAssets(false);
        errorCode = 303;
        nextState = -1;
    }

    // State 70
    private static void enterSlotNameScreen() {
        // The timed challenge is over: the match ends, the menu images come back and only confirm
        // leaves. The piece holding state 69's and 70's frames holds this body between them.
        resetToMenu2();
    }

    /**
     * State 76: the trophy cabinet of records item 88, a page for each of the 16 trophies of
     * fieldSizes, named by cellCounts: the trophy when its bit of saveChecksum is set (a competition
     * won, saved in "cnf"), the empty place otherwise. Left and right turn the pages.
     */
    private static void resetToMenu() {
        colWidth = 0;
        loadStageImage();
        errorCode = -1;
        nextState = 3;
    }

    // State 76
    private static void drawMenuReset() {
        handleKeyInput();
        if (linkState == 1) {
            setNextState(-1);
        } else if (isKeyPressed(16)) {
            loadStageImage();
        }
        if (repaintFlag != 0) {
            drawBackground(0, 6715272);
            // titled with the text of its records item 88
            drawLabelPanel(141, cursorDrawY);
            cup_bar(0, 104, 6);
            graphics.drawImage(backgroundImage, 88, 104, 3);
            drawText(strings[cellCounts[colWidth]], 88, 166, 17);
        }
        drawHud();
    }
}
