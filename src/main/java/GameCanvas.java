import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

	private static int[] levelOffsets;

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

	private static int cursorDrawY;

	private static int boxY;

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
		levelStart = new int[2];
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
					setCellValue(3, 77);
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
			player.index = index;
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
}
