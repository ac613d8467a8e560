import javax.microedition.lcdui.Image;

public final class GameState
{
    // ========================================================================
    // STATIC FIELDS
    // ========================================================================
    
    private static final short[] lightLevels;
    private static final int[] neighborOffsets;
    private static final int[] cursorOffsets;
    private static final int[] backOffsets;
    public static final int[] bounceOffsets;
    public static final int[] laneStats;
    public static final int[] scores;
    private static final int[][] distanceThresholds;
    public static final int[][] levelParams;
    private static final int[][] speedTable;
    private static int[] savedTarget;
    private static int[][] itemIndexTable;
    private static final int distanceLimit;
    private static short[] pixelBuffer;
    private static final int[] colorTable;
    public static final int[] bonusScores;
    private static final int paletteSize;
    private static int[] rowCounts;
    public static final int[] laneLimits;
    public static final int[] laneRatings;
    private static final byte[] KICKOFF_OPTIONS;
    private static final int[][] INTRO_WAYPOINTS;
    public static final int[][] SHOT_SETUPS;
    public static final int stageCount;
    public static boolean paused;
    // Set when the app is hidden while a match loads (state 7). Entering the match screen moves it
    // into pendingEvent, which opens the pause screen (62) on the next frame.
    public static boolean hiddenWhileLoading;
    public static boolean pendingEvent;
    private static boolean menuOpen;
    private static int elapsed;
    private static int countLimit;
    private static int extraLimit;
    private static int cellSize;
    public static int cellScale;
    public static int mode;
    public static boolean mirrored;
    public static Car[] units;
    public static byte[] blockBytes;
    public static String statusText;
    public static int delayTicks;
    private static String labelText;
    private static int gameMode;
    private static int columnIndex;
    public static int clipX;
    public static int clipY;
    private static int[] lastPos;
    private static int anchorX;
    private static int anchorY;
    private static int dragX;
    private static int dragY;
    public static int scrollX;
    public static int scrollY;
    private static boolean animating;
    private static int anchorX2;
    private static int anchorY2;
    private static Car focusCar;
    private static int[] anchorPos;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int lastFacing;
    private static int activeSlot;
    public static int side;
    private static int otherSide;
    public static Car[] allUnits;
    public static String[] labels;
    public static Car backupUnit;
    public static Car excludedUnit;
    public static Car activeUnit;
    public static int focusTimer;
    public static boolean autoFocus;
    public static byte[] boardBytes;
    public static int cursorIndex;
    public static int[][] carIndexGroups = new int[2][];
    public static int[] activeRow;
    public static int[][] colorRows = new int[2][];
    public static boolean extended;
    public static Car upcomingPiece;
    private static int frontCount;
    private static int cursor;
    public static int levelIndex;
    public static int levelMax;
    public static int levelBase;
    private static byte animPhase;
    private static int resetCountdown;
    public static int stepPhase;
    public static Image[][] frameImages;
    public static byte[] frameBytes;
    public static Image[][] digitImages;
    public static byte[] digitBytes;
    public static Image[][] iconImages;
    public static byte[][] iconBytes;
    private static int[][] cellGrid;
    private static int cellTimer;
    private static short[][] shapeData;
    public static boolean attackMode;
    public static boolean autoTarget;
    private static Image iconA;
    private static Image iconB;
    private static Image bgImage;
    private static Image energyBarFill;
    private static Image overlayImage;
    private static Image headerImage;
    private static byte[] animData;
    public static Image banner;
    public static Image[] numberImages;
    public static byte[] loadedBytes;
    private static int modeIndex;
    public static int highlightColor;
    private static Image buttonImage;
    private static Image buttonFocusImage;
    private static Image buttonPressImage;
    public static Image cursorImage;
    private static AnimatedSprite animator;
    public static int currentLap;
    private static int fadeTimer;
    private static int fadeTimer2;
    private static int flashTimer;
    private static int bonusTimer;
    private static int comboTimer;
    private static int lastAttackX;
    private static int dropTimer;
    public static int[][] gridCells;
    private static int lockTimer;
    private static int clearTimer;
    public static int freezeTimer;
    private static boolean finished;
    public static boolean active;
    private static boolean cameraReset;
    private static int recordingDelay;
    private static int frameCounter;
    private static boolean reverse;
    public static int[][] sideScores;
    public static Car[] activeUnits;
    public static byte[][] boardRows;
    public static short[] lightMap;
    public static byte[] occupancy;
    public static int cameraX2;
    public static int cameraY2;
    private static int currentSide;
    private static int minX;
    private static int maxX;
    private static int dropDelay;
    private static int gravityTimer;
    private static boolean cameraLocked;
    public static Car[] autoTargets;
    private static int cooldown;
    public static Car[] backupTargets;
    public static Car opponentPiece;
    public static int[] lastSelected;
    public static Car[] nearbyTargets;
    public static int[][] cooldowns;
    public static int lastAction;
    public static int actionState;
    public static int state;
    private static int cooldown2;
    public static int cursorX;
    private static int cameraX;
    private static int cameraY;
    public static int inputFlags;
    private static Car currentMenu;
    private static Car focusUnit;
    private static int fadeStep;
    private static int flashStep;
    public static Car activeOption;
    private static int baseTick;
    public static int elapsedTicks;
    public static int shotIndex;
    public static int baseScore;
    public static int goalDistance;
    public static int angleBonus;
    public static int angleOffset;
    public static int timeBonus;
    public static int attempts;
    public static int totalBonus;
    public static int averageScore;
    public static int adjustedScore;
    public static int difficultyScore;
    public static int totalScore;
    public static int bonusM;
    public static boolean running;

    // ========================================================================
    // FUNCTIONS
    // ========================================================================
    public static final void initLevel() {
        GameState.paused = GameState.active = GameState.menuOpen = false;
        int index;
        if (8 == GameCanvas.screenMode) {
            index = 1;
        }
        else if (0x40 == GameCanvas.screenMode) {
            index = 2;
        }
        else {
            index = GameCanvas.cursorState[0];
        }
        // rowCounts holds {3, 5, 10}, the same steps the switch below picks for index 0, 1 and 2.
        // cursorState[0] must be 0 to 2, or this lookup throws before the switch is reached.
        GameState.modeIndex = GameState.rowCounts[index];
        int step;
        switch (index) {
            case 1: {
                step = 5;
                break;
            }
            case 2: {
                step = 10;
                break;
            }
            default: {
                step = 3;
                break;
            }
        }
        // cellSize is 90 / step and cellScale is cellSize * 256 / 660, both in integer math. Step
        // 3 gives 30 and 11, step 5 gives 18 and 6, and step 10 gives 9 and 3. extraLimit is then
        // 66, 110 or 220.
        GameState.cellScale = ((GameState.cellSize = 90 / step) << 8) / 660;
        GameState.extraLimit = step * 22;
        if (8 == GameCanvas.screenMode) {
            setMode(GameCanvas.difficulty);
        }
        else {
            setMode(0);
        }
        GameState.delayTicks = 10;
    }
    
    public static final void initTables() {
        // cursorIndex must end up between 0 and 3, since levelParams, speedTable and
        // distanceThresholds each have four rows. In mode 8 this means currentLevel2 must be below
        // 20.
        if (64 == GameCanvas.screenMode) {
            GameState.cursorIndex = 3;
        }
        else if (16 == GameCanvas.screenMode) {
            GameState.cursorIndex = 0;
        }
        else if (8 == GameCanvas.screenMode) {
            GameState.cursorIndex = GameCanvas.currentLevel2 / 5;
        }
        else {
            GameState.cursorIndex = GameCanvas.cursorState[2];
        }
        // The player's side always takes row 1 of levelParams and the other side takes the
        // selected row; colorRows does the reverse. These are references to the shared static
        // rows, so writing into them changes the tables themselves.
        GameState.carIndexGroups[GameCanvas.playerIndex] = GameState.levelParams[1];
        GameState.carIndexGroups[GameCanvas.nextLevel] = GameState.levelParams[GameState.cursorIndex];
        GameState.activeRow = GameState.speedTable[GameState.cursorIndex];
        GameState.colorRows[GameCanvas.playerIndex] = GameState.distanceThresholds[GameState.cursorIndex];
        GameState.colorRows[GameCanvas.nextLevel] = GameState.distanceThresholds[1];
    }
    
    public static final void loadSprites() {
        GameCanvas.openResource("/s");
        GameCanvas.loadData(0, 366);
        GameCanvas.closeResource();
        Car.initTrack(0);
        Car.initTrack(1);
        GameCanvas.releaseData();
        GameCanvas.packedLevelC = null;
        GameCanvas.columnWeights = null;
        GameCanvas.currentProfile = null;
    }
    
    public static final void initPieces() {
        Car.loadPathData();
        GameCanvas.loadData(866, 756);
        GameState.boardBytes = new byte[756];
        // A separate copy, so boardBytes keeps these 756 bytes even if resourceBytes is refilled
        // later.
        System.arraycopy(GameCanvas.resourceBytes, 0, GameState.boardBytes, 0, 756);
        GameState.allUnits = new Car[22];
        int n;
        int i = n = 0;
        // cells 11 to 15 are skipped
        while (n < 22) {
            if (i == 11) {
                i += 5;
            }
            // allUnits[0..10] take cells[0..10] and allUnits[11..21] take cells[16..26], so cells
            // needs at least 27 entries. allUnits[11 * n] is then the first unit of half n.
            GameState.allUnits[n] = GameCanvas.cells[i];
            ++n;
            ++i;
        }
    }
    
    public static final void resetGame(final int n) {
        // Steps through laneStats in triples and clears only the first two entries of each. The
        // third entry keeps its value from the static table.
        for (int i = 0; i < 18; i += 3) {
            GameState.laneStats[i] = 0;
            GameState.laneStats[i + 1] = 0;
        }
        GameState.cursor = 0;
        // Skipped in mode 8, and in mode 16 when inputState is 8. In those cases the existing
        // units, blockBytes and scores are kept.
        if (8 != GameCanvas.screenMode && (16 != GameCanvas.screenMode || 8 != GameCanvas.inputState)) {
            GameState.units = new Car[5];
            GameState.blockBytes = new byte[10];
            GameState.scores[0] = 0;
            GameState.scores[1] = n;
            GameState.scores[2] = 0;
            GameState.scores[3] = 0;
            GameState.scores[4] = 5;
            GameState.scores[5] = 5;
        }
        // Any nonzero n stops after the scores. Only n == 0 resets the timers, the states, the
        // cars and the active side.
        if (n != 0) {
            return;
        }
        GameState.cooldown = 0;
        GameState.focusTimer = 0;
        GameState.state = -1;
        GameState.actionState = -1;
        GameState.lastAction = -1;
        GameState.inputFlags = 0;
        GameState.fadeTimer2 = 0;
        GameCanvas.countdown = 0;
        Car.resetState();
        if (GameCanvas.screenMode == 64) {
            GameState.activeSlot = GameCanvas.nextLevel;
            GameState.elapsedTicks = 0;
            GameState.baseTick = -1;
        }
        else {
            GameState.activeSlot = GameCanvas.playerIndex;
        }
        setActiveSide(GameState.activeSlot, false);
        resetState();
        GameCanvas.lastGoalTime = 0;
    }
    
    public static final void resetPhysics() {
        GameState.anchorX = 0;
        GameState.anchorY = 0;
        GameState.dragX = 0;
        GameState.dragY = 0;
        GameState.scrollX = 88;
        GameState.scrollY = 104;
        GameState.focusCar = null;
        GameState.anchorPos = null;
        GameState.animating = false;
        GameState.anchorX2 = 0;
        GameState.anchorY2 = 0;
        GameState.focusOffsetX = 232;
        GameState.focusOffsetY = 186;
        GameState.lastFacing = 0;
    }
    
    public static final void advanceScreen() {
        // 0x1F0B matches modes 1, 2, 8 and 256 to 4096. This check runs first, so mode 8 never
        // reaches the branches below.
        if ((GameCanvas.screenMode & 0x1F0B) != 0x0) {
            if (GameCanvas.screenMode == 8 && 0 != GameCanvas.difficulty) {
                applyMirror(false);
                GameState.state = 1;
            }
            else {
                GameState.state = 0;
            }
            return;
        }
        // 0x14 matches modes 4 and 16.
        if ((GameCanvas.screenMode & 0x14) != 0x0) {
            restoreUnits(false, false);
            applyMirror(FixedMath.random(2) == 0);
            if (GameCanvas.screenMode == 4) {
                final int n = GameCanvas.cursorState[10];
                // The rows of itemIndexTable differ in length (15 and 17 entries), so columnIndex
                // must fit the row chosen by cursorState[10].
                GameState.labelText = GameCanvas.strings[GameState.itemIndexTable[n][GameState.columnIndex]];
                GameState.state = 1;
            }
            else {
                // Saved here so resumeGame can write it back to the same unit.
                GameState.animPhase = GameState.allUnits[11 * GameCanvas.nextLevel].statusBytes[5];
                GameState.levelIndex = 0;
                GameState.levelMax = 0;
                GameState.levelBase = GameState.levelIndex;
                GameState.state = 1;
                updateLevelLabel();
            }
        }
        else if (GameCanvas.screenMode == 64) {
            restoreUnits(true, false);
            applyMirror(false);
            GameState.state = 1;
        }
        else if (GameCanvas.screenMode == 32) {
            // Enables every unit, walking from the last index down to 0.
            for (int n = GameState.allUnits.length; n-- > 0; GameState.allUnits[n].enabled = true) {}
            GameState.activeOption = GameState.allUnits[GameState.bonusM];
            GameState.state = 11;
        }
        else {
            // All remaining modes load the three button images from "/t" before the resource is
            // released.
            GameCanvas.openResource("/t");
            GameState.buttonImage = GameCanvas.loadSprite(2552, 101);
            GameState.buttonFocusImage = GameCanvas.loadSprite(2653, 123);
            GameState.buttonPressImage = GameCanvas.loadSprite(2776, 111);
            GameCanvas.releaseData();
            for (int n = GameState.allUnits.length; n-- > 0; GameState.allUnits[n].enabled = true) {}
            setMode(4);
            GameState.state = 15;
        }
    }
    
    public static final void releaseResources() {
        // Drops every reference held here so the objects can be garbage collected. carIndexGroups
        // and colorRows keep their outer arrays with both slots cleared, so initTables can fill
        // them again.
        GameState.state = -1;
        updateState();
        RaceCourse.unloadRace();
        Car.releaseResources();
        TileMapRenderer.releaseResources(true);
        GameState.units = null;
        GameState.blockBytes = null;
        GameState.statusText = null;
        GameState.gridCells = null;
        GameState.lastPos = null;
        GameState.focusCar = null;
        GameState.anchorPos = null;
        GameState.allUnits = null;
        GameState.labels = null;
        GameState.backupUnit = null;
        GameState.excludedUnit = null;
        GameState.activeUnit = null;
        GameState.upcomingPiece = null;
        GameState.boardBytes = null;
        GameState.activeOption = null;
        GameState.frameImages = null;
        GameState.frameBytes = null;
        GameState.digitImages = null;
        GameState.digitBytes = null;
        GameState.iconImages = null;
        GameState.iconBytes = null;
        GameState.cellGrid = null;
        GameState.iconA = null;
        GameState.iconB = null;
        GameState.bgImage = null;
        GameState.energyBarFill = null;
        GameState.overlayImage = null;
        GameState.headerImage = null;
        GameState.banner = null;
        GameState.numberImages = null;
        GameState.loadedBytes = null;
        GameState.buttonImage = null;
        GameState.buttonFocusImage = null;
        GameState.buttonPressImage = null;
        GameState.animator = null;
        GameState.currentMenu = null;
        GameState.focusUnit = null;
        GameState.carIndexGroups[0] = null;
        GameState.carIndexGroups[1] = null;
        GameState.activeRow = null;
        GameState.colorRows[0] = null;
        GameState.colorRows[1] = null;
        GameState.sideScores = null;
        GameState.activeUnits = null;
        GameState.boardRows = null;
        GameState.lightMap = null;
        GameState.occupancy = null;
        GameState.cooldowns = null;
        GameState.autoTargets = null;
        GameState.backupTargets = null;
        GameState.lastSelected = null;
        GameState.nearbyTargets = null;
        GameState.opponentPiece = null;
        GameCanvas.slotValues = null;
        GameState.running = false;
    }
    
    public static final void releaseImages() {
        TileMapRenderer.releaseResources(false);
        GameState.bgImage = null;
        GameState.energyBarFill = null;
        GameState.overlayImage = null;
        GameState.banner = null;
        // The button images are dropped only when aimY is 359; otherwise they stay loaded.
        if (GameCanvas.aimY == 359) {
            GameState.buttonImage = null;
            GameState.buttonFocusImage = null;
            GameState.buttonPressImage = null;
        }
    }
    
    public static final void onBlockHit(final Car excludedUnit) {
        GameState.excludedUnit = excludedUnit;
        // Hits count only in mode 16, on levels 3 to 5, and only for units on the player's side.
        // excludedUnit is recorded in every case.
        if (16 == GameCanvas.screenMode && (3 == GameState.levelIndex || 5 == GameState.levelIndex || 4 == GameState.levelIndex) && excludedUnit.side == GameCanvas.playerIndex) {
            // Each three-step cycle runs like this: onCounterTick moves 0 to 1, a hit here moves 1
            // to 2, and a hit at 2 moves to 3 with a sound. A phase that is a multiple of 3 is
            // left for onCounterTick. Three full cycles reach 9 and end the stage.
            switch (GameState.stepPhase % 3) {
                case 2: {
                    ++GameState.stepPhase;
                    MusicMidlet.playClip(0, false);
                    if (9 == GameState.stepPhase) {
                        checkStageEnd();
                        return;
                    }
                    break;
                }
                case 1: {
                    ++GameState.stepPhase;
                    break;
                }
            }
        }
    }
    
    public static final void resumeGame() {
        if (GameCanvas.inputState == -1) {
            GameCanvas.resetGame(true);
            GameCanvas.setNextState(5);
        }
        else {
            GameCanvas.screenMode = GameCanvas.inputState;
            // inputState is cleared before resetGame(0) below. Because of that, the mode 16 /
            // inputState 8 exception there never applies, and units, blockBytes and scores are
            // recreated unless the restored mode is 8.
            GameCanvas.inputState = -1;
            GameCanvas.countdown = 0;
            GameState.resetCountdown = 0;
            GameState.stepPhase = 0;
            // The level fields are set to 12, the value at which nextLevel starts the pause timer
            // instead of showing a new label.
            GameState.levelIndex = 12;
            GameState.levelMax = 12;
            GameState.levelBase = 12;
            resetGame(0);
            restoreUnits(true, false);
            int n;
            for (n = GameState.allUnits.length; n-- > 0; GameState.allUnits[n].scale = 65536) {}
            // This writes back the value that advanceScreen saved from this same unit in its mode
            // 16 branch.
            GameState.allUnits[11 * GameCanvas.nextLevel].statusBytes[5] = GameState.animPhase;
            if (GameCanvas.screenMode == 8 && 0 != GameCanvas.difficulty) {
                setMode(GameCanvas.difficulty);
                applyMirror(false);
                GameState.state = 1;
            }
            else {
                GameState.state = 0;
            }
        }
    }
    
    public static final void updateLevelLabel() {
        if (GameState.extended) {
            // In extended play level 9 is skipped: a levelMax of 9 moves straight on to 10.
            if (9 == GameState.levelMax) {
                ++GameState.levelMax;
            }
            GameState.levelIndex = GameState.levelMax;
        }
        else {
            GameState.levelIndex = GameState.levelBase;
        }
        GameState.resetCountdown = 0;
        GameState.stepPhase = 0;
        // The default message is 403 + level; for example, level 3 gives 406. The extended branch
        // replaces it for levels 4, 5, 6 and 10.
        GameCanvas.ballOwner = 403 + GameState.levelIndex;
        if (GameState.extended) {
            if (5 == GameState.levelIndex) {
                GameCanvas.ballOwner = 415;
            }
            else if (4 == GameState.levelIndex) {
                GameCanvas.ballOwner = 416;
            }
            else if (6 == GameState.levelIndex) {
                GameCanvas.ballOwner = 417;
            }
            else if (10 == GameState.levelIndex) {
                GameCanvas.ballOwner = 418;
            }
        }
        GameCanvas.setMessageType(419 + GameState.levelIndex, 4);
    }
    
    public static final void onLevelAdvance(final int n) {
        if (16 == GameCanvas.screenMode && n == GameState.levelIndex) {
            ++GameState.stepPhase;
            MusicMidlet.playClip(0, false);
            // From the third step on, every further matching call checks for the stage end again.
            if (3 <= GameState.stepPhase) {
                checkStageEnd();
            }
        }
    }
    
    public static final void onCounterTick(final int n) {
        // Moves stepPhase only from a multiple of 3, which opens the next cycle that onBlockHit
        // continues.
        if (16 == GameCanvas.screenMode && n == GameState.levelIndex && 0 == GameState.stepPhase % 3) {
            ++GameState.stepPhase;
        }
    }
    
    public static final void nextLevel() {
        // Uses a pre-increment, so levelMax and levelBase both take the new level.
        GameState.levelMax = ++GameState.levelIndex;
        GameState.levelBase = GameState.levelIndex;
        // Level 12 is the last one: it starts the pause timer instead of showing a label.
        if (12 == GameState.levelIndex) {
            setPauseTimer();
        }
        else {
            updateLevelLabel();
        }
    }
    
    public static final void setPauseTimer() {
        GameState.fadeTimer = 8;
    }
    
    public static final void setPhaseEnd() {
        GameState.state = 3;
    }
    
    public static final void checkStageEnd() {
        // Nothing happens while GameCanvas.countdown is nonzero.
        if (0 == GameCanvas.countdown) {
            if (1 == GameState.levelIndex || 2 == GameState.levelIndex) {
                // Levels 1 and 2 start a reset countdown of 22 only once. A countdown that is
                // already running is not restarted.
                if (0 == GameState.resetCountdown) {
                    GameState.resetCountdown = 22;
                }
            }
            else {
                showResultScreen();
            }
        }
    }
    
    private static final void showResultScreen() {
        GameCanvas.setMessageType(402, 0);
        setPhaseEnd();
    }
    
    // Frame logic of state 8, the keeper holding the ball: the open-play checks of state 2 run,
    // and play goes back to state 2 once the keeper has released the ball.
    private static final void updateSetPlay() {
        chooseFocus();
        if (8 == GameState.state && RaceCourse.currentCar == null) {
            GameState.state = 2;
        }
    }
    
    static {
        lightLevels = new short[] {
            -255, -255, -255, -255, -255, -255, -255, -255, -255, -255,
            -255, -255, -255, -255, -255, -255, 16, 32, 48, 64,
            80, 96, 112, 128, 144, 160, 176, 192, 208, 224,
            240, -255, 20, 36, 52, 68, 84, 100, 116, 132,
            148, 164, 180, 196, 212, 228, 244, -255, 24, 40,
            56, 72, 88, 104, 120, 136, 152, 168, 184, 200,
            216, 232, 248, -255, 28, 44, 60, 76, 92, 108,
            124, 140, 156, 172, 188, 204, 220, 236, 252, -255,
            32, 48, 64, 80, 96, 112, 128, 144, 160, 176,
            192, 208, 224, 240, 256, -255, 36, 52, 68, 84,
            100, 116, 132, 148, 164, 168, 196, 212, 228, 244,
            258, -255, 40, 56, 72, 88, 104, 120, 134, 152,
            168, 172, 200, 216, 232, 248, 262, -255
        };
        // Eight (x, y) pairs: the eight cells around a centre, with the centre itself left out.
        neighborOffsets = new int[] { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
        cursorOffsets = new int[] { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
        backOffsets = new int[] { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
        bounceOffsets = new int[] { 2, 1, 0, 1, -2, 1 };
        // Stored as triples. resetGame zeroes the first two entries of each triple and leaves the
        // third unchanged.
        laneStats = new int[] { 0, 0, 4, 0, 0, 346, 0, 0, 347, 0, 0, 87, 0, 0, 139, 0, 0, 308 };
        scores = new int[6];
        distanceThresholds = new int[][] {
            new int[] { 64, 96, 128 },
            new int[] { 0, 32, 64 },
            new int[] { -2 * 16, 0, 2 * 16 },
            new int[] { -2 * 16, -16, 0 }
        };
        // Four rows of 18 values, selected by cursorIndex 0 to 3. initTables always gives row 1 to
        // the player's side.
        levelParams = new int[][] {
            new int[] { 5120, 1536, 2304, 2560, 154, -5120, 136, 2048, 11, 4, 6, 55, -1, 81, 109, 1024, 200, 190 },
            new int[] { 5120, 1280, 2048, 2304, 163, -3840, 154, 1792, 8, 2, 4, 33, 20, 81, 109, 1280, 220, 230 },
            new int[] { 6400, 1024, 1792, 2048, 181, -2560, 172, 1536, 5, 1, 2, 16, 10, 95, 136, 1536, 240, 256 },
            new int[] { 6400, 768, 1536, 1792, 181, -1280, 181, 1280, 2, 0, 0, 8, 10, 95, 136, 1536, 240, 256 }
        };
        speedTable = new int[][] { { 227 }, { 200 }, { 181 }, { 181 } };
        GameState.savedTarget = new int[2];
        GameState.itemIndexTable = new int[][] {
            { 392, 393, 377, 378, 380, 381, 383, 384, 387, 388, 394, 395, 396, 398, 399 },
            { 392, 393, 377, 379, 380, 382, 383, 385, 386, 387, 389, 390, 394, 395, 397, 398, 400 }
        };
        distanceLimit = FixedMath.cos(12);
        colorTable = new int[] { 10027008, 16729088, 16750848, 16777028 };
        bonusScores = new int[] { 2245734, 22015, 0, 0 };
        // This reads GameCanvas.palette while GameState itself is initializing. GameCanvas.palette
        // must therefore already be set when GameState is first used, or this line throws.
        paletteSize = GameCanvas.palette.length;
        GameState.rowCounts = new int[] { 3, 5, 10 };
        laneLimits = new int[4];
        laneRatings = new int[2];
        KICKOFF_OPTIONS = new byte[] { 0, 2, 1, 2, 3, 0 };
        INTRO_WAYPOINTS = new int[][] {
            { 3291 * 2, 7892 * 2, 5189 * 2, 7892 * 2, 7750 * 2, 4370 * 2, 1024 * 2, 4370 * 2, -1024 * 2, 4370 * 2, 0, 4370 * 2 },
            { -3291 * 2, 7892 * 2, 3291 * 2, 7892 * 2, 0, 4370 * 2, -1024 * 2, 4370 * 2, 1024 * 2, 4370 * 2, 0, 4370 * 2 }
        };
        SHOT_SETUPS = new int[][] {
            { 6100, 0, 0, 0 },
            { 63 * 100, 0, 1, 0 },
            { 65 * 100, 0, 1, 1 },
            { 65 * 100, -40 * 100, 1, 0 },
            { 80 * 100, 20 * 100, 1, 0 },
            { 110 * 100, 80 * 100, 1, 0 },
            { 70 * 100, -10 * 100, 1, 1 },
            { 70 * 100, -50 * 100, 0, 1 },
            { 80 * 100, 0, 1, 1 },
            { 50 * 100, 20 * 100, 0, 1 },
            { 61 * 100, -20 * 100, 1, 1 },
            { 90 * 100, 55 * 100, 1, 1 },
            { 100 * 100, 70 * 100, 1, 1 },
            { 80 * 100, -60 * 100, 1, 1 },
            { 120 * 100, 61 * 100, 1, 1 },
            { 65 * 100, 40 * 100, 1, 1 },
            { 75 * 100, 50 * 100, 1, 1 },
            { 80 * 100, 60 * 100, 1, 1 },
            { 75 * 100, -45 * 100, 1, 1 },
            { 65 * 100, 20 * 100, 1, 1 }
        };
        // 20 stages, one for each row of SHOT_SETUPS.
        stageCount = GameState.SHOT_SETUPS.length;
        GameState.shapeData = new short[][] {
            { 2, -13440, -8704, 0, 36, 0, 0, 0, 0 },
            { 2, -13440, 8704, 0, 36, 0, 0, 0, 0 },
            { 2, 13440, 8704, 0, 36, 0, 0, 0, 0 },
            { 2, 13440, -8704, 0, 36, 0, 0, 0, 0 },
            { 0, -13440, 1093, 0, 40, 0, 0, 0, 0 },
            { 0, -13440, -1093, 0, 40, 0, 0, 0, 0 },
            { 0, 13440, 1093, 0, 36, 0, 0, 0, 0 },
            { 0, 13440, -1093, 0, 36, 0, 0, 0, 0 },
            { 1, -13440, 0, 625, 24, 0, 0, 0, 0 },
            { 1, 13440, 0, 625, 20, 0, 0, 0, 0 }
        };
        // These match the -1 values that resetGame(0) sets, so the fields read as unset before the
        // first reset.
        GameState.lastAction = -1;
        GameState.actionState = -1;
        GameState.state = -1;
    }
}
