/*
 * Holds the static state of a football match between two blocks of eleven units on a 176 by 208
 * screen, and advances it one tick at a time. Setup calls such as initUnits, allocateArrays,
 * initTables, buildZoneValues and the image loaders must run before updateFrame and drawFrame read
 * allUnits, the zone grid and the images. Each tick, updateFrame moves the physics, rebuilds the
 * 32 by 16 zone grid, forecasts who reaches the ball first, picks pass and support targets and
 * marking links, then runs updateState. In updateState, state requests a phase and actionState
 * records the phase whose enter hook has already run. drawFrame projects units, the ball and fixed
 * pitch objects onto the screen in depth order, records each frame into a 110-slot ring, and plays
 * that ring back while replaying is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameState
{
    // ========================================================================
    // STATIC FIELDS
    // ========================================================================
    
    private static final short[] zoneBaseValues;
    /**
     * Eight (column, row) pairs for the cells around a cell, read from the end by addZoneValue and
     * applyZoneValue. The even entry is the column step and the odd entry is multiplied by 32 as
     * the row step.
     */
    private static final int[] neighborOffsets;
    /**
     * Seven (column, row) pairs, tried from the last pair back when updateFrame looks for a
     * support cell near the passer. The column step is mirrored for side 1 and the row step for
     * support slot 1.
     */
    private static final int[] cursorOffsets;
    /**
     * Same layout as cursorOffsets. It is used instead when the passer is within three columns of
     * the offside column, or the supporter has flag 0x10. These offsets start from the offside
     * column on the passer's row, and their column steps are negative.
     */
    private static final int[] backOffsets;
    public static final int[] bounceOffsets;
    /**
     * Per-side counters in six triples; the third entry of each triple is a fixed table value.
     * Entries 0 and 1 count clock ticks by the side of the last toucher. Entries 3 and 4 and
     * entries 6 and 7 hold goal-count highs. Entries 9 and 10 count corners, 12 and 13 fouls, and
     * 15 and 16 offsides.
     */
    public static final int[] matchStats;
    /**
     * [0] and [1] are the goals of each side. [2] and [3] hold a shootout goal count in the low
     * byte and two-bit round results above it. [4] and [5] hold kicks left in period 4, or
     * sudden-death goals in period 5.
     */
    public static final int[] scores;
    /**
     * Four rows of three values. initTables points sideThresholds at one row for each side.
     */
    private static final int[][] distanceThresholds;
    public static final int[][] difficultyParams;
    /**
     * One speed cap per difficulty row. initTables aims activeRow at the selected row, and states
     * 2 and 12 pass activeRow[0] to Car.setSpeedCap.
     */
    private static final int[][] speedTable;
    /**
     * A camera point for set pieces. States 6 and 10 swap it with viewTarget to show the goal,
     * then move back.
     */
    private static int[] savedTarget;
    /**
     * String indexes for the hint bar in mode 4. cursorState[10] picks the row.
     */
    private static int[][] hintTextIds;
    /**
     * Cosine of the largest angle between a toucher's heading and its travel that still lets the
     * camera lead the toucher.
     */
    private static final int headingTolerance;
    /**
     * Six shorts read from resource /t and handed to goalSprite.
     */
    private static short[] pixelBuffer;
    private static final int[] markerColors;
    public static final int[] cursorColors;
    /**
     * Read once when the class is first loaded, so GameCanvas.palette must be set by then. It sets
     * the height of the replay progress bar frame.
     */
    private static final int paletteSize;
    /**
     * Indexed by the same index as the switch in initLevel, so both must stay in step.
     */
    private static int[] matchLengths;
    /**
     * [0] and [1] are each team's current offside limit in world x. [2] and [3] are snapshots
     * taken by markOffsidePositions for the replay line.
     */
    public static final int[] offsideLines;
    /**
     * Grid column of each team's offside limit. updateFrame compares support cells against it.
     */
    public static final int[] offsideColumns;
    /**
     * Indexed by cursorState[14]. Bit 1 gives introRoute, and a clear bit 2 turns mirroring on
     * when the intro starts.
     */
    private static final byte[] KICKOFF_OPTIONS;
    /**
     * Two routes of six (x, y) camera points, all doubled. State 0 uses entries 4 to 11 as
     * successive camera targets.
     */
    private static final int[][] INTRO_WAYPOINTS;
    /**
     * Each row is one shot: restart x and y, a flag whose 0 removes the defensive wall, and a flag
     * whose 0 leaves allUnits[11] finished. computeShotScore scales the score by the two flags.
     */
    public static final int[][] SHOT_SETUPS;
    public static final int stageCount;
    // Set by the right soft key in play and when the app is paused or hidden in the match (63): the
    // match stands still and the match screen opens the pause menu (62). Entering 63 clears it.
    public static boolean paused;
    // Set when the app is hidden while a match loads (state 7). Entering the match screen moves it
    // into paused, which opens the pause menu (62) on the next frame.
    public static boolean hiddenWhileLoading;
    /**
     * elapsed advances only while this is set. States 2, 6 and 11 set it, and the stoppage state 3
     * clears it.
     */
    private static boolean clockRunning;
    /**
     * Match clock in ticks. One minute of play is 660 units of elapsed * clockStep.
     */
    public static int elapsed;
    /**
     * Value of elapsed at which the current period's normal time ends, set by setMode.
     */
    private static int countLimit;
    /**
     * Extra ticks after countLimit before checkStoppages forces time up.
     */
    private static int extraLimit;
    private static int clockStep;
    public static int clockScale;
    /**
     * Period: 0 to 3 are the four timed periods set up by setMode, and 4 and 5 are the two
     * shootout phases.
     */
    public static int mode;
    /**
     * When set, projection negates world x, and Car.mirrorFormation has flipped the formations to
     * match.
     */
    public static boolean mirrored;
    public static Car[] scorers;
    /**
     * Two bytes per goal in goal order: the minute (with bit 0x80 for added time), then the team
     * credited.
     */
    public static byte[] goalEntries;
    public static String statusText;
    /**
     * The low two bits hold the winner's index or 2. Bit 4 marks the goal display and bit 8 shows
     * the HUD. Bit 0x10 marks a decided shootout, and bit 2 lets the shootout go on.
     */
    public static int matchFlags;
    private static String hintText;
    private static int hintTimer;
    private static int hintIndex;
    /**
     * Output of projectPoint. stepCamera also reads both values as a screen-space lead when
     * clampVelocity is set.
     */
    public static int projectedX;
    public static int projectedY;
    private static int[] hudLayout;
    private static int viewX;
    private static int viewY;
    private static int viewVelX;
    private static int viewVelY;
    /**
     * Screen position of the world origin, derived from the camera each frame and stored in every
     * replay record.
     */
    public static int scrollX;
    public static int scrollY;
    /**
     * While set, the camera stops chasing the last toucher and holds its last target. It stays set
     * until the toucher leaves the screen box or the anchor radius.
     */
    private static boolean animating;
    private static int holderAnchorX;
    private static int holderAnchorY;
    /**
     * Camera priority in drawFrame: followedUnit first, then viewTarget, then the ball carrier,
     * then the ball.
     */
    private static Car followedUnit;
    private static int[] viewTarget;
    private static int followSpeed;
    private static int viewTargetSpeed;
    /**
     * Side the camera leads toward when it follows the ball with no carrier.
     */
    private static int lastFacing;
    /**
     * Side that kicks off. Bit 2, set at a period end, swaps it at the next kickoff.
     */
    private static int activeSlot;
    /**
     * Side taking the current restart. otherSide is normally its complement, kept together by
     * setActiveSide.
     */
    public static int side;
    private static int otherSide;
    public static Car[] allUnits;
    /**
     * Substitution names set by reorderUnits, incoming names in the first half and outgoing names
     * in the second.
     */
    public static String[] labels;
    public static Car lastKicker;
    public static Car lastToucher;
    public static Car activeUnit;
    /**
     * Ticks during which updateFocus leaves the active unit alone after setFocusUnit.
     */
    public static int focusTimer;
    public static boolean autoFocus;
    /**
     * 756 bytes copied out of the shared resource buffer by initUnits.
     */
    public static byte[] boardBytes;
    public static int difficultyRow;
    public static int[][] sideParams = new int[2][];
    public static int[] activeRow;
    public static int[][] sideThresholds = new int[2][];
    /**
     * In extended mode updateLevelLabel shows levelMax rather than levelBase.
     */
    public static boolean extended;
    public static Car throwInReceiver;
    /**
     * Number of units in a free-kick wall: 0, 2, 3 or 4.
     */
    private static int frontCount;
    /**
     * Shootout round, counted up after each of side 0's kicks.
     */
    private static int shootoutRound;
    public static int levelIndex;
    public static int levelMax;
    public static int levelBase;
    /**
     * The opponent's first unit's skills[5], saved by advanceScreen and written back by
     * resumeGame.
     */
    private static byte animPhase;
    /**
     * Ticks left before showResultScreen runs. It is counted down in updateFrame.
     */
    private static int resetCountdown;
    /**
     * Progress within the current level in mode 16, advanced by onCounterTick, onBallTouch and
     * onLevelAdvance.
     */
    public static int stepPhase;
    public static Image[][] frameImages;
    public static byte[] frameBytes;
    public static Image[][] digitImages;
    public static byte[] digitBytes;
    public static Image[][] iconImages;
    public static byte[][] iconBytes;
    /**
     * One row per drawn object: kind, world x, y, z, then the projected anchor point.
     */
    private static int[][] drawItems;
    private static int drawItemCount;
    /**
     * Fixed pitch objects culled and drawn with the units in drawFrame.
     */
    private static short[][] shapeData;
    public static boolean showActiveUnit;
    public static boolean showPassTarget;
    private static Image iconA;
    private static Image iconB;
    private static Image energyBarFrame;
    private static Image energyBarFill;
    private static Image cornerFlagImage;
    private static Image goalImage;
    private static byte[] animData;
    public static Image banner;
    public static Image[] numberImages;
    public static byte[] loadedBytes;
    private static int matchLength;
    public static int highlightColor;
    private static Image buttonImage;
    private static Image buttonFocusImage;
    private static Image buttonPressImage;
    public static Image cursorImage;
    private static AnimatedSprite goalSprite;
    public static int introRoute;
    /**
     * Frames left in the fade drawn by drawFade. Several steps act when it reaches 4, which falls
     * in the fully black part.
     */
    private static int fadeTimer;
    /**
     * Frames left in the goal banner drawn by drawFrame.
     */
    private static int bannerTimer;
    private static int labelTimer;
    private static int mapScaleX;
    private static int mapScaleY;
    private static int mapScreenX;
    private static int mapScreenY;
    /**
     * A ring of 110 recorded frames. Each slot holds its own array, sized to what was drawn that
     * frame.
     */
    public static int[][] replayFrames;
    /**
     * Slot shown during playback.
     */
    private static int playbackPos;
    /**
     * Next slot to write, so the newest frame sits just before it.
     */
    private static int recordHead;
    public static int recordedCount;
    private static boolean playbackStopped;
    public static boolean replaying;
    private static boolean recordingOn;
    /**
     * Frames still to record before recordingOn clears itself; 0 means no limit.
     */
    private static int recordingDelay;
    private static int endHoldTicks;
    /**
     * Set for a replay that started on its own after a goal. It ends after holding the last frame.
     */
    private static boolean autoReplay;
    /**
     * Per side: [0..2] the predicted ball point, [3] the tick and [4] the distance of the best
     * interception, and [5] 1 for the side holding the ball selection.
     */
    public static int[][] intercepts;
    public static Car[] interceptors;
    /**
     * Per side, unit indexes ordered by the zone value of their cell, best first for that side.
     */
    public static byte[][] rankedUnits;
    /**
     * 32 by 16 grid of values; cell index = column + row * 32. Side 0 units push values up and
     * side 1 units push them down.
     */
    public static short[] zoneValues;
    /**
     * Number of unfinished units in each grid cell.
     */
    public static byte[] occupancy;
    public static int cellCenterX;
    public static int cellCenterY;
    /**
     * The otherSide value assignMarkers last linked for. A change forces relinking.
     */
    private static int currentSide;
    private static int minX;
    private static int maxX;
    private static int maxY;
    private static int minY;
    /**
     * Set by setMarkingWindowFixed so that neither window setter changes the window until the lock
     * is cleared.
     */
    private static boolean markingWindowLocked;
    public static Car[] passTargets;
    /**
     * Ticks before the cached pass targets are searched again.
     */
    public static int passTargetTimer;
    public static Car[] supportUnits;
    public static Car passerUnit;
    /**
     * Grid cell chosen for each support unit, or -1. The cells carry over between ticks.
     */
    public static int[] supportCells;
    public static Car[] crossTargets;
    public static int[][] lanes;
    public static int lastAction;
    /**
     * State whose enter hook has run. updateState runs the per-frame logic for this value.
     */
    public static int actionState;
    /**
     * Requested state. updateState runs the leave and enter hooks when it differs from
     * actionState.
     */
    public static int state;
    private static int stateTimer;
    public static int stateStep;
    private static int restartX;
    private static int restartY;
    /**
     * Event bits. 1 and 2 are side-line outs; 4 credits a goal to team 1 and 8 to team 0. 0x10 and
     * 0x20 are end-line outs, and 0x40 picks the positive-y corner. 0x100 is offside, 0x200 a box
     * foul, 0x400 another foul, 0x800 and 0x1000 the two cards, 0x2000 time up and 0x4000 an ended
     * shot attempt.
     */
    public static int inputFlags;
    private static Car offsideUnit;
    private static Car offender;
    private static int foulX;
    private static int foulY;
    public static Car setPieceTaker;
    /**
     * Tick at which the timed run started; -1 keeps drawStatusBar from updating elapsedTicks.
     */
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
    public static int takerIndex;
    public static boolean running;

    // ========================================================================
    // FUNCTIONS
    // ========================================================================
    public static final void initLevel() {
        // A new level starts with the simulation running, no replay on screen, and the clock
        // stopped until a state that starts it.
        GameState.paused = GameState.replaying = GameState.clockRunning = false;
        int index;
        // Screen modes 8 and 0x40 fix the match length at index 1 and 2; other modes take the menu
        // choice in cursorState[0].
        if (8 == GameCanvas.screenMode) {
            index = 1;
        }
        else if (0x40 == GameCanvas.screenMode) {
            index = 2;
        }
        else {
            index = GameCanvas.cursorState[0];
        }
        // matchLengths holds {3, 5, 10}, the same steps the switch below picks for index 0, 1 and 2.
        // cursorState[0] must be 0 to 2, or this lookup throws before the switch is reached.
        GameState.matchLength = GameState.matchLengths[index];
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
        // clockStep is 90 / step and clockScale is clockStep * 256 / 660, both in integer math. Step
        // 3 gives 30 and 11, step 5 gives 18 and 6, and step 10 gives 9 and 3. extraLimit is then
        // 66, 110 or 220.
        GameState.clockScale = ((GameState.clockStep = 90 / step) << 8) / 660;
        GameState.extraLimit = step * 22;
        // In mode 8 the menu's difficulty value is passed to setMode as the starting period, so a
        // nonzero value opens the match later in the schedule. Every other mode starts period 0
        // with elapsed reset.
        if (8 == GameCanvas.screenMode) {
            setMode(GameCanvas.difficulty);
        }
        else {
            setMode(0);
        }
        // 10 is bits 8 and 2. Bit 8 lets drawFrame draw the HUD, and bit 2 is the bit states 5 and
        // 16 test to decide whether play goes on.
        GameState.matchFlags = 10;
    }
    
    public static final void initTables() {
        // difficultyRow must end up between 0 and 3, since difficultyParams, speedTable and
        // distanceThresholds each have four rows. In mode 8 this means challengeLevel must be below
        // 20.
        if (64 == GameCanvas.screenMode) {
            GameState.difficultyRow = 3;
        }
        else if (16 == GameCanvas.screenMode) {
            GameState.difficultyRow = 0;
        }
        else if (8 == GameCanvas.screenMode) {
            GameState.difficultyRow = GameCanvas.challengeLevel / 5;
        }
        else {
            GameState.difficultyRow = GameCanvas.cursorState[2];
        }
        // The player's side always takes row 1 of difficultyParams and the other side takes the
        // selected row; sideThresholds does the reverse. These are references to the shared static
        // rows, so writing into them changes the tables themselves.
        GameState.sideParams[GameCanvas.playerIndex] = GameState.difficultyParams[1];
        GameState.sideParams[GameCanvas.opponentIndex] = GameState.difficultyParams[GameState.difficultyRow];
        // activeRow[0] is the speed cap that states 2 and 12 pass to Car.setSpeedCap.
        GameState.activeRow = GameState.speedTable[GameState.difficultyRow];
        GameState.sideThresholds[GameCanvas.playerIndex] = GameState.distanceThresholds[GameState.difficultyRow];
        GameState.sideThresholds[GameCanvas.opponentIndex] = GameState.distanceThresholds[1];
    }
    
    public static final void loadSprites() {
        // Reads the first 366 bytes of resource /s and closes it before Car.loadFormation builds
        // each side's formation from them. releaseData then frees the buffer, and the three
        // GameCanvas tables are dropped. syncStatus repeats this sequence only for sides whose
        // formation changed.
        GameCanvas.openResource("/s");
        GameCanvas.loadData(0, 366);
        GameCanvas.closeResource();
        Car.loadFormation(0);
        Car.loadFormation(1);
        GameCanvas.releaseData();
        GameCanvas.formationPositions = null;
        GameCanvas.formationGroups = null;
        GameCanvas.currentProfile = null;
    }
    
    public static final void initUnits() {
        Car.loadMoveOffsets();
        // The 756 bytes loaded from offset 866 are copied out of resourceBytes, so later loads
        // into that buffer cannot overwrite them.
        GameCanvas.loadData(866, 756);
        GameState.boardBytes = new byte[756];
        System.arraycopy(GameCanvas.resourceBytes, 0, GameState.boardBytes, 0, 756);
        // Units 0 to 10 are side 0 and 11 to 21 are side 1. allUnits[11 * side], drawUnits,
        // findNearestUnits and the offside scans all rely on this split.
        GameState.allUnits = new Car[22];
        int n;
        int i = n = 0;
        // cells 11 to 15 are skipped
        while (n < 22) {
            if (i == 11) {
                i += 5;
            }
            // allUnits[0..10] take squads[0..10] and allUnits[11..21] take squads[16..26], so squads
            // needs at least 27 entries. allUnits[11 * n] is then the first unit of half n.
            GameState.allUnits[n] = GameCanvas.squads[i];
            ++n;
            ++i;
        }
    }
    
    public static final void resetGame(final int n) {
        // Steps through matchStats in triples and clears only the first two entries of each. The
        // third entry keeps its value from the static table.
        for (int i = 0; i < 18; i += 3) {
            GameState.matchStats[i] = 0;
            GameState.matchStats[i + 1] = 0;
        }
        GameState.shootoutRound = 0;
        // Skipped in mode 8, and in mode 16 when inputState is 8. In those cases the existing
        // scorers, goalEntries and scores are kept.
        if (8 != GameCanvas.screenMode && (16 != GameCanvas.screenMode || 8 != GameCanvas.inputState)) {
            GameState.scorers = new Car[5];
            GameState.goalEntries = new byte[10];
            // scores[4] and [5] start at 5, the kicks each side has before state 5 counts them
            // down in period 4.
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
        // Only a full reset clears the pass target cache, the focus hold, both state fields and
        // the event bits. With state and actionState both -1, updateState sees no change until a
        // new state is requested.
        GameState.passTargetTimer = 0;
        GameState.focusTimer = 0;
        GameState.state = -1;
        GameState.actionState = -1;
        GameState.lastAction = -1;
        GameState.inputFlags = 0;
        GameState.bannerTimer = 0;
        GameCanvas.countdown = 0;
        Car.resetControlState();
        // In mode 64 the opponent's side starts and the timed run restarts. elapsedTicks goes to 0
        // and baseTick to -1, so drawStatusBar does not update elapsedTicks until the leave hook
        // of state 1 sets baseTick.
        if (GameCanvas.screenMode == 64) {
            GameState.activeSlot = GameCanvas.opponentIndex;
            GameState.elapsedTicks = 0;
            GameState.baseTick = -1;
        }
        else {
            GameState.activeSlot = GameCanvas.playerIndex;
        }
        setActiveSide(GameState.activeSlot, false);
        resetOffside();
        GameCanvas.lastGoalTime = 0;
    }
    
    public static final void resetPhysics() {
        // Puts the camera at the pitch centre with no velocity and no follow target, and restores
        // the default follow speeds. The world origin goes to screen pixel (88, 104).
        GameState.viewX = 0;
        GameState.viewY = 0;
        GameState.viewVelX = 0;
        GameState.viewVelY = 0;
        GameState.scrollX = 88;
        GameState.scrollY = 104;
        GameState.followedUnit = null;
        GameState.viewTarget = null;
        GameState.animating = false;
        GameState.holderAnchorX = 0;
        GameState.holderAnchorY = 0;
        GameState.followSpeed = 232;
        GameState.viewTargetSpeed = 186;
        GameState.lastFacing = 0;
    }
    
    public static final void advanceScreen() {
        // Screen modes with any bit of 0x1F0B start from state 0, the intro camera run. Mode 8
        // with a nonzero difficulty instead goes straight to the kickoff (state 1), unmirrored.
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
        // Modes with bit 4 or 16 restore the opponent units, mirror at random and kick off. Mode 4
        // also shows the hint selected by hintIndex, and the other mode starts the level sequence
        // at level 0.
        if ((GameCanvas.screenMode & 0x14) != 0x0) {
            restoreUnits(false, false);
            applyMirror(FixedMath.random(2) == 0);
            if (GameCanvas.screenMode == 4) {
                final int n = GameCanvas.cursorState[10];
                // The rows of hintTextIds differ in length (15 and 17 entries), so hintIndex
                // must fit the row chosen by cursorState[10].
                GameState.hintText = GameCanvas.strings[GameState.hintTextIds[n][GameState.hintIndex]];
                GameState.state = 1;
            }
            else {
                // resumeGame writes this value back. In the meantime, entering state 1 in mode 16
                // sets it to 0.
                GameState.animPhase = GameState.allUnits[11 * GameCanvas.opponentIndex].skills[5];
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
            // Shot practice (mode 32) enables every unit and takes setPieceTaker from
            // allUnits[takerIndex]. State 11 then sets up the shot given by
            // SHOT_SETUPS[shotIndex].
            for (int n = GameState.allUnits.length; n-- > 0; GameState.allUnits[n].enabled = true) {}
            GameState.setPieceTaker = GameState.allUnits[GameState.takerIndex];
            GameState.state = 11;
        }
        else {
            // Any other mode goes straight to the penalty shootout. The three images used by its
            // score panel are loaded, every unit is enabled, the period becomes 4 and state 15
            // sets up the first kick.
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
        // Drops every reference held here so the objects can be garbage collected. sideParams
        // and sideThresholds keep their outer arrays with both slots cleared, so initTables can fill
        // them again.
        GameState.state = -1;
        updateState();
        RaceCourse.unloadBall();
        Car.releaseResources();
        TileMapRenderer.releaseResources(true);
        GameState.scorers = null;
        GameState.goalEntries = null;
        GameState.statusText = null;
        GameState.replayFrames = null;
        GameState.hudLayout = null;
        GameState.followedUnit = null;
        GameState.viewTarget = null;
        GameState.allUnits = null;
        GameState.labels = null;
        GameState.lastKicker = null;
        GameState.lastToucher = null;
        GameState.activeUnit = null;
        GameState.throwInReceiver = null;
        GameState.boardBytes = null;
        GameState.setPieceTaker = null;
        GameState.frameImages = null;
        GameState.frameBytes = null;
        GameState.digitImages = null;
        GameState.digitBytes = null;
        GameState.iconImages = null;
        GameState.iconBytes = null;
        GameState.drawItems = null;
        GameState.iconA = null;
        GameState.iconB = null;
        GameState.energyBarFrame = null;
        GameState.energyBarFill = null;
        GameState.cornerFlagImage = null;
        GameState.goalImage = null;
        GameState.banner = null;
        GameState.numberImages = null;
        GameState.loadedBytes = null;
        GameState.buttonImage = null;
        GameState.buttonFocusImage = null;
        GameState.buttonPressImage = null;
        GameState.goalSprite = null;
        GameState.offsideUnit = null;
        GameState.offender = null;
        GameState.sideParams[0] = null;
        GameState.sideParams[1] = null;
        GameState.activeRow = null;
        GameState.sideThresholds[0] = null;
        GameState.sideThresholds[1] = null;
        GameState.intercepts = null;
        GameState.interceptors = null;
        GameState.rankedUnits = null;
        GameState.zoneValues = null;
        GameState.occupancy = null;
        GameState.lanes = null;
        GameState.passTargets = null;
        GameState.supportUnits = null;
        GameState.supportCells = null;
        GameState.crossTargets = null;
        GameState.passerUnit = null;
        GameCanvas.slotValues = null;
        GameState.running = false;
    }
    
    public static final void releaseImages() {
        // Unlike releaseResources, this frees only images and keeps the match state, so play can
        // continue once they are loaded again.
        TileMapRenderer.releaseResources(false);
        GameState.energyBarFrame = null;
        GameState.energyBarFill = null;
        GameState.cornerFlagImage = null;
        GameState.banner = null;
        // The button images are dropped only when aimY is 359; otherwise they stay loaded.
        if (GameCanvas.breakText == 359) {
            GameState.buttonImage = null;
            GameState.buttonFocusImage = null;
            GameState.buttonPressImage = null;
        }
    }
    
    public static final void onBallTouch(final Car toucher) {
        GameState.lastToucher = toucher;
        // Hits count only in mode 16, on levels 3 to 5, and only for units on the player's side.
        // toucher is recorded in every case.
        if (16 == GameCanvas.screenMode && (3 == GameState.levelIndex || 5 == GameState.levelIndex || 4 == GameState.levelIndex) && toucher.side == GameCanvas.playerIndex) {
            // stepPhase runs in cycles of three. onCounterTick moves it from a multiple of 3, a
            // first touch moves it on from 1 mod 3 silently, and a second touch moves it from 2
            // mod 3 and plays clip 0. When it reaches 9, after three full cycles, the stage end
            // check runs.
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
        // inputState -1 means no mode was stored to return to, so the canvas is reset and moved to
        // its state 5. Otherwise the stored screen mode is restored and the match restarts at
        // level 12 with every unit's stamina at 65536.
        if (GameCanvas.inputState == -1) {
            GameCanvas.resetGame(true);
            GameCanvas.setNextState(5);
        }
        else {
            GameCanvas.screenMode = GameCanvas.inputState;
            // inputState is cleared before resetGame(0) below. Because of that, the mode 16 /
            // inputState 8 exception there never applies, and scorers, goalEntries and scores are
            // recreated unless the restored mode is 8.
            GameCanvas.inputState = -1;
            GameCanvas.countdown = 0;
            GameState.resetCountdown = 0;
            GameState.stepPhase = 0;
            GameState.levelIndex = 12;
            GameState.levelMax = 12;
            GameState.levelBase = 12;
            resetGame(0);
            restoreUnits(true, false);
            int n;
            for (n = GameState.allUnits.length; n-- > 0; GameState.allUnits[n].stamina = 65536) {}
            // Writes back the skills[5] value advanceScreen saved in animPhase, undoing the 0 that
            // entering state 1 set in mode 16.
            GameState.allUnits[11 * GameCanvas.opponentIndex].skills[5] = GameState.animPhase;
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
        // In extended mode the level shown is levelMax, with 9 skipped by moving to 10; otherwise
        // it is levelBase. The detail text is 403 plus the level, with four fixed overrides in
        // extended mode. The message is 419 plus the level, so level 3 gives detail 406 and
        // message 422.
        if (GameState.extended) {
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
        GameCanvas.messageDetail = 403 + GameState.levelIndex;
        if (GameState.extended) {
            if (5 == GameState.levelIndex) {
                GameCanvas.messageDetail = 415;
            }
            else if (4 == GameState.levelIndex) {
                GameCanvas.messageDetail = 416;
            }
            else if (6 == GameState.levelIndex) {
                GameCanvas.messageDetail = 417;
            }
            else if (10 == GameState.levelIndex) {
                GameCanvas.messageDetail = 418;
            }
        }
        GameCanvas.setMessageType(419 + GameState.levelIndex, 4);
    }
    
    public static final void onLevelAdvance(final int level) {
        // Each call for the current level in mode 16 advances stepPhase and plays clip 0. From
        // stepPhase 3 on, every further call runs checkStageEnd.
        if (16 == GameCanvas.screenMode && level == GameState.levelIndex) {
            ++GameState.stepPhase;
            MusicMidlet.playClip(0, false);
            if (3 <= GameState.stepPhase) {
                checkStageEnd();
            }
        }
    }
    
    public static final void onCounterTick(final int level) {
        // Moves stepPhase only from a multiple of 3, which opens the next cycle that onBallTouch
        // continues.
        if (16 == GameCanvas.screenMode && level == GameState.levelIndex && 0 == GameState.stepPhase % 3) {
            ++GameState.stepPhase;
        }
    }
    
    public static final void nextLevel() {
        // levelMax and levelBase follow levelIndex so updateLevelLabel shows the new level in
        // either mode. Level 12 ends the sequence: the fade starts, and drawFade saves and resumes
        // the game at its black midpoint.
        GameState.levelMax = ++GameState.levelIndex;
        GameState.levelBase = GameState.levelIndex;
        if (12 == GameState.levelIndex) {
            setPauseTimer();
        }
        else {
            updateLevelLabel();
        }
    }
    
    public static final void setPauseTimer() {
        // 8 is the full length of the fade drawn by drawFade. Its fully black frames are at 5 and
        // 4, and several steps act when the timer reaches 4.
        GameState.fadeTimer = 8;
    }
    
    public static final void setPhaseEnd() {
        GameState.state = 3;
    }
    
    public static final void checkStageEnd() {
        // Nothing happens while GameCanvas.countdown runs. Levels 1 and 2 end through a 22-tick
        // delay counted down in updateFrame, which then calls showResultScreen; a delay already
        // running is not restarted. Any other level shows the result at once.
        if (0 == GameCanvas.countdown) {
            if (1 == GameState.levelIndex || 2 == GameState.levelIndex) {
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
        // Shows message 402, then requests state 3, whose enter hook stops the clock.
        GameCanvas.setMessageType(402, 0);
        setPhaseEnd();
    }
    
    // Frame logic of state 8, the keeper holding the ball: the open-play checks of state 2 run,
    // and play goes back to state 2 once the keeper has released the ball.
    private static final void updateKeeperHold() {
        checkStoppages();
        if (8 == GameState.state && RaceCourse.holder == null) {
            GameState.state = 2;
        }
    }
    
    static {
        zoneBaseValues = new short[] {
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
        neighborOffsets = new int[] { -1, -1, 0, -1, 1, -1, -1, 0, 1, 0, -1, 1, 0, 1, 1, 1 };
        cursorOffsets = new int[] { 4, -2, 4, -3, 4, -4, 4, -5, 3, -2, 3, -3, 3, -4 };
        backOffsets = new int[] { -2, -2, -2, -3, -2, -4, -1, -2, -1, -3, -1, -4, -1, -5 };
        bounceOffsets = new int[] { 2, 1, 0, 1, -2, 1 };
        matchStats = new int[] { 0, 0, 4, 0, 0, 346, 0, 0, 347, 0, 0, 87, 0, 0, 139, 0, 0, 308 };
        scores = new int[6];
        distanceThresholds = new int[][] {
            new int[] { 64, 96, 128 },
            new int[] { 0, 32, 64 },
            new int[] { -2 * 16, 0, 2 * 16 },
            new int[] { -2 * 16, -16, 0 }
        };
        // Four rows of 18 values, selected by difficultyRow 0 to 3. initTables always gives row 1 to
        // the player's side.
        difficultyParams = new int[][] {
            new int[] { 5120, 1536, 2304, 2560, 154, -5120, 136, 2048, 11, 4, 6, 55, -1, 81, 109, 1024, 200, 190 },
            new int[] { 5120, 1280, 2048, 2304, 163, -3840, 154, 1792, 8, 2, 4, 33, 20, 81, 109, 1280, 220, 230 },
            new int[] { 6400, 1024, 1792, 2048, 181, -2560, 172, 1536, 5, 1, 2, 16, 10, 95, 136, 1536, 240, 256 },
            new int[] { 6400, 768, 1536, 1792, 181, -1280, 181, 1280, 2, 0, 0, 8, 10, 95, 136, 1536, 240, 256 }
        };
        // Rows 2 and 3 share the same cap, so only rows 0 and 1 give a different play speed.
        speedTable = new int[][] { { 227 }, { 200 }, { 181 }, { 181 } };
        GameState.savedTarget = new int[2];
        GameState.hintTextIds = new int[][] {
            { 392, 393, 377, 378, 380, 381, 383, 384, 387, 388, 394, 395, 396, 398, 399 },
            { 392, 393, 377, 379, 380, 382, 383, 385, 386, 387, 389, 390, 394, 395, 397, 398, 400 }
        };
        // FixedMath angles here use 256 steps per turn: headings 0 and 128 face opposite ways in
        // placePenalty, and computeShotScore folds angles above 128. So 12 steps is about 17
        // degrees.
        headingTolerance = FixedMath.cos(12);
        markerColors = new int[] { 10027008, 16729088, 16750848, 16777028 };
        cursorColors = new int[] { 2245734, 22015, 0, 0 };
        // Read once when the class is first loaded, so GameCanvas.palette must already be set by
        // then.
        paletteSize = GameCanvas.palette.length;
        GameState.matchLengths = new int[] { 3, 5, 10 };
        offsideLines = new int[4];
        offsideColumns = new int[2];
        KICKOFF_OPTIONS = new byte[] { 0, 2, 1, 2, 3, 0 };
        // State 0 moves the camera through entries 4 to 11 of the chosen route, one (x, y) pair
        // per intro step.
        INTRO_WAYPOINTS = new int[][] {
            { 3291 * 2, 7892 * 2, 5189 * 2, 7892 * 2, 7750 * 2, 4370 * 2, 1024 * 2, 4370 * 2, -1024 * 2, 4370 * 2, 0, 4370 * 2 },
            { -3291 * 2, 7892 * 2, 3291 * 2, 7892 * 2, 0, 4370 * 2, -1024 * 2, 4370 * 2, 1024 * 2, 4370 * 2, 0, 4370 * 2 }
        };
        // Column 2 set to 0 removes the wall in setupFreeKick, and column 3 set to 0 leaves
        // allUnits[11] finished.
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
        // Columns are kind, world x, y, z, Graphics anchor bits, screen offset x and y, width and
        // height. Kind 2 rows are drawn with cornerFlagImage and kinds 0 and 1 with goalSprite.
        // Widths and heights stay 0 until initFrameTables fills rows 0 to 3 and initAssets fills
        // rows 4 to 9.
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
        // Starting both fields at -1 means the first requested state counts as a change, so its
        // enter hook runs.
        GameState.lastAction = -1;
        GameState.actionState = -1;
        GameState.state = -1;
    }

    public static final void updateFrame() {
        Car car;
        // Neither a replay nor the pause menu advances the match; drawFrame still draws it.
        if (replaying) {
            return;
        }
        if (paused) {
            return;
        }
        // While the clock runs, elapsed advances one tick and matchStats counts the tick for the
        // side of the last toucher.
        if (clockRunning) {
            elapsed++;
            if (lastToucher != null) {
                matchStats[0 + lastToucher.side]++;
            }
        }
        // Physics moves first, so every step below reads this tick's ball and unit positions.
        RaceCourse.updatePhysics();
        // Lanes are rebuilt only for these action states. The reference point sits 6826 ahead of
        // posX toward the last toucher's side, then is clamped through signedMin and signedMax.
        if (lastToucher != null && actionState != 0 && actionState != 1 && actionState != 10 && actionState != 6 && actionState != 9) {
            int ownSide = lastToucher.side;
            int oppSide = 1 - ownSide;
            int[] ownLanes = lanes[ownSide];
            int[] oppLanes = lanes[oppSide];
            int x;
            // Example for side 0 with posX 5000: 11826 is cut to 9344 by signedMin and kept by
            // signedMax, giving lanes 9344, 4224 and -896. Side 1 uses the mirrored range, so its
            // base stays between -9344 and -3520.
            if (ownSide == 0) {
                x = RaceCourse.posX + 6826;
            } else {
                x = RaceCourse.posX - 6826;
            }
            int base = signedMax(ownSide, signedMin(ownSide, x, 9344), 3520);
            ownLanes[2] = base;
            if (ownSide == 0) {
                ownLanes[1] = base - 5120;
                ownLanes[0] = base - 10240;
            } else {
                ownLanes[1] = base + 5120;
                ownLanes[0] = base + 10240;
            }
            // The other side's lanes are 3840 apart, starting from a point limited by its own base
            // and sideParams[oppSide][5].
            int oppBase = signedMax(oppSide, signedMin(oppSide, ownLanes[2], sideParams[oppSide][5]), -9344);
            oppLanes[0] = oppBase;
            if (oppSide == 0) {
                oppLanes[1] = oppBase + 3840;
                oppLanes[2] = oppBase + 7680;
            } else {
                oppLanes[1] = oppBase - 3840;
                oppLanes[2] = oppBase - 7680;
            }
            int span;
            // The half-width shrinks as posX and posY move from zero and as formationBounds[ownSide][3]
            // grows, but never drops below 5802.
            if ((span = -(Car.formationBounds[ownSide][3] << 8) - FixedMath.abs(RaceCourse.posY >> 1) - FixedMath.abs(RaceCourse.posX >> 3)) < 5802) {
                span = 5802;
            }
            int hi;
            int lo;
            // The band of width twice span is shifted, not shrunk, at the ±6656 edges. Example:
            // posY 3000 and span 5802 reach 8802, so hi is 6656 and lo is 6656 - 11604 = -4948.
            if (RaceCourse.posY + span >= 6656) {
                hi = 6656;
                lo = 6656 - (span << 1);
            } else if (RaceCourse.posY - span <= -6656) {
                lo = -6656;
                hi = -6656 + (span << 1);
            } else {
                lo = RaceCourse.posY - span;
                hi = RaceCourse.posY + span;
            }
            // placeFormation takes the lower x bound first, so the lane order passed depends on
            // which way the side faces.
            if (ownSide == 0) {
                Car.placeFormation(ownSide, ownLanes[0], ownLanes[2], lo, hi);
                Car.placeFormation(oppSide, oppLanes[2], oppLanes[0], lo, hi);
            } else {
                Car.placeFormation(ownSide, ownLanes[2], ownLanes[0], lo, hi);
                Car.placeFormation(oppSide, oppLanes[0], oppLanes[2], lo, hi);
            }
        }
        // Each unit's cell is tracked so zoneValues and occupancy change only when a unit moves.
        // Finished units get cell -1 and so give up their cell.
        int idx = allUnits.length;
        while (idx-- > 0) {
            int cell;
            if ((car = allUnits[idx]).finished) {
                cell = -1;
            } else {
                cell = cellAt(car.posX, car.posY);
            }
            if (cell != car.pitchCell) {
                int step;
                // Units with flag bit 1 weigh 16 in zoneValues, others 3. Side 0 pushes the value up
                // and side 1 pushes it down, and the old cell gets the reverse.
                if ((car.flags & 1) != 0) {
                    step = 16;
                } else {
                    step = 3;
                }
                if (car.side == 0) {
                    addZoneValue(car.pitchCell, (short)(-step));
                    addZoneValue(cell, (short)step);
                } else {
                    addZoneValue(car.pitchCell, (short)step);
                    addZoneValue(cell, (short)(-step));
                }
                // occupancy moves one count from the old cell to the new one, so it always counts
                // the unfinished units in each cell.
                if (car.pitchCell != -1) {
                    occupancy[car.pitchCell]--;
                }
                if (cell != -1) {
                    occupancy[cell]++;
                }
                car.pitchCell = cell;
            }
        }
        int ballCell;
        // The ball moves the zone value by 32 through applyZoneValue whenever it changes cell.
        if ((ballCell = cellAt(RaceCourse.posX, RaceCourse.posY)) != RaceCourse.cell) {
            applyZoneValue(RaceCourse.cell, (short)-32);
            applyZoneValue(ballCell, (short)32);
            RaceCourse.cell = ballCell;
        }
        // Order the units of each side by the zone value of their cell
        int mask = 0;
        short[] bestValue = new short[2];
        int[] bestIdx = new int[2];
        // Each pass takes one unused unit per side: the highest value for side 0, the lowest for
        // side 1. On ties side 0 keeps the first one found and side 1 the last. mask is a 32-bit
        // set indexed by unit. If a side has no unit left, -1 is stored in rankedUnits.
        for (int slot = 0; slot < 11; slot++) {
            bestIdx[0] = -1;
            bestIdx[1] = -1;
            int unitIdx = allUnits.length;
            while (unitIdx-- > 0) {
                if ((mask & 1 << unitIdx) == 0) {
                    Car unit = allUnits[unitIdx];
                    int uSide = unit.side;
                    int cellIdx;
                    short value;
                    if ((cellIdx = unit.pitchCell) != -1) {
                        value = zoneValues[cellIdx];
                    } else if (uSide == 0) {
                        value = -32767;
                    } else {
                        value = 32767;
                    }
                    if (bestIdx[uSide] != -1 && ((value > bestValue[uSide] ? 1 : 0) ^ (uSide == 1 ? 1 : 0)) == 0) {
                    } else {
                        bestValue[uSide] = value;
                        bestIdx[uSide] = unitIdx;
                    }
                }
            }
            // Slot 0 of each row holds that side's unit in the most favourable cell; later slots
            // follow in order.
            rankedUnits[0][slot] = (byte)bestIdx[0];
            rankedUnits[1][slot] = (byte)bestIdx[1];
            // When a side had no unit left, 1 << -1 sets bit 31, which no unit index uses, so the
            // mask for units 0 to 21 is unaffected.
            mask = mask | 1 << bestIdx[0] | 1 << bestIdx[1];
        }
        interceptors[0] = null;
        interceptors[1] = null;
        // Only in states 2 and 6 is the ball's path forecast. In every other state the ball
        // selection goes to side without a search.
        if (actionState == 2 || actionState == 6) {
            int[] score0 = intercepts[0];
            int[] score1 = intercepts[1];
            // 8388607 (2^23 - 1) means no pick yet. [3] is the tick and [4] the distance of each
            // side's best interception.
            score0[3] = 8388607;
            score1[3] = 8388607;
            score0[4] = 8388607;
            score1[4] = 8388607;
            int tick = 0;
            // Reach grows each tick: by 136 for plain units and by sideParams[0][13] for
            // flagged ones. Higher tz lowers the reach, and points above 552 (plain) or 713
            // (flagged) are ignored.
            int plainReach = 240;
            int flaggedReach = 240;
            int flaggedStep = sideParams[0][13];
            // Finished units are excluded from the search from the start.
            int skipMask = 0;
            int unitIdx = allUnits.length;
            while (unitIdx-- > 0) {
                if (allUnits[unitIdx].finished) {
                    skipMask |= 1 << unitIdx;
                }
            }
            // Step along the sampled path until each side has a nearest unit
            while (interceptors[0] == null || interceptors[1] == null) {
                tick++;
                // A nonzero result from samplePath ends the search. Otherwise predictedX, Y and Z
                // hold the ball's position tick steps ahead.
                if (RaceCourse.samplePath(tick) != 0) {
                    break;
                }
                plainReach += 136;
                flaggedReach += flaggedStep;
                int tx = RaceCourse.predictedX;
                int ty = RaceCourse.predictedY;
                int tz = RaceCourse.predictedZ;
                int candIdx = allUnits.length;
                while (candIdx-- > 0) {
                    if ((skipMask & 1 << candIdx) != 0) {
                        continue;
                    }
                    Car unit;
                    int lim;
                    if (((unit = allUnits[candIdx]).flags & 1) == 0) {
                        // A plain unit reaches points up to height 481 with its full reach, and up
                        // to 552 with 408 less. A flagged unit reaches up to 713, with six reach
                        // steps less above 481.
                        if (tz <= 481) {
                            lim = plainReach;
                        } else if (tz <= 552) {
                            lim = plainReach - 408;
                        } else {
                            continue;
                        }
                    } else if (tz <= 481) {
                        lim = flaggedReach;
                    } else if (tz <= 713) {
                        lim = flaggedReach - 6 * sideParams[0][13];
                    } else {
                        continue;
                    }
                    int unitSide = unit.side;
                    int[] best = intercepts[unitSide];
                    int dist;
                    // Out of reach: only on tick 40, the last one, does the closest such unit
                    // still become the side's pick. This is the fallback when no unit could reach
                    // the path in time.
                    if ((dist = FixedMath.distance(unit.posX - tx, unit.posY - ty)) > lim) {
                        if (tick >= 40 && dist < best[4]) {
                            interceptors[unitSide] = unit;
                            best[3] = tick;
                            best[4] = dist;
                            best[0] = tx;
                            best[1] = ty;
                            best[2] = tz;
                        }
                        continue;
                    }
                    // A side's current pick that gets no closer is dropped from later ticks, so
                    // its earliest reach stays recorded.
                    if (dist >= best[4]) {
                        if (interceptors[unitSide] == unit) {
                            skipMask |= 1 << candIdx;
                        }
                        continue;
                    }
                    interceptors[unitSide] = unit;
                    best[3] = tick;
                    best[4] = dist;
                    best[0] = tx;
                    best[1] = ty;
                    best[2] = tz;
                    // Once both sides have a pick, the rest of this tick's candidates are skipped.
                    if (interceptors[1 - unitSide] != null) {
                        break;
                    }
                }
                if (tick >= 40) {
                    break;
                }
            }
            int pick;
            int[] mine;
            int[] other;
            if (lastToucher != null) {
                pick = lastToucher.side;
                mine = intercepts[pick];
                other = intercepts[1 - lastToucher.side];
            } else {
                pick = side;
                mine = intercepts[pick];
                other = intercepts[otherSide];
            }
            // The side that reached the path first gets the selection. Ties, including neither
            // side finding a unit, go to the last toucher's side, or to `side` when there is no
            // last toucher.
            if (mine[3] <= other[3]) {
                mine[5] = 1;
                other[5] = 0;
                setActiveSide(pick, false);
            } else {
                mine[5] = 0;
                other[5] = 1;
                setActiveSide(1 - pick, false);
            }
        } else {
            intercepts[side][5] = 1;
            intercepts[otherSide][5] = 0;
        }
        // Pass targets exist only while the last toucher's side holds the selection. Valid targets
        // are searched again at most every 11 ticks.
        if (lastToucher != null && intercepts[lastToucher.side][5] != 0) {
            // For the player's side, the target is kept while the countdown runs, it is not the
            // active unit, and the active unit's aimAt toward it gives 0 or 3. For the computer
            // side it is kept while it is not the toucher. Otherwise a new target is searched and
            // the countdown restarts at 11.
            if (activeUnit != null && lastToucher.side == GameCanvas.playerIndex) {
                int result;
                if (passTargetTimer != 0 && passTargets[lastToucher.side] != null && passTargets[lastToucher.side] != activeUnit && ((result = activeUnit.aimAt(passTargets[lastToucher.side].aheadX, passTargets[lastToucher.side].aheadY, 0, 0, 581, true)) == 0 || result == 3)) {
                    passTargetTimer--;
                } else {
                    passTargets[lastToucher.side] = activeUnit.findPassTarget(0, 581, false, true);
                    passTargetTimer = 11;
                }
            } else if (passTargetTimer != 0 && passTargets[lastToucher.side] != null && passTargets[lastToucher.side] != lastToucher) {
                passTargetTimer--;
            } else {
                passTargets[lastToucher.side] = lastToucher.findPassTarget(1100, 581, true, false);
                passTargetTimer = 11;
            }
        } else {
            passTargets[0] = null;
            passTargets[1] = null;
            passTargetTimer = 0;
        }
        updateCrossTarget(0);
        updateCrossTarget(1);
        int prevSide;
        if (passerUnit != null) {
            prevSide = passerUnit.side;
        } else {
            prevSide = -1;
        }
        // passerUnit is the interceptor of the side holding the selection, or the last toucher
        // when neither side holds it.
        if (intercepts[0][5] == 1) {
            passerUnit = interceptors[0];
        } else if (intercepts[1][5] == 1) {
            passerUnit = interceptors[1];
        } else {
            passerUnit = lastToucher;
        }
        // Support runs are planned only for an unflagged passer, and never during kickoff (state
        // 1).
        if (passerUnit != null && actionState != 1 && (passerUnit.flags & 1) == 0) {
            // A change of passer side drops both stored support cells, which otherwise carry over
            // from tick to tick.
            if (passerUnit != null && prevSide != passerUnit.side) {
                supportCells[0] = -1;
                supportCells[1] = -1;
            }
            // Mask 579 includes bit 512, so lastToucher is excluded along with units flagged 1, 2
            // or 64. Without two supporters nothing is planned this tick.
            if ((supportUnits = findNearestUnits(passerUnit.side, 2, 579, true, true))[1] == null || supportUnits[0] == null) {
                
            } else {
                // After this swap, supportUnits[0] has the larger or equal Car.formationBytes entry for
                // this pairing.
                if (Car.formationBytes[(passerUnit.slot + supportUnits[0].lineupIndex << 1) + 1] < Car.formationBytes[(passerUnit.slot + supportUnits[1].lineupIndex << 1) + 1]) {
                    car = supportUnits[0];
                    supportUnits[0] = supportUnits[1];
                    supportUnits[1] = car;
                }
                int forced;
                // A passer deep in the attacking half (beyond ±3072) and wide (|y| above 5161)
                // forces the box search below: 0 for the positive-y wing, 1 for the negative.
                if (passerUnit.posY > 5161 && (passerUnit.side == 0 && passerUnit.posX > 3072 || passerUnit.side == 1 && passerUnit.posX < -3072)) {
                    forced = 0;
                } else if (passerUnit.posY < -5161 && (passerUnit.side == 0 && passerUnit.posX > 3072 || passerUnit.side == 1 && passerUnit.posX < -3072)) {
                    forced = 1;
                } else {
                    forced = -1;
                }
                // Slots run 1 then 0. A supporter that is already the side's pass target keeps its
                // current cell.
                for (int ti = 2; ti-- > 0; ) {
                    if (supportUnits[ti] != passTargets[passerUnit.side]) {
                        if (forced == -1) {
                            // Try the offset table around the current cell (row = index >> 5, column = index & 0x1F)
                            int slotIdx = ti;
                            int passerSide = passerUnit.side;
                            int passerCell;
                            int curCol = (passerCell = passerUnit.pitchCell) & 0x1F;
                            int curRow = passerCell >> 5;
                            int colStep;
                            if (passerSide == 0) {
                                colStep = 1;
                            } else {
                                colStep = -1;
                            }
                            int rowStep;
                            if (slotIdx == 0) {
                                rowStep = 1;
                            } else {
                                rowStep = -1;
                            }
                            // rating is the grid column of the side's offside limit. Candidate
                            // cells must lie on the passer's side of it.
                            int rating = offsideColumns[passerSide];
                            for (int pairIdx = cursorOffsets.length; pairIdx >= 2; ) {
                                int dRow;
                                int dCol;
                                int newPos;
                                if (curCol + 3 > rating && passerSide == 0 || curCol - 3 < rating && passerSide == 1 || (supportUnits[slotIdx].flags & 0x10) != 0) {
                                    dRow = rowStep * backOffsets[--pairIdx];
                                    dCol = colStep * backOffsets[--pairIdx];
                                    newPos = (passerCell & ~0x1F) + rating;
                                } else {
                                    dRow = rowStep * cursorOffsets[--pairIdx];
                                    dCol = colStep * cursorOffsets[--pairIdx];
                                    newPos = passerCell;
                                }
                                int cand;
                                // Only rows 1 to 14 are allowed (cells 32 to 479), with no wrap
                                // into the next row. The cell must be empty, unless it is the
                                // supporter's own cell, which that supporter then occupies.
                                if ((cand = newPos + dCol + (dRow << 5)) >= 32 && cand <= 509 - 30 && cand >> 5 == curRow + dRow && ((occupancy[cand] == 0 ? 1 : 0) ^ (cand == supportUnits[slotIdx].pitchCell ? 1 : 0)) != 0) {
                                    int candCol = cand & 0x1F;
                                    setCellCenter(cand);
                                    // The candidate column must differ from the limit column and
                                    // lie before it for side 0, or after it for side 1. The passer
                                    // must also aim there with aimAt returning 0 and a clear path
                                    // of 1024.
                                    if (candCol != rating && ((candCol < rating ? 1 : 0) ^ (passerSide != 0 ? 1 : 0)) != 0 && passerUnit.aimAt(cellCenterX, cellCenterY, 0, 0, 581, false) == 0 && passerUnit.isClearPath(1024)) {
                                        supportCells[slotIdx] = cand;
                                        break;
                                    }
                                }
                            }
                        } else {
                            int slotIdx = ti;
                            int baseCol;
                            if (passerUnit.side == 0) {
                                // The box search scans a 4 by 3 block of cells. 185 is row 5,
                                // column 25 (side 0), 163 is row 5, column 3 (side 1), and slot 1
                                // starts three rows lower (+96). Side 0 slot 0 thus scans cells
                                // 185 to 188, 217 to 220 and 249 to 252.
                                baseCol = 185;
                            } else {
                                baseCol = 163;
                            }
                            if (slotIdx != 0) {
                                baseCol += 96;
                            }
                            for (int row = 0; 3 != row; row++) {
                                // The break ends only the current row, so a later row can still
                                // replace the pick with a cell of better value.
                                for (int col = 0; 4 != col; col++) {
                                    int candidate = baseCol + col + (row << 5);
                                    int current = supportCells[slotIdx];
                                    if (occupancy[candidate] == 0) {
                                        // An empty cell replaces the pick when none is set, or
                                        // when its zone value is strictly better for the passer's
                                        // side: higher for side 0, lower for side 1.
                                        if (current == -1 || zoneValues[candidate] != zoneValues[current] && ((zoneValues[candidate] > zoneValues[current] ? 1 : 0) ^ (passerUnit.side != 0 ? 1 : 0)) != 0) {
                                            supportCells[slotIdx] = candidate;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A support unit with no cell is dropped. supportCells otherwise carries over
                    // to the next frame.
                    if (supportCells[ti] == -1) {
                        supportUnits[ti] = null;
                    }
                }
            }
        } else {
            supportUnits[0] = null;
            supportUnits[1] = null;
            supportCells[0] = -1;
            supportCells[1] = -1;
        }
        // Marking, steering and the state machine run after all selections above, so they see this
        // tick's interceptors and targets.
        assignMarkers(false);
        RaceCourse.updateSteering();
        updateState();
        // In mode 64 a run longer than 3300 ticks ends with the time-up bit 8192 and the stoppage
        // state, unless a card is being shown (state 4).
        if (GameCanvas.screenMode == 64 && elapsedTicks > 3300 && actionState != 4) {
            inputFlags = 8192;
            state = 3;
        } else if (0 != resetCountdown) {
            resetCountdown--;
            if (0 == resetCountdown) {
                showResultScreen();
            }
        }
        // Players are pushed apart before any unit steps, so every step sees their new positions.
        Car.separatePlayers();
        int unitIdx = allUnits.length;
        while (unitIdx-- > 0) {
           (car = allUnits[unitIdx]).step();
        }
    }

    public static final void initLayoutBuffers() {
        // Room for 28 drawn items per frame, the rows drawFrame sorts and records. fadeTimer 0
        // means no fade is running.
        drawItems = new int[28][6];
        fadeTimer = 0;
    }


    public static final void loadIcons() {
        // Both team icons are cut from the shared strip using values from teamData. The strip is
        // then dropped, so this can run only once per strip load.
        iconA = GameCanvas.createBorderedImage(GameCanvas.smallTeamIconStrip, GameCanvas.teamData[0][1], 10, 7, 5);
        iconB = GameCanvas.createBorderedImage(GameCanvas.smallTeamIconStrip, GameCanvas.teamData[1][1], 10, 7, 5);
        GameCanvas.smallTeamIconStrip = null;
    }


    public static final void loadImages(boolean skipPrimary) {
        // Each load is an offset and length within "/t". All reads must happen before
        // releaseData.
        GameCanvas.openResource("/t");
        energyBarFrame = GameCanvas.loadSprite(0 , 89);
        energyBarFill = GameCanvas.loadSprite(89, 89);
        cornerFlagImage = GameCanvas.loadSprite(178, 137);
        banner = GameCanvas.loadSprite(315, 678);
        // Without skipPrimary the number images and 8 bytes are read. With it, and breakText 359,
        // the three shootout panel images are read instead, and a TileMapRenderer is built after
        // the resource data is released.
        if (!skipPrimary) {
            numberImages = loadImages(2063, 481);
            loadedBytes = GameCanvas.readBytes(2544, 8);
        } else if (GameCanvas.breakText == 359) {
            buttonImage = GameCanvas.loadSprite(2552, 101);
            buttonFocusImage = GameCanvas.loadSprite(2653, 123);
            buttonPressImage = GameCanvas.loadSprite(2776, 111);
        }
        GameCanvas.releaseData();
        if (skipPrimary) {
            new TileMapRenderer();
        }
    }


    public static final void initHudLayout() {
        (hudLayout = new int[46])[0] = 14;
        hudLayout[1] = 10;
        // The clock sits left of x 58: minutes end at first, the colon starts there, and seconds
        // start after the colon's width. With a 2-pixel colon and a 10-pixel "00", first is 41.
        int first = 58 - GameCanvas.getCharWidth(':') - GameCanvas.measureText("00") - 5;
        hudLayout[2] = first;
        hudLayout[3] = 10;
        hudLayout[4] = first;
        hudLayout[5] = 10;
        hudLayout[6] = first + GameCanvas.getCharWidth(':');
        hudLayout[7] = 10;
        // 58 + w >> 1 parses as (58 + w) >> 1. A 4-pixel dash gives 145, with the left score
        // ending at 144 and the right score starting at 150.
        int second = 176 - (58 + GameCanvas.getCharWidth('-') >> 1);
        hudLayout[8] = second;
        hudLayout[9] = 10;
        hudLayout[10] = second - 1;
        hudLayout[11] = 10;
        hudLayout[12] = second + GameCanvas.getCharWidth('-') + 1;
        hudLayout[13] = 10;
        hudLayout[14] = 123;
        hudLayout[15] = 10;
        hudLayout[16] = 171;
        hudLayout[17] = 10;
        hudLayout[18] = 5;
        hudLayout[19] = 182;
        hudLayout[20] = 47;
        hudLayout[21] = 5;
        hudLayout[22] = 191;
        // [21] to [26] lay out the 74 by 12 name box: text 2 pixels in, and a 6-pixel marker
        // starting 9 pixels before the box's right end. [26] centres lineHeight within the
        // 12-pixel height.
        hudLayout[23] = hudLayout[21] + 2;
        hudLayout[24] = 197;
        hudLayout[25] = hudLayout[21] + 74 - 9;
        hudLayout[26] = 191 + (12 -  GameCanvas.lineHeight >> 1);
        hudLayout[27] = 166;
        hudLayout[28] = 90;
        hudLayout[29] = 186;
        hudLayout[30] = 173;
        hudLayout[31] = 179;
        hudLayout[32] = 166;
        hudLayout[33] = 166;
        hudLayout[34] = 138;
        hudLayout[35] = 186;
        hudLayout[36] = 173;
        hudLayout[37] = 179;
        hudLayout[38] = 166;
        hudLayout[39] = 139;
        hudLayout[40] = 163;
        // With these scales toScreen maps x from -13440 to 13440 to about ±31 pixels and y from
        // -8704 to 8704 to about ±22. This matches the 60 by 42 outline drawn around hudLayout[39]
        // and [40]. Example: x 13440 gives (13568 * 151) >> 16 = 31.
        mapScaleX = 151;
        mapScaleY = 165;
        hudLayout[41] = 5;
        hudLayout[42] = 171;
        hudLayout[43] = 171;
        hudLayout[44] = 5;
        hudLayout[45] = 10;
    }

    public static final void initFrameTables() {
        // Rows 0 to 3 are the kind 2 corner objects. drawFrame's visibility test uses this 9 by 21
        // size for them.
        for (int row = 0; row < 4; row++) {
            shapeData[row][7] = 9;
            shapeData[row][8] = 21;
        }
    }

    public static final void setDefaultTimings() {
        Car.flatPassLimit = 6388;
        Car.lowPassLimit = 9021;
        Car.lowPassBase = 43681;
        Car.lowPassTrim = 125;
    }

    // Projects the point and records it in drawItems when the anchored rectangle is on screen
    private static final boolean tryAddRect(int id, int worldX, int worldY, int worldZ, int flags, int width, int height) {
        projectPoint(worldX, worldY, worldZ, mirrored);
        int screenX = projectedX;
        // flags are Graphics anchor bits. RIGHT (8) or HCENTER (1) move the box left by its width
        // or half of it, and BOTTOM (32) or VCENTER (2) move it up. The box must overlap x 0 to
        // 175 and y 20 to 187, the area between the two bars.
        if ((flags & 8) != 0) {
            screenX -= width;
        } else if ((flags & 1) != 0) {
            screenX -= width >> 1;
        }
        if (screenX < 176 && screenX + width >= 0) {
            int screenY = projectedY;
            if ((flags & 0x20) != 0) {
                screenY -= height;
            } else if ((flags & 2) != 0) {
                screenY -= height >> 1;
            }
            if (screenY < 178 + 10 + 0 && screenY + height >= 20) {
                int[] rect;
                (rect = drawItems[drawItemCount])[0] = id;
                rect[1] = worldX;
                rect[2] = worldY;
                rect[3] = worldZ;
                rect[4] = projectedX;
                rect[5] = projectedY;
                drawItemCount++;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    // Projects a point onto the screen; the result is left in projectedX / projectedY.
    public static final void projectPoint(int x, int y, int z, boolean topDown) {
        // With the flag set, x is negated, which mirrors the pitch left to right.
        if (topDown) x = -x;
        // Depth grows with y, so points further up the pitch get a smaller scale and sit higher on
        // screen. z lifts a point by 3672 / 65536 pixels per unit at any depth; y 0 and z 256 put
        // it 14 pixels above scrollY.
        int depth = (y * 209 >> 8) + 38101;
        int rise = y * 148 >> 8;
        // The divisor must stay nonzero. It reaches zero when y*209>>8 equals -38101. At y = 0,
        // scale = 107588608/38101 = 2823, so x = 1000 gives 2823000>>16 = 43 pixels right of scrollX.
        int scale = 107588608 / depth;
        projectedX = scrollX + (scale * x >> 16);
        projectedY = scrollY - (scale * rise + 3672 * z >> 16);
    }

    // Moves the view towards the target, limiting its speed and acceleration.
    private static final void stepCamera(int targetX, int targetY, int speedPerFrame, int maxLag, boolean clampVelocity, boolean clampRange) {
        int hScale;
        if (clampVelocity) {
            // This reads projectedY left by the last projectPoint call, so that call must run first.
            hScale = (projectedY * -38101) << 8;
            // Both drawFrame callers that pass clampVelocity set projectedY to 0 first, so this
            // adds nothing to targetY.
            int denom = projectedY * 209 + 62199664;
            targetY += hScale / (denom >> 8);
        }
        // Y is offset and clamped before x because the x offset below is computed from
        // the final targetY.
        if (clampRange) {
            if (targetY <= -7936) targetY = -7936;
            else if (targetY >= 6912) targetY = 6912;
        }
        if (clampVelocity) {
            // This undoes projectPoint's scale. 209 * targetY + 9753856 is 256 times the depth at
            // targetY, and 420268 is 256 times 107588608 / 65536, so a lead of projectedX pixels
            // becomes world units. Example: targetY 0 and projectedX 17 give 394.
            targetX += projectedX * (targetY * 209 + 9753856) / 420268;
        }
        if (clampRange) {
            if (targetX < -12928) targetX = -12928;
            else if (targetX > 12928) targetX = 12928;
        }
        // fadeTimer 4 falls in the fully black part of the fade, so the camera jumps to the target
        // while nothing is shown.
        if (4 == fadeTimer) {
            viewX = targetX;
            viewY = targetY;
            viewVelX = 0; viewVelY = 0;
            return;
        }
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        int vx = dx - viewVelX;
        int vy = dy - viewVelY;
        int dist;
        // This caps how far the velocity may change in one frame. For example, with viewVelX = 0,
        // dx = 1000 and maxLag = 200, scale = 51 and the new delta becomes 1000*51>>8 =
        // 199.
        if ((dist = FixedMath.distance(vx, vy)) > maxLag) {
            int scale = (maxLag << 8) / dist;
            int ax = vx * scale >> 8;
            int ay = vy * scale >> 8;
            dx = viewVelX + ax;
            dy = viewVelY + ay;
        }
        int spd;
        // The step itself is then capped at speedPerFrame, keeping its direction.
        if ((spd = FixedMath.distance(dx, dy)) > speedPerFrame) {
            viewVelX = dx * speedPerFrame / spd;
            viewVelY = dy * speedPerFrame / spd;
        } else {
            viewVelX = dx;
            viewVelY = dy;
        }
        viewX += viewVelX;
        viewY += viewVelY;
    }

    private static final void drawStatusBar() {
        // Mode 16, periods 4 and 5, and the intro (state 0) get the plain top bar with no clock or
        // score.
        if (GameCanvas.screenMode == 16 || mode == 4 || mode == 5 || state == 0) {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(0, 0, 176, 20);
            // bevel
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(0, 18, 176, 2);
            return;
        } else if (GameCanvas.screenMode == 4) {
            if (GameCanvas.cursorState[18] == 1) {
                int prevCol = hintIndex;
                int rowSel = GameCanvas.cursorState[10];
                // actionState differing from state means a new state starts this tick. For four
                // set-piece states the hint jumps to that state's entry, whose index differs
                // between the two rows.
                if (actionState != state) {
                    switch (state) {
                        case 6:
                            if (rowSel == 0) hintIndex = 13; else hintIndex = 15; break;
                        case 9:
                            if (rowSel == 0) hintIndex = 10; else hintIndex = 12; break;
                        case 10:
                            if (rowSel == 0) hintIndex = 12; else hintIndex = 14; break;
                        case 14:
                            if (rowSel == 0) hintIndex = 14; else hintIndex = 16; break;
                        default: break;
                    }
                } else if (hintTimer > 47) {
                    if (crossTargets[GameCanvas.playerIndex] != null && prevCol != 6) {
                        hintIndex = 6;
                    } else if (hintIndex < hintTextIds[rowSel].length - 1) {
                        hintIndex++;
                    } else {
                        hintIndex = 0;
                    }
                }

                if (prevCol != hintIndex) {
                    hintText = GameCanvas.strings[hintTextIds[rowSel][hintIndex]];
                    hintTimer = 0;
                } else if (!paused) {
                    hintTimer++;
                }

                int by = GameCanvas.measureLines(hintText) + 10;
                GameCanvas.graphics.setColor(0x113333);
                GameCanvas.graphics.fillRect(0, 0, 176, by);
                // The text is drawn for the first 44 frames of each hint and left out for the last
                // four, before hintTimer passes 47 and the next hint starts.
                if (hintTimer < 44) {
                    GameCanvas.drawWrappedText(hintText, '|', 88, by >> 1, Graphics.HCENTER | Graphics.VCENTER, -1);
                }
            } else {
                GameCanvas.graphics.setColor(0x666666);
                GameCanvas.graphics.fillRect(0, 0, 176, 20);
                GameCanvas.graphics.setColor(0x334444);
                GameCanvas.graphics.fillRect(0, 18, 176, 2);
            }
            return;
        } else if (GameCanvas.screenMode == 32) {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(88, 0, 88, 20);
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(88, 18, 88, 2);
            // The right panel alternates every 11 elapsed ticks between the shot number out of
            // stageCount and the attempt count.
            String s = (elapsed % 22 < 11)
                    ? (GameCanvas.strings[14] + ' ' + Integer.toString(shotIndex + 1) + '/' + Integer.toString(stageCount))
                    : (GameCanvas.strings[35] + ' ' + Integer.toString(attempts));
            GameCanvas.drawText(s, hudLayout[43], hudLayout[45], Graphics.VCENTER | Graphics.RIGHT);
        } else {
            GameCanvas.graphics.setColor(0x666666);
            GameCanvas.graphics.fillRect(88, 0, 88, 20);
            GameCanvas.graphics.setColor(0x334444);
            GameCanvas.graphics.fillRect(88, 18, 88, 2);
            // The score is centred on the dash: the left score is right-aligned one pixel before
            // it and the right score left-aligned one pixel after it.
            GameCanvas.drawText(String.valueOf(scores[0]), hudLayout[10], hudLayout[11], Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.drawText("-", hudLayout[8], hudLayout[9], Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(String.valueOf(scores[1]), hudLayout[12], hudLayout[13], Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.graphics.drawImage(iconA, hudLayout[14], hudLayout[15], Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.graphics.drawImage(iconB, hudLayout[16], hudLayout[17], Graphics.VCENTER | Graphics.RIGHT);
        }

        // The box lists the incoming names above a divider and the outgoing names below it, with
        // the player's team icon and two cursor arrows at the divider.
        if (labels != null && !paused) {
            int labelCount = labels.length >> 1;
            GameCanvas.graphics.setColor(0xCCDDAA);
            GameCanvas.graphics.fillRect(5, 22, 86, 4 + labelCount * (GameCanvas.lineHeight + 4));
            int lineY = 26;
            for (int i = 0; i < labelCount; i++) {
                GameCanvas.drawText(labels[i], 20, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += GameCanvas.lineHeight + 4;
            }
            GameCanvas.graphics.setColor(0x113333);
            GameCanvas.graphics.fillRect(5, lineY, 86, 4 + labelCount * (GameCanvas.lineHeight + 4));
            if (GameCanvas.playerIndex == 0) {
                GameCanvas.graphics.drawImage(iconA, 17, lineY, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                GameCanvas.graphics.drawImage(iconB, 17, lineY, Graphics.VCENTER | Graphics.RIGHT);
            }
            GameCanvas.drawRegionTransformed(GameCanvas.graphics, cursorImage, 0, 0, 8, 5, Sprite.TRANS_MIRROR_ROT180, 81, lineY - 4, Graphics.BOTTOM | Graphics.LEFT);
            lineY += 4;
            GameCanvas.drawRegionTransformed(GameCanvas.graphics, cursorImage, 0, 15, 8, 5, Sprite.TRANS_NONE, 81, lineY, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < labelCount; i++) {
                GameCanvas.drawText(labels[labelCount + i], 20, lineY, Graphics.TOP | Graphics.LEFT);
                lineY += GameCanvas.lineHeight + 4;
            }
            // The labels stay up for labelTimer unpaused frames.
            if (!paused && --labelTimer == 0) labels = null;
        }

        // Left panel (timer region)
        GameCanvas.graphics.setColor(0x666666);
        GameCanvas.graphics.fillRect(0, 0, 88, 20);
        GameCanvas.graphics.setColor(0x334444);
        GameCanvas.graphics.fillRect(0, 18, 88, 2);

        // Modes 64 and 32 show a running time from formatClock instead of the match clock. In mode
        // 64 it tracks paintCount - baseTick, but not while paused, before baseTick is set, or
        // once inputFlags bit 8 is set.
        if (GameCanvas.screenMode == 64 || GameCanvas.screenMode == 32) {
            int y = hudLayout[45];
            if (GameCanvas.screenMode == 64 && baseTick >= 0 && (inputFlags & 0x8) == 0 && !paused) {
                elapsedTicks = GameCanvas.paintCount - baseTick;
            }
            GameCanvas.drawText(GameCanvas.strings[45] + ' ' + formatClock(), hudLayout[41], y, Graphics.VCENTER | Graphics.LEFT);
        } else if (elapsed < countLimit) {
            int headerIdx;
            switch (mode) {
                case 0: headerIdx = 374; break;
                case 1: headerIdx = 375; break;
                case 2: headerIdx = 372; break;
                default: headerIdx = 373; break;
            }
            GameCanvas.drawText(GameCanvas.strings[headerIdx], hudLayout[0], hudLayout[1], Graphics.HCENTER | Graphics.VCENTER);
            // For example, elapsed = 1452 with clockStep = 1 gives 132 seconds, shown as "02:12".
            // Values under 10 are zero-padded.
            int sec = elapsed * clockStep / 11;
            int m = sec / 60;
            int secs = sec % 60;
            String minStr = (m < 10) ? ('0' + String.valueOf(m)) : String.valueOf(m);
            String secStr = (secs < 10) ? ('0' + String.valueOf(secs)) : String.valueOf(secs);
            GameCanvas.drawText(":", hudLayout[2], hudLayout[3], Graphics.VCENTER | Graphics.LEFT);
            GameCanvas.drawText(minStr, hudLayout[4], hudLayout[5], Graphics.VCENTER | Graphics.RIGHT);
            GameCanvas.drawText(secStr, hudLayout[6], hudLayout[7], Graphics.VCENTER | Graphics.LEFT);
        } else {
            // From countLimit on, during the extra ticks before time up, the clock is replaced by
            // string 241.
            GameCanvas.drawText(GameCanvas.strings[241], 29, hudLayout[1], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private static final void drawFade() {
        if (fadeTimer > 0) {
            // eased is |9 - 2 * fadeTimer| / 2 - 1. Timers 5 and 4 give -1 and a solid black
            // screen; the others give 0 or more and black lines on every other row. The fade thus
            // runs striped, black, then striped again over eight frames.
            int eased = (FixedMath.abs(9 - (fadeTimer << 1)) >> 1) - 1;
            if (eased < 0) {
                GameCanvas.graphics.setColor(0x000000);
                GameCanvas.graphics.fillRect(0, 0, 176, 208);
            } else {
                GameCanvas.graphics.setColor(0x000000);
                for (int y = 0; y < 208; y += 2) {
                    GameCanvas.graphics.fillRect(0, y, 176, 1);
                }
            }
            // The timer stands still while paused, so a fade resumes where it stopped.
            if (!paused) {
                fadeTimer--;
                // At the black midpoint in mode 16, level 12 saves progress (outside demo mode)
                // and resumes the stored game. Any other level restarts from kickoff with its
                // label.
                if (16 == GameCanvas.screenMode && 4 == fadeTimer) {
                    if (12 == levelIndex) {
                        if (!GameCanvas.demoMode) {
                            GameCanvas.stateByte = 0x3;
                            GameCanvas.saveSettings();
                        }
                        resumeGame();
                        return;
                    }
                    state = 1;
                    updateLevelLabel();
                }
            }
        }
    }

/**
 * Static state for the race view. It draws the live frame, records each drawn frame into a
 * 110-slot ring in replayFrames, and plays recorded frames back while replaying is set.
 */
	/**
	 * Draws one frame. With replaying set it shows replayFrames[playbackPos] and steps playback.
	 * Otherwise it moves the camera, draws the live scene and, while recording, stores that scene
	 * in the ring.
	 */
	public static final void drawFrame() {
		if (replaying) {
			// Replay playback of a recorded frame
			GameCanvas.graphics.setColor(6710886);
			GameCanvas.graphics.fillRect(0, 188, 176, 20);
			GameCanvas.graphics.setColor(3359812);
			GameCanvas.graphics.fillRect(0, 188, 176, 2);
			// Drawing is clipped to the pitch area between the 20-pixel top bar and the bar from y
			// 188.
			GameCanvas.graphics.setClip(0, 20, 176, 168);
			// Record layout: [0] scrollX, [1] scrollY, [2] allUnits index of the ball holder or
			// -1, [3..5] ball position, [6] ball frame. Then each cell has kind, x, y, plus one
			// extra value for kinds 0, 1 and units. allUnits must keep the same order between
			// recording and playback.
			int[] frame = replayFrames[playbackPos];
			// The live camera, ball and marker flags are saved here and restored after both
			// passes, because playback writes the recorded values into the same fields.
			int savedLeft = scrollX;
			int savedTop = scrollY;
			boolean savedShowActiveUnit = showActiveUnit;
			boolean savedShowPassTarget = showPassTarget;
			Car savedCar = RaceCourse.holder;
			int savedX = RaceCourse.posX;
			int savedY = RaceCourse.posY;
			int savedZ = RaceCourse.posZ;
			int savedFrame = RaceCourse.sprite.frame;
			scrollX = frame[0];
			scrollY = frame[1];
			TileMapRenderer.drawFrame();
			// The offside line is drawn at the limit snapshot taken by markOffsidePositions for
			// the offside unit's side, across the full pitch height.
			if (offsideUnit != null) {
				int lane = offsideLines[2 + offsideUnit.side];
				projectPoint(lane, 8704, 0, mirrored);
				int startX = projectedX;
				int startY = projectedY;
				projectPoint(lane, -8704, 0, mirrored);
				GameCanvas.graphics.setColor(16776960);
				GameCanvas.graphics.drawLine(startX, startY, projectedX, projectedY);
			}

			showActiveUnit = false;
			showPassTarget = false;
			int holder = frame[2];
			if (-1 == holder) {
				RaceCourse.holder = null;
			} else {
				RaceCourse.holder = allUnits[holder];
			}

			RaceCourse.posX = frame[3];
			RaceCourse.posY = frame[4];
			RaceCourse.posZ = frame[5];
			RaceCourse.sprite.frame = frame[6];
			int length = frame.length;

			// First pass: ground layer
			int pos = 7;
			// The first pass draws every unit with drawFrame, plus the ball shadow. All of it
			// therefore lies under the second pass, which draws the same units with draw along
			// with goal parts, corner flags and the ball.
			while (pos != length) {
				int kind = frame[pos++];
				int x = frame[pos++];
				int y = frame[pos++];
				int type = kind & 63;
				switch (type) {
				case 0:
				case 1:
					// Kinds 0 and 1 carry a goalSprite frame. Skipping it keeps pos aligned, since
					// this pass must consume exactly the entries the second pass reads.
					++pos;
					continue;
				case 2:
					continue;
				case 3:
					RaceCourse.drawShadow();
					continue;
				default:
					int unitIndex = type & 31;
					int packed = frame[pos++];
					Car unit = allUnits[unitIndex];
					int oldFrame = unit.sprite.frame;
					int oldTransform = unit.sprite.flags;
					// A unit entry stores its sprite frame shifted left three bits, with the three
					// transform bits below. Both are put back after drawing, so the live sprite is
					// unchanged.
					unit.sprite.frame = packed >> 3;
					unit.sprite.flags = packed & 7;
					unit.drawFrame(x, y);
					unit.sprite.frame = oldFrame;
					unit.sprite.flags = oldTransform;
					continue;
				}
			}

			// Second pass: objects
			pos = 7;
			while (pos != length) {
				int kind = frame[pos++];
				int x = frame[pos++];
				int y = frame[pos++];
				int type = kind & 63;
				// Bit 64 of the kind marks an object recorded at world x <= 0. It maps to
				// transform 0 and its absence to 2, as the live goalSprite does.
				int transform = (64 & kind) == 0 ? 2 : 0;
				switch (type) {
				case 0:
				case 1:
					int oldSpriteFrame = goalSprite.frame;
					goalSprite.frame = frame[pos++];
					goalSprite.flags = transform;
					goalSprite.draw(x, y, 1 - type, true);
					goalSprite.frame = oldSpriteFrame;
					continue;
				case 2:
					GameCanvas.graphics.drawImage(cornerFlagImage, x, y, Graphics.BOTTOM | Graphics.LEFT);
					continue;
				case 3:
					RaceCourse.drawBall(x, y);
					continue;
				default:
					int unitIndex = type & 31;
					int packed = frame[pos++];
					Car unit = allUnits[unitIndex];
					int oldFrame = unit.sprite.frame;
					int oldTransform = unit.sprite.flags;
					unit.sprite.frame = packed >> 3;
					unit.sprite.flags = packed & 7;
					unit.draw(x, y);
					unit.sprite.frame = oldFrame;
					unit.sprite.flags = oldTransform;
					continue;
				}
			}

			scrollX = savedLeft;
			scrollY = savedTop;
			showActiveUnit = savedShowActiveUnit;
			showPassTarget = savedShowPassTarget;
			RaceCourse.holder = savedCar;
			RaceCourse.posX = savedX;
			RaceCourse.posY = savedY;
			RaceCourse.posZ = savedZ;
			RaceCourse.sprite.frame = savedFrame;
			GameCanvas.graphics.setClip(0, 0, 176, 208);
			GameCanvas.backLabel = 3;
			GameCanvas.confirmLabel = playbackStopped ? 333 : 311;
			GameCanvas.repaintFlag = 16;
			GameCanvas.drawSoftKeys();
			GameCanvas.graphics.setColor(4473924);
			// The bar frame is 75 wide and one pixel taller than the palette. The fill below gets
			// one row per palette colour and is up to 74 pixels wide.
			GameCanvas.graphics.drawRect(50, 198, 75, paletteSize + 1);
			int barWidth;
			if (recordedCount > 1) {
				// Position runs from the oldest frame (0) to the newest (recordedCount - 1). Adding
				// recordedCount keeps the modulo operand non-negative after the ring wraps. Example:
				// recordedCount 50, recordHead 50, playbackPos 49 gives 49 and a full 74-pixel bar;
				// playbackPos 0 gives 0.
				int position = recordedCount - 1 - (recordHead - 1 - playbackPos + recordedCount) % recordedCount;
				barWidth = position * 74 / (recordedCount - 1);
			} else {
				barWidth = 74;
			}

			int lineY = 199;

			// One 1-pixel row per palette colour, so the bar is GameCanvas.palette.length pixels tall.
			for (int i = 0; i < GameCanvas.palette.length; ++i) {
				GameCanvas.graphics.setColor(GameCanvas.palette[i]);
				GameCanvas.graphics.fillRect(51, lineY++, barWidth, 1);
			}

			int viewTop;
			// When the recorded phase was a goal (bits 4 or 8) and statusText is set, the full
			// status bar and the scorer text are shown, and the replay label moves down to y 22.
			if (0 != (inputFlags & 12) && statusText != null) {
				viewTop = 22;
				drawStatusBar();
				GameCanvas.drawText(statusText, 8, 186, Graphics.BOTTOM | Graphics.LEFT);
			} else {
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 0, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 18, 176, 2);
				viewTop = 8;
			}

			// The replay label blinks: it is shown only in frames where bit 8 of paintCount is
			// clear.
			if (0 == (GameCanvas.paintCount & 8)) {
				GameCanvas.drawText(GameCanvas.strings[332], 8, viewTop, Graphics.TOP | Graphics.LEFT);
			}

			// Playback control icons: rewind, pause, play, fast forward
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.fillRect(143, viewTop, 25, 7);
			// Two key masks on keyState[0] act as rewind and fast forward while held. The four
			// icons light up to show which of rewind, stop, play and forward is in effect.
			boolean rewindKey = 0 != (GameCanvas.keyState[0] & 2052);
			boolean forwardKey = 0 != (GameCanvas.keyState[0] & 8200);
			boolean stopped = !rewindKey && !forwardKey && playbackStopped;
			boolean playing = !rewindKey && !forwardKey && !playbackStopped;
			GameCanvas.graphics.setColor(rewindKey ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(144, viewTop + 3, 1, 1);
			GameCanvas.graphics.fillRect(145, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(146, viewTop + 1, 1, 5);
			GameCanvas.graphics.setColor(stopped ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(150, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(152, viewTop + 1, 1, 5);
			GameCanvas.graphics.setColor(playing ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(156, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(157, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(158, viewTop + 3, 1, 1);
			GameCanvas.graphics.setColor(forwardKey ? 16777215 : 7829367);
			GameCanvas.graphics.fillRect(162, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(164, viewTop + 1, 1, 5);
			GameCanvas.graphics.fillRect(165, viewTop + 2, 1, 3);
			GameCanvas.graphics.fillRect(166, viewTop + 3, 1, 1);
			// A stopped replay does not move. Play steps forward each frame, holding forward steps
			// every other frame, and otherwise rewind steps back one frame per frame until the
			// oldest.
			if (!stopped) {
				if (playing || forwardKey) {
					int next;
					// While the forward key is held, the frame advances only on ticks where bit 0
					// of paintCount is set.
					if (forwardKey && 0 == (GameCanvas.paintCount & 1)) {
						next = playbackPos;
					} else {
						next = (playbackPos + 1) % 110;
					}

					// recordHead is the next slot to write, so reaching it means the newest frame
					// is already showing.
					if (next != recordHead) {
						playbackPos = next;
					} else if (autoReplay) {
						// In an automatic replay, the last frame is held for 22 ticks before leaving or
						// fading.
						++endHoldTicks;
						if (22 == endHoldTicks) {
							if (paused) {
								replaying = false;
							} else {
								autoReplay = false;
								fadeTimer = 8;
							}
						}
					} else {
						playbackStopped = true;
					}
				} else {
					// recordedCount counts the frames recorded, up to 110. At 110 the ring is full and
					// the oldest frame sits at recordHead; before that it sits at slot 0.
					int oldest = 110 == recordedCount ? recordHead : 0;

					if (playbackPos != oldest) {
						playbackPos = (playbackPos + 110 - 1) % 110;
					}
				}
			}

			// The key bit that pauses live play leaves the replay: at once when the match is
			// paused, otherwise through the fade unless one is running.
			if (0 != (GameCanvas.keyState[4] & 64)) {
				if (paused) {
					replaying = false;
				} else if (0 >= fadeTimer) {
					autoReplay = false;
					fadeTimer = 8;
				}
			} else if (0 == (GameCanvas.keyState[4] & 4144)) {
				playbackStopped |= rewindKey | forwardKey;
			} else {
				playbackStopped = !playbackStopped;
				if ((playbackPos + 1) % 110 == recordHead) {
					playbackPos = 110 == recordedCount ? recordHead : 0;
				}

				autoReplay = false;
			}

			if (!paused) {
				drawFade();
				// An automatic replay clears autoReplay when it starts its own fade, so every
				// replay ends at the fade's black midpoint.
				if (!autoReplay && 4 == fadeTimer) {
					replaying = false;
				}
			}

		} else {
			GameCanvas.graphics.setClip(0, 20, 176, 168);
			if (!paused) {
				// Camera priority is a followed unit, then a fixed view target, then the ball
				// carrier under the conditions below, then the ball. None of this runs while
				// paused, so the view holds still.
				if (followedUnit != null && !followedUnit.finished) {
					stepCamera(followedUnit.posX, followedUnit.posY, followSpeed, 8388607, false, false);
				} else if (viewTarget != null) {
					stepCamera(viewTarget[0], viewTarget[1], viewTargetSpeed, 8388607, false, false);
				} else if (actionState != 1 && actionState != 9 && lastToucher != null && !lastToucher.finished && ((lastToucher.flags & 1) == 0 && (lastToucher.ballReach & 2) != 0 && (lastToucher.action != 38 || (0x1f8270L & 1L << lastToucher.actionSubtype) == 0L) || (lastToucher.flags & 1) != 0 && RaceCourse.holder != null)) {
					int cos = FixedMath.cos(lastToucher.heading);
					int sin = FixedMath.sin(lastToucher.heading);
					// This is velocity dotted with the heading vector. It falls below speed *
					// headingTolerance when travel is more than the angle 12 off the heading. Both
					// sides carry the same FixedMath scale.
					int forwardSpeed = lastToucher.velX * cos + lastToucher.velY * sin;
					int speed = FixedMath.distance(lastToucher.velX, lastToucher.velY);
					int dx = lastToucher.posX - holderAnchorX;
					int dy = lastToucher.posY - holderAnchorY;
					projectPoint(lastToucher.posX, lastToucher.posY, 0, mirrored);
					// animating starts when an unflagged toucher moves more than the tolerance
					// angle off its heading, or a flagged one is in action 38 with a subtype from
					// the second set. While it is set, the camera stops leading the toucher.
					if ((lastToucher.flags & 1) == 0 && forwardSpeed < speed * headingTolerance || (lastToucher.flags & 1) != 0 && lastToucher.action == 38 && (0xfe8002000L & 1L << lastToucher.actionSubtype) != 0L) {
						animating = true;
					}

					// It ends once the toucher leaves the screen box x 45 to 131, y 45 to 163, or
					// moves more than 512 units (262144 = 512²) from the anchor point.
					if (projectedX < 45 || projectedX > 131 || projectedY < 45 || projectedY > 163 || dx * dx + dy * dy > 262144) {
						animating = false;
					}

					if (!animating) {
						holderAnchorX = lastToucher.posX;
						holderAnchorY = lastToucher.posY;
						projectedY = 0;
						// A projectedX of ±17 pixels, turned into about 394 world units by
						// stepCamera, leads the view toward +x for side 0 and -x for side 1.
						// projectedY 0 adds no vertical lead.
						if (lastToucher.side == 0) {
							projectedX = 17;
						} else {
							projectedX = -17;
						}

						int offset;
						int limit;
						// While a flagged unit holds the ball in one of three animation sequences,
						// the camera moves at most 46 per frame with no limit on velocity change.
						// Otherwise it moves 232 per frame, with velocity changing by at most 123.
						if ((lastToucher.flags & 1) != 0 && RaceCourse.holder != null && (lastToucher.sprite.sequenceIndex >> 1 == 52 || lastToucher.sprite.sequenceIndex >> 1 == 46 || lastToucher.sprite.sequenceIndex >> 1 == 51)) {
							offset = 46;
							limit = 8388607;
						} else {
							offset = 232;
							limit = 123;
						}

						lastFacing = lastToucher.side;
						stepCamera(lastToucher.posX, lastToucher.posY, offset, limit, true, true);
					}
				} else if (actionState != 1 && actionState != 9) {
					if (lastFacing == 0) {
						projectedX = 17;
					} else {
						projectedX = -17;
					}

					projectedY = 0;
					boolean follow = (inputFlags & 195) == 0 && (RaceCourse.bisectPath(22) & 195) == 0;
					stepCamera(RaceCourse.posX, RaceCourse.posY, 581, 305, true, follow);
				} else {
					stepCamera(RaceCourse.posX, RaceCourse.posY, 581, 305, false, true);
				}

				int offsetX;
				if (!mirrored) {
					offsetX = viewX;
				} else {
					offsetX = -viewX;
				}

				// Perspective scale shrinks as depth grows, and depth must stay above -38101 or
				// the divisor is zero or negative. Example: viewY 0 gives scale 2823, so viewX
				// 1000 sets scrollX to 88 - 43 = 45. 88 and 104 are the centre of the 176 by 208
				// screen.
				int depth = viewY * 209 >> 8;
				int lift = viewY * 148 >> 8;
				int scale = 107588608 / (depth - -38101);
				scrollX = 88 - (scale * offsetX >> 16);
				scrollY = 104 + (scale * lift >> 16);
				TileMapRenderer.clampScroll();
			}

			TileMapRenderer.drawFrame();
			// drawItems rows hold [0] kind, [1..3] world x, y, z and [4..5] screen x, y. drawItemCount
			// counts the filled rows.
			drawItemCount = 0;
			// Cells of type 0 and 1 take one extra entry in the replay record
			int extraCount = 0;
			int shapeIndex = shapeData.length;

			// Fixed objects are culled as in tryAddRect, but with the row's own screen offset and
			// size. A row whose size is still 0 is kept only if its anchor point is on screen.
			while (shapeIndex-- > 0) {
				short[] shape = shapeData[shapeIndex];
				projectPoint(shape[1], shape[2], shape[3], false);
				short align = shape[4];
				int left = projectedX + shape[5];
				if ((align & 8) != 0) {
					left -= shape[7];
				} else if ((align & 1) != 0) {
					left -= shape[7] >> 1;
				}

				boolean visible;
				if (left < 176 && left + shape[7] >= 0) {
					int top = projectedY + shape[6];
					if ((align & 32) != 0) {
						top -= shape[8];
					} else if ((align & 2) != 0) {
						top -= shape[8] >> 1;
					}

					if (top < 188 && top + shape[8] >= 20) {
						int[] cell = drawItems[drawItemCount];
						cell[0] = shape[0];
						cell[1] = shape[1];
						cell[2] = shape[2];
						cell[3] = shape[3];
						cell[4] = projectedX;
						cell[5] = projectedY;
						++drawItemCount;
						visible = true;
					} else {
						visible = false;
					}
				} else {
					visible = false;
				}

				// Kinds 0 and 1 need one extra record entry each for their goalSprite frame. They
				// are counted here so the record array can be sized.
				if (visible) {
					switch (drawItems[drawItemCount - 1][0]) {
					case 0:
					case 1:
						++extraCount;
						break;
					default:
						break;
					}
				}
			}

			int holderIndex = -1;
			int shapeCells = drawItemCount;

			int unitIndex = allUnits.length;
			while (unitIndex-- > 0) {
				Car unit = allUnits[unitIndex];
				if (!unit.finished && unit.enabled) {
					if (RaceCourse.holder == unit) {
						holderIndex = unitIndex;
					}

					int unitX = unit.posX;
					int unitY = unit.posY;
					// A unit is culled in a 32 by 32 box at its sprite anchor. A visible unit
					// picks its animation and gets its first-layer drawFrame now, while its draw
					// call waits for the sorted pass.
					if (tryAddRect(32 | unitIndex, unitX, unitY, 0, unit.sprite.anchor, 32, 32)) {
						unit.chooseAnimation();
						unit.drawFrame(drawItems[drawItemCount - 1][4], drawItems[drawItemCount - 1][5]);
						continue;
					}

					// Off-screen unit: draw an arrow at the screen edge
					unit.flush();
					boolean highlighted;
					boolean flashing;
					if (showActiveUnit && unit == activeUnit) {
						highlighted = true;
						flashing = false;
					} else {
						// Off-screen arrows are drawn only for the active unit while showActiveUnit is set or
						// for the player's pass target while showPassTarget is set.
						if (!showPassTarget || unit != passTargets[GameCanvas.playerIndex]) {
							continue;
						}

						highlighted = false;
						flashing = (unit.lineFlags & 1) != 0;
					}

					int transform;
					int arrowX;
					int arrowY;
					int anchor;
					// The arrow sits on the edge the unit is past, checking top and bottom first;
					// a unit past no edge gets no arrow. On the left and right edges y is clamped
					// to 24..184 and then moved up 20.
					if (projectedY < 20) {
						transform = Sprite.TRANS_MIRROR_ROT180;
						arrowX = FixedMath.min(172, FixedMath.max(4, projectedX));
						arrowY = 20;
						anchor = Graphics.TOP | Graphics.HCENTER;
					} else if (projectedY > 188) {
						transform = Sprite.TRANS_NONE;
						arrowX = FixedMath.min(172, FixedMath.max(4, projectedX));
						arrowY = 188;
						anchor = Graphics.BOTTOM | Graphics.HCENTER;
					} else if (projectedX < 0) {
						transform = Sprite.TRANS_ROT90;
						arrowX = 0;
						arrowY = -20 + FixedMath.min(184, FixedMath.max(24, projectedY));
						anchor = Graphics.VCENTER | Graphics.LEFT;
					} else {
						if (projectedX <= 176) {
							continue;
						}

						transform = Sprite.TRANS_ROT270;
						arrowX = 171;
						arrowY = -20 + FixedMath.min(184, FixedMath.max(24, projectedY));
						anchor = Graphics.VCENTER | Graphics.LEFT;
					}

					// cursorImage rows are 5 pixels apart: 0 highlighted, 5 steady, 10 on odd
					// lineFlags so the arrow flashes.
					int frameY;
					if (highlighted) {
						frameY = 0;
					} else if (!flashing) {
						frameY = 5;
					} else {
						frameY = 10;
					}

					GameCanvas.drawRegionTransformed(GameCanvas.graphics, cursorImage, 0, frameY, 8, 5, transform, arrowX, arrowY, anchor);
				}
			}

			// Each unit row needs one extra record entry for its packed sprite frame.
			int unitCells = drawItemCount - shapeCells;
			// The ball gets a row only while nobody holds it.
			if (RaceCourse.holder == null && RaceCourse.isVisible()) {
				tryAddRect(3, RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, 3, 0, 0);
				RaceCourse.drawShadow();
			}

			int recordPos = 7;
			// The record has 7 header entries, 3 per drawn item, plus one more for each unit and
			// each goal-sprite item.
			int[] record = new int[recordPos + drawItemCount * 3 + unitCells + extraCount];
			// Nothing is recorded while paused, so a replay shows only live frames.
			boolean recording = !paused && recordingOn;
			if (recording) {
				// Recording stops after recordingDelay frames. With a delay of 0 it goes on until
				// recordingOn is cleared elsewhere.
				if (0 != recordingDelay) {
					--recordingDelay;
					if (0 == recordingDelay) {
						recordingOn = false;
					}
				}

				record[0] = scrollX;
				record[1] = scrollY;
				record[2] = holderIndex;
			}

			// The lowest-indexed kind 1 item is taken out and drawn after the depth-sorted rest.
			// The ball goes after it too when the ball's height is at least that item's.
			if (drawItemCount > 0) {
				int overlayIndex = -1;
				int ballIndex = -1;
				int remaining = drawItemCount;

				int i = drawItemCount;
				while (i-- > 0) {
					int type = drawItems[i][0];
					if (type == 1) {
						overlayIndex = i;
						continue;
					}

					if (type == 3) {
						ballIndex = i;
					}
				}

				// Move these cells to the end so they are drawn last
				if (overlayIndex != -1) {
					if (ballIndex != -1 && drawItems[ballIndex][3] >= drawItems[overlayIndex][3]) {
						int[] swap = drawItems[--remaining];
						drawItems[remaining] = drawItems[ballIndex];
						drawItems[ballIndex] = swap;
					}

					int[] swap = drawItems[--remaining];
					drawItems[remaining] = drawItems[overlayIndex];
					drawItems[overlayIndex] = swap;
				}

				// Sort the rest by depth
				while (remaining-- > 1) {
					int j = remaining;
					while (j-- > 0) {
						// Each pass moves the smallest world y among rows 0..remaining into
						// position remaining, so rows end in falling y and larger-y objects are
						// drawn first. Example: y values 100, 300 and 200 become 300, 200 and 100.
						if (drawItems[j][2] < drawItems[remaining][2]) {
							int[] swap = drawItems[j];
							drawItems[j] = drawItems[remaining];
							drawItems[remaining] = swap;
						}
					}
				}

				for (int cellIndex = 0; cellIndex < drawItemCount; ++cellIndex) {
					if (recording) {
						// The record stores the projected anchor point, so playback draws each
						// object at the screen spot it had live.
						record[recordPos++] = drawItems[cellIndex][0] | (drawItems[cellIndex][1] <= 0 ? 64 : 0);
						record[recordPos++] = drawItems[cellIndex][4];
						record[recordPos++] = drawItems[cellIndex][5];
					}

					int type = drawItems[cellIndex][0];
					switch (type) {
					case 0:
					case 1:
						if (drawItems[cellIndex][1] <= 0) {
							goalSprite.flags = 0;
						} else {
							goalSprite.flags = 2;
						}

						goalSprite.draw(drawItems[cellIndex][4], drawItems[cellIndex][5], 1 - type, true);
						if (recording) {
							record[recordPos++] = goalSprite.frame;
						}
						break;
					case 2:
						GameCanvas.graphics.drawImage(cornerFlagImage, drawItems[cellIndex][4], drawItems[cellIndex][5], Graphics.BOTTOM | Graphics.LEFT);
						break;
					case 3:
						RaceCourse.drawBall(drawItems[cellIndex][4], drawItems[cellIndex][5]);
						break;
					default:
						int drawnIndex = drawItems[cellIndex][0] & 31;
						Car drawn = allUnits[drawnIndex];
						if (recording) {
							record[recordPos++] = drawn.sprite.frame << 3 | drawn.sprite.flags;
						}

						drawn.draw(drawItems[cellIndex][4], drawItems[cellIndex][5]);
						break;
					}
				}
			}

			// The array enters the ring before entries 3 to 6 are filled. The ring holds the same
			// array, so the ball state still reaches the record.
			if (recording) {
				replayFrames[recordHead] = record;
				recordHead = (recordHead + 1) % 110;
				// recordedCount rises with recordHead until the ring first wraps. A head of 0 then
				// counts as 110, so the count stays 110 from then on.
				recordedCount = FixedMath.max(recordHead == 0 ? 110 : recordHead, recordedCount);
				record[3] = RaceCourse.posX;
				record[4] = RaceCourse.posY;
				record[5] = RaceCourse.posZ;
				record[6] = RaceCourse.sprite.frame;
			}

			GameCanvas.graphics.setClip(0, 0, 176, 208);
			// Bit 8 of matchFlags is set when the intro is left and cleared when it starts.
			// Without it, the bars are painted only while repaintFlag is set.
			if ((matchFlags & 8) != 0) {
				drawStatusBar();
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 188, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 188, 176, 2);
				if (!paused) {
					GameCanvas.graphics.setColor(1127219);
					GameCanvas.graphics.fillRect(hudLayout[21], hudLayout[22], 74, 12);
					if (showActiveUnit && activeUnit != null) {
						GameCanvas.drawText(activeUnit.label, hudLayout[23], hudLayout[24], Graphics.VCENTER | Graphics.LEFT);
						if ((activeUnit.mode & 8) != 0) {
							GameCanvas.graphics.setColor(16768256);
							GameCanvas.graphics.fillRect(hudLayout[25], hudLayout[26], 6, GameCanvas.lineHeight);
							GameCanvas.graphics.setColor(0);
							GameCanvas.graphics.drawRect(hudLayout[25], hudLayout[26], 6, GameCanvas.lineHeight - 1);
						}
					}
				}

				if (!paused) {
					// The energy bar appears only while controlState[3] is above 0 for a shown
					// active unit.
					if (showActiveUnit && activeUnit != null && Car.controlState[3] > 0) {
						int barX = hudLayout[18];
						int barY = hudLayout[19];
						GameCanvas.graphics.drawImage(energyBarFrame, barX, barY, Graphics.TOP | Graphics.LEFT);
						// controlState[3] acts as a fraction of 256; for example, 128 fills half of
						// hudLayout[20] pixels.
						GameCanvas.drawRegionTransformed(GameCanvas.graphics, energyBarFill, 0, 0, hudLayout[20] * Car.controlState[3] >> 8, 2, Sprite.TRANS_NONE, barX + 1, barY + 1, Graphics.TOP | Graphics.LEFT);
					}

					// Period 4 shows both sides' five shootout kicks. Period 5 shows one slot read
					// from bits 18 and 19.
					if (mode == 4 && buttonImage != null) {
						GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonFocusImage, 0, 0, 76, 13, Sprite.TRANS_MIRROR_ROT180, hudLayout[27], hudLayout[29], Graphics.BOTTOM | Graphics.RIGHT);
						GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonFocusImage, 0, 0, 76, 13, Sprite.TRANS_NONE, hudLayout[27], hudLayout[30], Graphics.BOTTOM | Graphics.RIGHT);
						int iconX = hudLayout[28] + 8;
						GameCanvas.graphics.drawImage(iconA, iconX, hudLayout[32], Graphics.HCENTER | Graphics.VCENTER);
						GameCanvas.graphics.drawImage(iconB, iconX, hudLayout[31], Graphics.HCENTER | Graphics.VCENTER);
						int slotX = hudLayout[28] + 16;

						for (int slot = 0; slot < 5; ++slot) {
							// This parses as (scores[2] >> (8 + 2 * slot)) & 3, a two-bit result
							// per slot. 1 and 2 pick the first or second 7-pixel mark in
							// buttonImage; 0 and 3 draw nothing.
							int firstResult = scores[2] >> 8 + (slot << 1) & 3;
							int secondResult = scores[3] >> 8 + (slot << 1) & 3;
							int markX = slotX + 5;
							if (firstResult == 1) {
								GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[32], Graphics.HCENTER | Graphics.VCENTER);
							} else if (firstResult == 2) {
								GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[32], Graphics.HCENTER | Graphics.VCENTER);
							}

							if (secondResult == 1) {
								GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[31], Graphics.HCENTER | Graphics.VCENTER);
							} else if (secondResult == 2) {
								GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[31], Graphics.HCENTER | Graphics.VCENTER);
							}

							slotX += 12;
						}
					} else if (mode == 5 && buttonImage != null) {
						GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonPressImage, 0, 0, 28, 13, Sprite.TRANS_MIRROR_ROT180, hudLayout[33], hudLayout[35], Graphics.BOTTOM | Graphics.RIGHT);
						GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonPressImage, 0, 0, 28, 13, Sprite.TRANS_NONE, hudLayout[33], hudLayout[36], Graphics.BOTTOM | Graphics.RIGHT);
						int iconX = hudLayout[34] + 8;
						GameCanvas.graphics.drawImage(iconA, iconX, hudLayout[38], Graphics.HCENTER | Graphics.VCENTER);
						GameCanvas.graphics.drawImage(iconB, iconX, hudLayout[37], Graphics.HCENTER | Graphics.VCENTER);
						int markX = hudLayout[34] + 16 + 5;
						// Bits 18 and 19 are the 0x40000 (scored) and 0x80000 (missed) marks that
						// state 5 writes in period 5, so 1 and 2 keep the same meaning as in
						// period 4.
						int firstResult = scores[2] >> 18 & 3;
						int secondResult = scores[3] >> 18 & 3;
						if (firstResult == 1) {
							GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[38], Graphics.HCENTER | Graphics.VCENTER);
						} else if (firstResult == 2) {
							GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[38], Graphics.HCENTER | Graphics.VCENTER);
						}

						if (secondResult == 1) {
							GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 0, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[37], Graphics.HCENTER | Graphics.VCENTER);
						} else if (secondResult == 2) {
							GameCanvas.drawRegionTransformed(GameCanvas.graphics, buttonImage, 7, 0, 7, 7, Sprite.TRANS_NONE, markX, hudLayout[37], Graphics.HCENTER | Graphics.VCENTER);
						}
					} else if (GameCanvas.cursorState[8] == 1) {
						// Overview map outline
						GameCanvas.graphics.setColor(16777215);
						GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 21, 30, 42);
						GameCanvas.graphics.drawRect(hudLayout[39], hudLayout[40] - 21, 30, 42);
						GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 12, 8, 24);
						GameCanvas.graphics.drawRect(hudLayout[39] + 30 - 8, hudLayout[40] - 12, 8, 24);
						GameCanvas.graphics.drawRect(hudLayout[39] - 30, hudLayout[40] - 4, 2, 8);
						GameCanvas.graphics.drawRect(hudLayout[39] + 30 - 2, hudLayout[40] - 4, 2, 8);
						GameCanvas.graphics.drawArc(hudLayout[39] - 5, hudLayout[40] - 5, 10, 10, 0, 360);
						// Bit 16 of paintCount decides which side's units draw last and so on top.
						if (!paused && 0 != (GameCanvas.paintCount & 16)) {
							drawUnits(0);
							drawUnits(1);
						} else {
							drawUnits(1);
							drawUnits(0);
						}

						// The ball marker is drawn last, over both sides' cursors.
						toScreen(RaceCourse.posX, RaceCourse.posY);
						drawMarker(mapScreenX, mapScreenY);
					}
				}
			} else if (GameCanvas.repaintFlag != 0) {
				GameCanvas.graphics.setColor(6710886);
				GameCanvas.graphics.fillRect(0, 0, 176, 20);
				GameCanvas.graphics.fillRect(0, 188, 176, 20);
				GameCanvas.graphics.setColor(3359812);
				GameCanvas.graphics.fillRect(0, 18, 176, 2);
				GameCanvas.graphics.fillRect(0, 188, 176, 2);
			}

			GameCanvas.tickMessage(104, true);
			if (0 != bannerTimer) {
				// Banner that opens, shows the score and status text, then closes
				if (bannerTimer <= 44) {
					int bandHeight;
					if (bannerTimer >= 42) {
						bandHeight = (44 - bannerTimer) * 17 / 2;
					} else if (2 < bannerTimer) {
						bandHeight = 17;
					} else {
						bandHeight = bannerTimer * 17 / 2;
					}

					int upper = 136 - (bandHeight >> 1);
					int lower = upper + bandHeight;
					if (2 < bannerTimer && bannerTimer < 42) {
						int textX = 0;
						int textWidth = GameCanvas.measureText(statusText) + 2;
						int lineWidth;
						// The two lines slide in at timer 41 and 40 (58 and 117 pixels wide), stay
						// full width, and slide out at 4 and 3. Example: timer 41 gives (42 - 41)
						// * 176 / 3 = 58.
						if (bannerTimer > 39) {
							lineWidth = (42 - bannerTimer) * 176 / 3;
							if (GameCanvas.screenMode != 128) {
								textX = (42 - bannerTimer) * textWidth / 3;
							}
						} else if (bannerTimer > 5) {
							lineWidth = 176;
							if (GameCanvas.screenMode != 128) {
								textX = textWidth;
							}
						} else {
							lineWidth = (bannerTimer - 2) * 176 / 3;
							if (GameCanvas.screenMode != 128) {
								textX = (bannerTimer - 2) * textWidth / 3;
							}
						}

						GameCanvas.graphics.setColor(13421772);
						GameCanvas.graphics.fillRect(176 - lineWidth, upper - 1, lineWidth, 1);
						GameCanvas.graphics.fillRect(0, lower, lineWidth, 1);
						if (GameCanvas.screenMode != 128) {
							// Outside mode 128 the status text slides in from the right edge when
							// bit 4 (a goal credited to team 1) is set, otherwise from the left.
							if ((inputFlags & 4) != 0) {
								textX = 176 - textX;
							} else {
								textX -= textWidth;
							}
						}

						// Icons, score and text appear only while the lines are at full width.
						if (lineWidth == 176) {
							GameCanvas.graphics.drawImage(GameCanvas.teamIcons[0], 20, 136, Graphics.VCENTER | Graphics.LEFT);
							GameCanvas.graphics.drawImage(GameCanvas.teamIcons[1], 156, 136, Graphics.VCENTER | Graphics.RIGHT);
							if (GameCanvas.screenMode == 128) {
								// Here the low 8 bits of scores[2] and [3] are the scores; mode
								// 5 adds scores[4] and [5].
								int firstScore = scores[2] & 255;
								int secondScore = scores[3] & 255;
								if (mode == 5) {
									firstScore += scores[4];
									secondScore += scores[5];
								}

								GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleCharMap);
								GameCanvas.drawText(String.valueOf(firstScore), 60, 136, Graphics.VCENTER | Graphics.RIGHT);
								GameCanvas.drawText(String.valueOf(secondScore), 116, 136, Graphics.VCENTER | Graphics.LEFT);
								GameCanvas.setFont(GameCanvas.textFont, GameCanvas.textCharMap);
								GameCanvas.drawText("-", 88, 136, Graphics.HCENTER | Graphics.VCENTER);
							} else {
								GameCanvas.setFont(GameCanvas.titleFont, GameCanvas.titleCharMap);
								// The scoring team's number blinks with bit 4 of paintCount: bit 8
								// marks a goal for team 0 and bit 4 a goal for team 1.
								if (paused || 0 == (inputFlags & 8) || 0 == (GameCanvas.paintCount & 4)) {
									GameCanvas.drawText(String.valueOf(scores[0]), 60, 136, Graphics.VCENTER | Graphics.RIGHT);
								}

								if (paused || 0 == (inputFlags & 4) || 0 == (GameCanvas.paintCount & 4)) {
									GameCanvas.drawText(String.valueOf(scores[1]), 116, 136, Graphics.VCENTER | Graphics.LEFT);
								}

								GameCanvas.setFont(GameCanvas.textFont, GameCanvas.textCharMap);
								GameCanvas.drawText("-", 88, 136, Graphics.HCENTER | Graphics.VCENTER);
								GameCanvas.drawText(statusText, textX + 1, lower + 6 + 2, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}

				if (!paused) {
					--bannerTimer;
				}
			}

			drawFade();
			if (!paused && !replaying) {
				if ((matchFlags & 8) == 0) {
					GameCanvas.confirmLabel = 349;
					GameCanvas.backLabel = -1;
					GameCanvas.drawSoftKeys();
				}

				if (0 == (GameCanvas.paintCount & 8)) {
					GameCanvas.graphics.setColor(1127219);
					GameCanvas.graphics.fillRect(171, 206, 1, 1);
					GameCanvas.graphics.fillRect(170, 205, 3, 1);
					GameCanvas.graphics.fillRect(169, 204, 5, 1);
					GameCanvas.graphics.fillRect(168, 203, 7, 1);
				}
			}

			if (!paused && 0 != (GameCanvas.keyState[4] & 64)) {
				paused = true;
			}
		}
	}

    // Formats the play time as minutes'seconds''hundredths.
    public static final String formatClock() {
        // elapsedTicks * 100 / 11 gives hundredths of a second, for example 737 -> 6700 ->
        // "01'07''00". Despite its name, "minutes" holds seconds and "seconds" holds hundredths.
        // The first field is not capped at 60.
        int clockSeconds = elapsedTicks * 100 / 11;
        String timeStr = new StringBuffer()
                .append((clockSeconds / 6000 < 10) ? new StringBuffer().append('0').append(Integer.toString(clockSeconds / 6000)).toString()
                        : (Object) Integer.toString(clockSeconds / 6000))
                .append("'").toString();
        int minutes = clockSeconds / 100 % 60;
        timeStr = new StringBuffer().append(timeStr)
                .append((minutes < 10) ? new StringBuffer().append('0').append(Integer.toString(minutes)).toString()
                        : (Object) Integer.toString(minutes))
                .append("''").toString();
        int seconds;
        return new StringBuffer().append(timeStr)
                .append((seconds = clockSeconds % 100) < 10
                        ? new StringBuffer().append('0').append(Integer.toString(seconds)).toString()
                        : (Object) Integer.toString(seconds))
                .toString();
    }


    public static final String formatElapsed(int clockSeconds) {
        // This overwrites elapsedTicks as a side effect.
        elapsedTicks = clockSeconds;
        return formatClock();
    }

    public static final byte[] loadBytes(int destOffset, int compressedSize) {
        return GameCanvas.readBytes(destOffset, compressedSize);
    }

    public static final short[] loadShorts(int destOffset, int compressedSize) {
        GameCanvas.loadData(destOffset, compressedSize);
        // Byte pairs are read big-endian, so bytes 0x01 0x02 give 258. An odd last byte is dropped
        // by the size shift.
        short[] result = new short[compressedSize >> 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (short) (((GameCanvas.resourceBytes[i << 1] & 255) << 8)
                    | (GameCanvas.resourceBytes[(i << 1) + 1] & 255));
        }
        return result;
    }

    public static final Image loadImage(int destOffset, int compressedSize) {
        return GameCanvas.loadSprite(destOffset, compressedSize);
    }

    public static final Image[] loadImages(int destOffset, int compressedSize) {
        GameCanvas.loadData(destOffset, compressedSize);
        // The block starts with a big-endian entry count, then one big-endian start offset per
        // entry, counted from the block's start. Each image runs to the next offset, the last one
        // to compressedSize, and an entry of length 0 or less stays null.
        int numEntries = ((GameCanvas.resourceBytes[0] & 255) << 8) | (GameCanvas.resourceBytes[1] & 255);
        int[] offsets = new int[numEntries];
        for (int i = 0, pos = 2; i < numEntries; i++, pos += 2) {
            offsets[i] = ((GameCanvas.resourceBytes[pos] & 255) << 8) | (GameCanvas.resourceBytes[pos + 1] & 255);
        }
        Image[] images = new Image[numEntries];
        for (int i = 0; i < images.length; i++) {
            int span = (i < images.length - 1) ? (offsets[i + 1] - offsets[i])
                    : (compressedSize - offsets[i]);
            if (span > 0) {
                images[i] = Image.createImage(GameCanvas.resourceBytes, offsets[i], span);
            }
        }
        return images;
    }

    public static final Image[] loadPatchedImages(int patchOffset, int sourceOffset,
            int patchLength, int crcOffset) {
        // Unlike loadImages, this reads resourceBytes as it already stands, and the last image
        // runs to the end of the buffer, not to a given size.
        int numEntries = ((GameCanvas.resourceBytes[0] & 255) << 8) | (GameCanvas.resourceBytes[1] & 255);
        int[] offsets = new int[numEntries];
        for (int i = 0, pos = 2; i < numEntries; i++, pos += 2) {
            offsets[i] = ((GameCanvas.resourceBytes[pos] & 255) << 8) | (GameCanvas.resourceBytes[pos + 1] & 255);
        }
        Image[] images = new Image[numEntries];
        for (int i = 0; i < images.length; i++) {
            int span = (i < images.length - 1) ? (offsets[i + 1] - offsets[i])
                    : (GameCanvas.resourceBytes.length - offsets[i]);
            if (span > 0) {
                // Each image gets the same patchLength bytes from decodedBytes at sourceOffset,
                // written patchOffset bytes into it. Its CRC is then recomputed, so a patched image
                // still decodes.
                System.arraycopy(GameCanvas.decodedBytes, sourceOffset, GameCanvas.resourceBytes,
                        offsets[i] + patchOffset, patchLength);
                int start = offsets[i];
                int crcPos = offsets[i] + patchOffset + crcOffset;
                // Recompute the CRC-32 of the patched chunk and store it big-endian at crcPos
                if (null == GameCanvas.crcTable) {
                    // Built once and kept in GameCanvas.crcTable for every later call.
                    GameCanvas.crcTable = new int[256];
                    for (int n = 0; n != 256; n++) {
                        int value = n;
                        for (int bit = 8; bit != 0; bit--) {
                            if (0 == (value & 1)) {
                                value >>>= 1;
                            } else {
                                value = 0xedb88320 ^ value >>> 1;
                            }
                        }
                        GameCanvas.crcTable[n] = value;
                    }
                }
                // The register starts at all ones and the stored result is its complement. The
                // range runs from 37 bytes into the image up to, but not including, crcPos.
                int crc = -1;
                for (int pos = start + 37; pos != crcPos; pos++) {
                    crc = GameCanvas.crcTable[(crc ^ GameCanvas.resourceBytes[pos]) & 0xff] ^ crc >>> 8;
                }
                int checksum = ~crc;
                GameCanvas.resourceBytes[crcPos] = (byte) (checksum >> 24);
                GameCanvas.resourceBytes[crcPos + 1] = (byte) (checksum >> 16);
                GameCanvas.resourceBytes[crcPos + 2] = (byte) (checksum >> 8);
                GameCanvas.resourceBytes[crcPos + 3] = (byte) checksum;
                images[i] = GameCanvas.createImage(start, span);
            }
        }
        return images;
    }

    public static void initAssets() {
        // The goal sprite's image, two 8-byte tables and six shorts all come from resource /t.
        // Both sprite parts share goalImage and the same region data, and this must run before
        // drawFrame uses shapeData rows 4 to 9.
        GameCanvas.openResource("/t");
        goalImage = GameCanvas.loadSprite(993, 1042);
        animData = GameCanvas.readBytes(2035, 8);
        byte[] boardData = GameCanvas.readBytes(2043, 8);
        pixelBuffer = loadShorts(2051, 12);
        goalSprite = new AnimatedSprite(2, boardData, pixelBuffer);
        goalSprite.setImage(0, goalImage);
        goalSprite.regionData[0] = animData;
        goalSprite.setImage(1, goalImage);
        goalSprite.regionData[1] = animData;
        goalSprite.startSequence(0, 0);
        goalSprite.setFrameDelay(1, true);
        GameCanvas.closeResource();

        int n = 4;
        short pixel1 = goalSprite.getWidth(1);
        short altPixel1 = goalSprite.getHeight(1);
        for (; n < 8; n++) {
            shapeData[n][7] = pixel1;
            shapeData[n][8] = altPixel1;
        }
        short pixel0 = goalSprite.getWidth(0);
        short altPixel0 = goalSprite.getHeight(0);
        // The x offset is part 0's width minus its absolute offset, added for row 8 and subtracted
        // for row 9. Both rows are lifted by the absolute y offset.
        int offsetX = pixel0 - FixedMath.abs(goalSprite.getOffsetX(0));
        shapeData[8][5] = (short) offsetX;
        shapeData[9][5] = (short) -offsetX;
        int offsetY = FixedMath.abs(goalSprite.getOffsetY(0));
        for (; n < 10; n++) {
            shapeData[n][6] = (short) -offsetY;
            shapeData[n][7] = pixel0;
            shapeData[n][8] = altPixel0;
        }
    }

    private static final void toScreen(int mapX, int mapY) {
        if (mirrored) {
            mapX = -mapX;
        }
        // (v * scale) >> 16 treats mapScaleX and mapScaleY as 16.16 scale factors. Map Y is
        // subtracted because screen Y grows downward. With scale 65536, mapX 0 lands 128 pixels
        // right of hudLayout[39].
        mapScreenX = hudLayout[39]
                + (((mapX + 128) * mapScaleX) >> 16);
        mapScreenY = hudLayout[40]
                - (((mapY + 128) * mapScaleY) >> 16);
    }

    public static final void drawMarker(int screenX, int screenY) {
        int selBase = 0;
        // Outline and fill use colors 2 and 3 only while paintCount bit 8 is set, and never
        // while paused outside activeIndex 21. So the marker blinks every 8 frames.
        if (!((paused && 21 != GameCanvas.activeIndex)
                || 0 == (GameCanvas.paintCount & 8))) {
            selBase = 2;
        }
        GameCanvas.graphics.setColor(markerColors[selBase]);
        GameCanvas.graphics.drawRect(screenX - 2, screenY - 2, 4, 4);
        GameCanvas.graphics.setColor(markerColors[1 + selBase]);
        GameCanvas.graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
    }

    public static final void drawCursor(int screenX, int screenY, int side) {
        if (side == 0) {
            // Side 0 draws a plus in the current side's color pair. Other values use pair side -
            // 1, so side must be 1 or 2 and playerIndex 0 or 1, or cursorColors is indexed past its
            // 4 entries.
            int c = GameCanvas.playerIndex << 1;
            GameCanvas.graphics.setColor(cursorColors[c]);
            GameCanvas.graphics.drawRect(screenX - 1, screenY - 2, 2, 4);
            GameCanvas.graphics.drawRect(screenX - 2, screenY - 1, 4, 2);
            GameCanvas.graphics.setColor(cursorColors[1 + c]);
            GameCanvas.graphics.fillRect(screenX - 1, screenY - 1, 3, 3);
            return;
        }
        int c = (side - 1) << 1;
        GameCanvas.graphics.setColor(cursorColors[c]);
        GameCanvas.graphics.drawRect(screenX - 1, screenY - 1, 2, 2);
        GameCanvas.graphics.setColor(cursorColors[1 + c]);
        GameCanvas.graphics.fillRect(screenX, screenY, 1, 1);
    }

    private static final void drawUnits(int side) {
        Car unit;
        int idx = 0 == side ? 0 : 11;
        int count = 11;
        while (count-- > 0) {
            if (!(unit = allUnits[idx]).finished) {
                toScreen(unit.posX, unit.posY);
                // The active unit and the player's pass target get the plus-shaped cursor in the
                // player's colours; every other unit gets its side's small dot.
                int mark = showActiveUnit && unit == activeUnit ? 0
                        : ((showPassTarget && unit == passTargets[GameCanvas.playerIndex]) ? 0
                                : (1 + unit.side));
                drawCursor(mapScreenX, mapScreenY, mark);
            }
            idx++;
        }
    }

    public static final void initReplay() {
        // Each slot receives a newly sized array per recorded frame, so the slots start empty.
        replayFrames = new int[110][];
        startRecording(false);
    }

    public static final void startRecording(boolean record) {
        // Resets the write head and the count. With record false, nothing is stored until
        // recordingOn is set again.
        recordingOn = record;
        recordHead = 0;
        recordedCount = 0;
    }

    public static final void beginPlayback(boolean auto) {
        replaying = true;
        playbackStopped = false;
        // At 110 recorded frames, playback starts at recordHead; otherwise it starts at 0.
        playbackPos = 110 == recordedCount ? recordHead : 0;
        autoReplay = auto;
        endHoldTicks = 0;
    }

    public static final void allocateArrays() {
        // Each intercepts row is [x, y, z, tick, distance, selected] for one side.
        intercepts = new int[2][6];
        interceptors = new Car[2];
        rankedUnits = new byte[2][11];
        zoneValues = new short[512];
        occupancy = new byte[512];
        markingWindowLocked = false;
        lanes = new int[2][3];
        passTargets = new Car[2];
        supportUnits = new Car[2];
        supportCells = new int[2];
        // -1 marks a support slot with no cell yet.
        supportCells[0] = supportCells[1] = -1;
        crossTargets = new Car[2];
    }

    // Fills the 32x16 zone values from one quadrant, mirrored and sign-flipped into the others.
    public static final void buildZoneValues() {
        for (int idx = 0; zoneBaseValues.length != idx; idx++) {
            // Example idx 16 (row 1, column 0, value 16): cell 48 (row 1, column 16) gets 16 and
            // cell 47 gets -16. Cell 464 (row 14, column 16) gets 16 and cell 463 gets -16.
            // Columns 16 to 31 hold the table and columns 15 down to 0 its negation, mirrored both
            // ways.
            zoneValues[16 + idx + ((idx >> 4) << 4)] = zoneBaseValues[idx];
            zoneValues[15 + ((idx >> 4) << 5)
                    - (idx & 15)] = (short) (-zoneBaseValues[idx]);
            zoneValues[16
                    + ((15 - (idx >> 4)) << 5)
                    + (idx & 15)] = zoneBaseValues[idx];
            zoneValues[15 + ((15 - (idx >> 4)) << 5)
                    - (idx & 15)] = (short) (-zoneBaseValues[idx]);
        }
    }

    private static final void addZoneValue(int cell, short amount) {
        if (cell == -1) {
            return;
        }
        // Half of amount, rounded toward zero for negatives as well, so -3 gives -1, not -2.
        short halfAmount = amount < 0
                ? (short) ((amount + 1) >> 1)
                : (short) (amount >> 1);
        // The cell gets the full amount and each of its eight neighbours gets half. Neighbours
        // across the grid edges are skipped by the range and row checks. Example: cell 33 with 16
        // adds 16 there and 8 to cells 0, 1, 2, 32, 34, 64, 65 and 66.
        zoneValues[cell] += amount;
        int baseCol = cell >> 5;
        int neighborIdx = neighborOffsets.length;
        while (neighborIdx >= 2) {
            int colDelta = neighborOffsets[--neighborIdx];
            int neighborCol;
            if ((neighborCol = cell + neighborOffsets[--neighborIdx] + (colDelta << 5)) >= 0
                    && neighborCol < 512
                    && (neighborCol >> 5) == (baseCol + colDelta)) {
                zoneValues[neighborCol] += halfAmount;
            }
        }
    }

    public static final void applyZoneValue(int cell, short amount) {
        if (cell == -1) {
            return;
        }
        short halfAmount = amount < 0
                ? (short) ((amount + 1) >> 1)
                : (short) (amount >> 1);
        // Column bit 16 marks the right half. The left half is stored negated by buildZoneValues,
        // so the amount is subtracted there to keep the same sign rule.
        if ((cell & 0x10) != 0) {
            zoneValues[cell] += amount;
        } else {
            zoneValues[cell] -= amount;
        }
        int baseCol = cell >> 5;
        int neighborIdx = neighborOffsets.length;

        while (neighborIdx >= 2) {
            int colDelta = neighborOffsets[--neighborIdx];
            int neighborCol;
            if ((neighborCol = cell + neighborOffsets[--neighborIdx] + (colDelta << 5)) >= 0
                    && neighborCol < 512
                    && (neighborCol >> 5) == (baseCol + colDelta)) {
                if ((neighborCol & 16) != 0) {
                    zoneValues[neighborCol] += halfAmount;
                } else {
                    zoneValues[neighborCol] -= halfAmount;
                }
            }
        }
    }

    public static final void setFocusUnit(Car unit) {
        if (unit == null) {
            return;
        }

        // Only units of the player's side can take focus, and setting the current one again does
        // nothing. The five-tick focusTimer stops updateFocus from switching straight away.
        if (unit.side != GameCanvas.playerIndex
                || activeUnit == unit) {
            return;
        }
        GameCanvas.clearPressedKeys();
        activeUnit = unit;
        focusTimer = 5;
    }


    private static final void updateFocus() {
        Car[] twoNearest;

        // While autoFocus is set or focusTimer runs, the current active unit keeps the focus.
        if (null != activeUnit
                && (autoFocus || 0 < focusTimer)) {
            focusTimer--;
            return;
        }

        Car unit = interceptors[GameCanvas.playerIndex];
        // With no interceptor on the player's side, or a flagged one outside state 8, focus goes
        // to the unit nearest the ball. The second nearest is preferred when the nearest is
        // flagged.
        if (unit == null
                || (unit.flags & 1) != 0
                && actionState != 8) {

            twoNearest = findNearestUnits(GameCanvas.playerIndex, 2, 0,
                    true, true);
            if (twoNearest[0] != null) {
                if (twoNearest[1] != null
                        && (twoNearest[0].flags & 1) != 0
                        && actionState != 8) {
                    setFocusUnit(twoNearest[1]);
                } else {
                    setFocusUnit(twoNearest[0]);
                }
            }
            return;
        }

        // Otherwise the interceptor takes focus in several cases: there is no active unit, or the
        // player's side lacks the selection. It also does when the active unit lacks ballReach bit
        // 2, or lacks bit 4 while the interceptor's ballDistance is under twice the active unit's,
        // or the ball is at height 72 or more.
        if (activeUnit == null
                || intercepts[GameCanvas.playerIndex][5]
                        == 0
                || (activeUnit.ballReach & 4) == 0
                        && unit.ballDistance < (activeUnit.ballDistance << 1)
                || (activeUnit.ballReach & 2) == 0
                || RaceCourse.posZ >= 72) {

            setFocusUnit(unit);
        }
    }

    private static final void setMarkingWindow(int index, int dir) {
        if (markingWindowLocked) {
            return;
        }
        // dir 0 keeps 400 units behind RaceCourse.posX and the view width ahead, dir 1 is the mirror, and
        // any other value centers on RaceCourse.posX.
        if (dir == 0) {
            minX = RaceCourse.posX - 400;
            maxX = RaceCourse.posX + sideParams[index][0];
        } else if (dir == 1) {
            minX = RaceCourse.posX - sideParams[index][0];
            maxX = RaceCourse.posX + 400;
        } else {
            minX = RaceCourse.posX - (sideParams[index][0] >> 1);
            maxX = RaceCourse.posX + (sideParams[index][0] >> 1);
        }
        maxY = 8704;
        minY = -maxY;
        // Clamping keeps the window width while holding it inside -13440..13440. For example,
        // RaceCourse.posX -13300 with dir 0 gives minX -13440.
        if (minX < -13440) {
            minX = -13440;
            maxX = -13440 + sideParams[index][0];
        } else if (maxX > 13440) {
            minX = 13440 - sideParams[index][0];
            maxX = 13440;
        }
        // This setter leaves the lock clear, so it can run again on later ticks; only
        // setMarkingWindowFixed sets the lock.
        markingWindowLocked = false;
    }

    private static final void setMarkingWindowFixed(int left, int top) {
        if (markingWindowLocked) {
            return;
        }
        // The window is 6720 wide and 4352 tall, hanging down from top, and is kept inside ±13440
        // in x. State 9 passes restartX - 3360, which centres it on the throw-in point.
        minX = left;
        maxX = left + 6720;
        maxY = top;
        minY = top - 4352;
        if (minX < -13440) {
            minX = -13440;
            maxX = -13440 + 6720;
        } else if (maxX > 13440) {
            minX = 13440 - 6720;
            maxX = 13440;
        }
        // Once locked, both window setters do nothing until allocateArrays clears the lock.
        markingWindowLocked = true;
    }

    public static final void setCellCenter(int cell) {
        // Cells are 896 wide from x = -14336 and 1243 tall downward from y = 9944. The point is
        // the cell center, so cell 33 gives (-12992, 8080).
        cellCenterX = ((cell & 31) * 896)
                + -14336 + 448;
        cellCenterY = 9944
                - ((cell >> 5) * 1243) - 621;
    }

    // Maps a position to its cell in the 32x16 grid, or -1 when outside.
    public static final int cellAt(int mapX, int mapY) {
        // Example: (0, 0) gives column 16 and row 8, which is cell 272. Division truncates toward
        // zero, so x from -15231 to -14337 also lands in column 0, and y up to 11186 in row 0.
        int col = (mapX + 14336) / 896;
        int row = (9944 - mapY) / 1243;
        if (col < 0
                || col >= 32
                || row < 0
                || row >= 16) {
            return -1;
        }
        return col + (row << 5);
    }

    private static final Car findNearestUnit(int side,
            int flagMask,
            boolean refPos,
            boolean fallback) {
        // Units with any flagMask bit in their flags are skipped. refPos measures from the ball to
        // the unit's position, otherwise to its home point. With fallback, a search with the
        // inverted mask runs when no unit qualified.
        int start = 0 == side ? 0 : 11;
        // Mask bit 512 also skips lastToucher. In the fallback call the mask is inverted, so that
        // rule flips as well.
        int noTransform = (flagMask & 512) != 0 ? 1 : 0;
        Car nearestUnit = null;
        int nearestDist = 8388607;
        int idx = start + 11;
        while (idx-- > start) {
            Car unit;
            if ((allUnits[idx].flags & flagMask) != 0
                    || (unit = allUnits[idx]).finished
                    || (noTransform != 0
                            && unit == lastToucher)) {
                continue;
            }
            int currX = RaceCourse.posX;
            int currY = RaceCourse.posY;
            int dx;
            int dy;
            if (refPos) {
                dx = currX - unit.posX;
                dy = currY - unit.posY;
            } else {
                dx = currX - unit.homeX;
                dy = currY - unit.homeY;
            }
            int dist;
            if ((dist = FixedMath.distance(dx, dy))
                    < nearestDist) {
                nearestDist = dist;
                nearestUnit = unit;
            }
        }
        if (null == nearestUnit && fallback) {
            nearestUnit = findNearestUnit(side, ~flagMask,
                    refPos, false);
        }
        return nearestUnit;
    }

    public static final Car[] findNearestUnits(int side,
            int numUnits,
            int flagMask,
            boolean refPos,
            boolean fallback) {
        Car[] units = new Car[numUnits];
        int[] distances = new int[numUnits];
        int start = 0 == side ? 0 : 11;
        int noTransform = (flagMask & 512) != 0 ? 1 : 0;
        int filled = 0;
        distances[0] = 8388607;
        int idx = start + 11;
        while (idx-- > start) {
            Car unit;
            if ((allUnits[idx].flags & flagMask) == 0
                    && !(unit = allUnits[idx]).finished
                    && (noTransform == 0
                            || unit != lastToucher)) {
                if (filled < units.length) {
                    filled++;
                }
                int currX = RaceCourse.posX;
                int currY = RaceCourse.posY;
                int dx;
                int dy;
                if (refPos) {
                    dx = currX - unit.posX;
                    dy = currY - unit.posY;
                } else {
                    dx = currX - unit.homeX;
                    dy = currY - unit.homeY;
                }
                int dist = FixedMath.distance(dx, dy);
                // Insertion into the list kept sorted by distance
                int slot = filled;
                while (slot-- > 0 && dist < distances[slot]) {
                    if (slot + 1 < units.length) {
                        distances[slot + 1] = distances[slot];
                        units[slot + 1] = units[slot];
                    }
                    distances[slot] = dist;
                    units[slot] = unit;
                }
            }
        }
        // When fewer units qualified than requested and fallback is set, the remaining slots are
        // filled from a search with the inverted mask.
        if (filled < units.length && fallback) {
            int total = units.length - filled;
            Car[] extra = findNearestUnits(
                    side,
                    total,
                    ~flagMask,
                    refPos, false);
            for (int slot = 0; slot < total; slot++) {
                units[filled++] = extra[slot];
            }
        }
        return units;
    }

    private static final void updateCrossTarget(int side) {
        Car unit;
        if ((unit = interceptors[side]) == null) {
            crossTargets[side] = null;
            return;
        }
        int mapX = unit.posX;
        int mapY = unit.posY;
        // Only an interceptor beyond ±6400 toward the goal it attacks and out wide (|y| at least
        // 5161) gets a cross target. The aim point is at x ±10624, 8704 across the pitch from the
        // interceptor, so y -6000 gives aim y 2704.
        if ((mapY > -5161 && mapY < 5161
                || side == 0 && mapX < 6400
                || side == 1 && mapX > -6400)) {
            crossTargets[side] = null;
            return;
        }

        int entryCornerX = 0 == side ? 10624 : -10624;
        int entryCornerY = 0 > mapY ? mapY + 8704 : mapY - 8704;
        byte[] row = rankedUnits[side];
        for (int slot = 0; slot < 11; slot++) {
            Car ally;
            // Finished units have no cell, so the ranking puts them after every active unit, and
            // the first finished one ends the scan. The first ranked unit within 3072 of the aim
            // point becomes the target, or the interceptor itself when none is.
            if ((ally = allUnits[row[slot]]).finished) {
                break;
            }
            int dx = ally.posX - entryCornerX;
            int dy = ally.posY - entryCornerY;
            int dist = FixedMath.distance(dx, dy);
            if (dist < 0xc00) {
                crossTargets[side] = ally;
                return;
            }
        }
        crossTargets[side] = unit;
    }

	private static final void assignMarkers(boolean force) {
		// Relinking is skipped only when the side is unchanged, force is false and the low
		// four bits of paintCount are nonzero.
		if (currentSide == otherSide && !force && (GameCanvas.paintCount & 0xf) != 0) {
			return;
		}
		// otherSide's block supplies the markers (eligibleStart) and the other block the units to
		// be marked (eligibleBase). The window runs from 400 beyond the ball back toward the
		// marking side's goal for sideParams[side][0].
		int eligibleStart;
		int eligibleBase;
		currentSide = otherSide;
		// The current side decides which block of units is linked to which.
		if (currentSide == 0) {
			eligibleStart = 0;
			eligibleBase = 11;
		} else {
			eligibleStart = 11;
			eligibleBase = 0;
		}
		if (currentSide == 0) {
			setMarkingWindow(currentSide, 1);
		} else {
			setMarkingWindow(currentSide, 0);
		}
		// Clear every unit's link.
		for (int slot = allUnits.length; slot-- > 0;) {
			allUnits[slot].markPartner = null;
		}
		Car reserved = null;
		// The last toucher claims a target first with forceEnemyOnly, before the regular
		// candidates take theirs.
		if (lastToucher != null && lastToucher == interceptors[1 - currentSide] && (currentSide == 1) ^ lastToucher.posX < lanes[currentSide][2]) {
			reserved = lastToucher;
			linkNearestUnit(eligibleStart, reserved, true, true);
		}
		// In open play (state 2) every marker must also be within its mark range of the attacker.
		boolean allowCrossSide = actionState == 2;
		for (int i = 11; i-- > 0;) {
			Car candidate = allUnits[eligibleBase + i];
			// Flagged units, units outside the window, units past the offside limit (lineFlags bit
			// 1), finished units and the reserved toucher are not marked in this loop.
			if ((candidate.flags & 1) != 0 || candidate.posX < minX || candidate.posX > maxX || candidate.posY < minY || candidate.posY > maxY || (candidate.lineFlags & 1) != 0 || candidate.finished || candidate == reserved) {
				continue;
			}
			linkNearestUnit(eligibleStart, candidate, allowCrossSide, false);
		}
		if (reserved != null) {
			reserved.markPartner = null;
			linkNearestUnit(eligibleStart, reserved, true, false);
		}
	}

	private static final void linkNearestUnit(int baseIndex, Car source, boolean checkRange, boolean forceEnemyOnly) {
		int bestDist = 8388607;
		for (int i = 0; i < 11; i++) {
			Car target = allUnits[baseIndex + i];
			// A marker must be in action 17, unlinked, unflagged and unfinished. With
			// forceEnemyOnly it must also not stand beyond the source toward the goal that the
			// marker's side attacks.
			if (target.action != 17 || target.markPartner != null || (target.flags & 1) != 0 || target.finished || forceEnemyOnly && (target.side == 1) ^ target.posX > source.posX) {
				continue;
			}
			if (checkRange) {
				int dx = source.posX - target.homeX;
				int dy = source.posY - target.homeY;
				if (FixedMath.abs(dx) > target.getMarkRangeX() || FixedMath.abs(dy) > target.getMarkRangeY()) {
					continue;
				}
			}
			int dist = FixedMath.distance(source.posX - target.posX, source.posY - target.posY);
			// A closer marker replaces the previous one, whose link is cleared, so the source ends
			// linked to the nearest eligible marker.
			if (dist < bestDist) {
				if (source.markPartner != null) {
					source.markPartner.markPartner = null;
				}
				source.markPartner = target;
				target.markPartner = source;
				bestDist = dist;
			}
		}
	}

	/**
	 * At least one unit on the side must be unfinished, or this loop never returns. The scan moves
	 * downward from slot 10 - shootoutRound % 11.
	 */
	private static Car nextShootoutTaker() {
		int baseIndex;
		if (side == 0) {
			baseIndex = 0;
		} else {
			baseIndex = 11;
		}
		int index = 11 - shootoutRound % 11;
		while (true) {
			if (index == 0) {
				index = 10;
			} else {
				index--;
			}
			Car candidate = allUnits[index + baseIndex];
			if (!candidate.finished) {
				return candidate;
			}
		}
	}

	private static final void startCelebration() {
		// In state 16 every unflagged unit celebrates, gathering at x ±6720 in the leader's half
		// and y 8704. For a goal, the leader is the last toucher or last kicker if one is on the
		// scoring team, else the scoring team's unit nearest the ball.
		Car.setSpeedCap(181);
		if (actionState == 16) {
			Car.groupLeader = findNearestUnit(GameCanvas.playerIndex, 1, true, true);
			for (int slot = allUnits.length; slot-- > 0;) {
				Car unit = allUnits[slot];
				if ((unit.flags & 1) != 0) {
					continue;
				}
				allUnits[slot].pickStyle(false);
				allUnits[slot].setState(37, false);
			}
			if (Car.groupLeader.posX < 0) {
				Car.groupGoalX = -6720;
			} else {
				Car.groupGoalX = 6720;
			}
			Car.groupGoalY = 8704;
			return;
		}
		// (inputFlags & 4) == 0 means team 0 scored, so the XOR is true exactly when the unit's
		// side is the scoring team.
		if ((inputFlags & 4) == 0 ^ (lastToucher.side == 1)) {
			Car.groupLeader = lastToucher;
		} else if (lastKicker != null && (inputFlags & 4) == 0 ^ (lastKicker.side == 1)) {
			Car.groupLeader = lastKicker;
		} else {
			Car.groupLeader = findNearestUnit(1 - lastToucher.side, 1, true, true);
		}
		Car.groupLeader.pickStyle(true);
		Car.groupLeader.setState(37, false);
		int kind;
		// A style of 5 is passed to the group as 3, and other values are passed unchanged.
		if (Car.groupLeader.style == 5) {
			kind = 3;
		} else {
			kind = Car.groupLeader.style;
		}
		// The four units nearest the ball on the leader's side, with flagged units left out, join
		// in with the leader's style.
		Car[] group = findNearestUnits(Car.groupLeader.side, 4, 1, true, true);
		for (int slot = group.length; slot-- > 0;) {
			if (group[slot] == Car.groupLeader) {
				continue;
			}
			group[slot].style = kind;
			group[slot].setState(37, false);
		}
		// The loop covers allUnits[12 - slot] up to [21 - slot]. A leader with slot 0 covers units
		// 12 to 21, and slot 11 covers units 1 to 10.
		int lo = 11 - Car.groupLeader.slot + 1;
		int hi = 11 - Car.groupLeader.slot + 11;
		while (hi-- > lo) {
			allUnits[hi].setState(37, false);
		}
		// A style 0 leader keeps its own y as the goal point, while the others head for y ±7904 on
		// their wing. x is clamped to ±11840.
		if (Car.groupLeader.style == 0) {
			Car.groupGoalY = Car.groupLeader.posY;
		} else if (Car.groupLeader.posY > 0) {
			Car.groupGoalY = 7904;
		} else {
			Car.groupGoalY = -7904;
		}
		if (Car.groupLeader.posX < -11840) {
			Car.groupGoalX = -11840;
		} else if (Car.groupLeader.posX > 11840) {
			Car.groupGoalX = 11840;
		} else {
			Car.groupGoalX = Car.groupLeader.posX;
		}
		Car.groupSpread = 0;
	}

	private static final void placePenalty(Car taker) {
		// The ball goes on the spot, 10624 toward the attacked goal, and the camera goes 11904
		// toward it and is held there by viewTarget.
		if (side == 0) {
			viewX = 11904;
			RaceCourse.setPosition(10624, 0, 36, true);
		} else {
			viewX = -11904;
			RaceCourse.setPosition(-10624, 0, 36, true);
		}
		viewY = 0;
		followedUnit = null;
		viewTarget = new int[2];
		viewTarget[0] = viewX;
		viewTarget[1] = viewY;
		Car.setSpeedCap(136);
		// The keeper is always the first unit of otherSide.
		Car keeper = allUnits[otherSide * 11];
		// The taker stands 512 behind the ball at y 256 and the keeper on the goal line at x
		// ±13440. Their headings 0 and 128 face opposite ways.
		if (side == 0) {
			taker.posX = RaceCourse.posX - 512;
			taker.posY = 256;
			taker.heading = 0;
			keeper.posX = 13440;
			keeper.posY = 0;
			keeper.heading = 128;
		} else {
			taker.posX = RaceCourse.posX + 512;
			taker.posY = 256;
			taker.heading = 128;
			keeper.posX = -13440;
			keeper.posY = 0;
			keeper.heading = 0;
		}
		interceptors[side] = taker;
		interceptors[otherSide] = keeper;
		// The player controls whichever of the two is on the player's side, and each role has its
		// own pair of states.
		if (taker.side == GameCanvas.playerIndex) {
			taker.setState(7, true);
			keeper.setState(36, true);
			setFocusUnit(taker);
		} else {
			taker.setState(28, true);
			keeper.setState(11, true);
			setFocusUnit(keeper);
		}
		Car.setSideForces(66, 0);
		Car.setSideForces(66, 1);
	}

	/**
	 * The copy object is prev.substitutionPartner. Its substitutionPartner is cleared after use and it replaces prev in
	 * allUnits at lineupIndex + slot.
	 */
	public static final Car copyUnit(Car prev) {
		Car copy = prev.substitutionPartner;
		copy.lineupIndex = prev.lineupIndex;
		copy.flags = prev.flags;
		copy.posX = prev.posX;
		copy.posY = prev.posY;
		copy.homeX = prev.homeX;
		copy.homeY = prev.homeY;
		copy.pitchCell = prev.pitchCell;
		copy.enabled = prev.enabled;
		copy.substitutionRole = 0;
		copy.substitutionPartner = null;
		if ((copy.flags & 1) != 0) {
			copy.setState(32, true);
		} else {
			copy.setState(17, true);
		}
		copy.resetSteerMode();
		prev.sprite = null;
		copy.initSprite();
		allUnits[copy.lineupIndex + copy.slot] = copy;
		GameCanvas.swapPlayers(prev.cellIndex, copy.cellIndex);
		return copy;
	}

	public static final void restoreUnits(boolean restoreAll, boolean markDamaged) {
		// Works on the opponent block (units 11 to 21 when the player is side 0). Unless
		// restoreAll, units at or beyond cursorState[20] are finished and the ones below it come
		// back. With markDamaged, returning units also regain their previous state, and units
		// without one go back to their home point.
		int baseIndex;
		if (GameCanvas.playerIndex == 0) {
			baseIndex = 11;
		} else {
			baseIndex = 0;
		}
		for (int i = 0; i < 11; i++) {
			Car shadow = allUnits[i + baseIndex];
			if (!restoreAll && i >= GameCanvas.cursorState[20]) {
				shadow.finished = true;
				continue;
			}
			if (!shadow.finished) {
				continue;
			}
			shadow.finished = false;
			if (!markDamaged) {
				continue;
			}
			if (shadow.pendingAction == -1) {
				if (shadow.previousAction == -1 || shadow.previousAction == 38 || shadow.previousAction == 19) {
					if ((shadow.flags & 1) != 0) {
						shadow.setState(32, true);
					} else {
						shadow.setState(17, true);
					}
				} else {
					shadow.setState(shadow.previousAction, true);
				}
			}
			if (shadow.previousAction != -1) {
				continue;
			}
			shadow.posX = shadow.homeX;
			shadow.posY = shadow.homeY;
		}
	}

	// Reorders the units by the formation table and copies the units marked for copying.
	private static final void reorderUnits(int baseSlot) {
		// squads holds 16 cars per side and allUnits 11, so position offset of side baseSlot takes
		// squads[offset + 16 * baseSlot].
		int formationBase = baseSlot << 4;
		int unitBase = baseSlot * 11;
		int[][] snapshots = new int[11][];
		int storedCount = 0;
		String[] duplicateLabels = new String[6];
		for (int offset = 0; offset < 11; offset++) {
			Car cell = GameCanvas.squads[offset + formationBase];
			Car unit = allUnits[offset + unitBase];
			// When a different car now owns the position, the squad car's fields are saved under
			// its old lineupIndex for positions 0 to 9. The newcomer then takes the fields saved
			// for this position, or the current unit's when none were saved.
			if (cell != unit) {
				if (offset < 10) {
					int[] data = new int[6];
					data[0] = cell.flags;
					data[1] = cell.posX;
					data[2] = cell.posY;
					data[3] = cell.homeX;
					data[4] = cell.homeY;
					data[5] = cell.pitchCell;
					snapshots[cell.lineupIndex] = data;
				}
				int oldFlags = cell.flags;
				int[] data = snapshots[offset];
				if (data == null) {
					cell.flags = unit.flags;
					cell.posX = unit.posX;
					cell.posY = unit.posY;
					cell.homeX = unit.homeX;
					cell.homeY = unit.homeY;
					cell.pitchCell = unit.pitchCell;
				} else {
					cell.flags = data[0];
					cell.posX = data[1];
					cell.posY = data[2];
					cell.homeX = data[3];
					cell.homeY = data[4];
					cell.pitchCell = data[5];
				}
				cell.lineupIndex = offset;
				if (cell.substitutionRole != 2) {
					allUnits[offset + unitBase] = cell;
					// A car that becomes or stops being flagged gets a new sprite and the matching
					// idle state: 32 when flagged, 17 otherwise.
					if ((cell.flags & 1) != 0) {
						cell.initSprite();
						cell.setState(32, true);
					} else if ((oldFlags & 1) != 0) {
						cell.initSprite();
						cell.setState(17, true);
					}
					continue;
				}
			}
			if (cell.substitutionRole != 2) {
				continue;
			}
			// Cars with substitutionRole 2 are replaced through copyUnit by their partner, and
			// both names are kept for the label box.
			Car copy = copyUnit(cell);
			duplicateLabels[storedCount++] = cell.label;
			duplicateLabels[storedCount++] = copy.label;
		}
		// Labels show for 33 unpaused frames, except in periods 4 and 5, with incoming names
		// first. duplicateLabels holds six names, which is three swaps.
		if (storedCount > 0 && mode != 4 && mode != 5) {
			labels = new String[storedCount];
			int half = storedCount >> 1;
			for (int i = 0; i < half; i++) {
				labels[i] = duplicateLabels[(i << 1) + 1];
				labels[i + half] = duplicateLabels[i << 1];
			}
			labelTimer = 33;
		}
	}

	public static final void syncStatus(boolean freezeAtZero) {
		if (freezeAtZero) {
			// Keeps only the bits in 0xfc0 of the opponent's teamData[2], then sets a value picked
			// by the opponent's goal difference against the player.
			GameCanvas.teamData[GameCanvas.opponentIndex][2] &= 0xfc0;
			int diff = scores[GameCanvas.opponentIndex] - scores[GameCanvas.playerIndex];
			if (diff <= -2) {
				GameCanvas.teamData[GameCanvas.opponentIndex][2] |= 9;
			} else if (diff == -1) {
				GameCanvas.teamData[GameCanvas.opponentIndex][2] |= 25;
			} else if (diff == 0) {
				GameCanvas.teamData[GameCanvas.opponentIndex][2] |= 4096;
			} else if (diff == 1) {
				GameCanvas.teamData[GameCanvas.opponentIndex][2] |= 38;
			} else {
				GameCanvas.teamData[GameCanvas.opponentIndex][2] |= 29;
			}
		}
		// Track data is rebuilt only for a side whose cached value differs from teamData.
		boolean dirty0 = Car.formationIds[GameCanvas.playerIndex] != GameCanvas.teamData[GameCanvas.playerIndex][2];
		boolean dirty1 = Car.formationIds[GameCanvas.opponentIndex] != GameCanvas.teamData[GameCanvas.opponentIndex][2];
		if (dirty0 || dirty1) {
			if (!freezeAtZero) {
				GameCanvas.loadFormations();
			}
			GameCanvas.openResource("/s");
			GameCanvas.loadData(0, 366);
			GameCanvas.closeResource();
			if (dirty0) {
				Car.loadFormation(GameCanvas.playerIndex);
			}
			if (dirty1) {
				Car.loadFormation(GameCanvas.opponentIndex);
			}
			GameCanvas.releaseData();
			GameCanvas.formationPositions = null;
			GameCanvas.formationGroups = null;
			GameCanvas.currentProfile = null;
		}
	}

	private static final int signedMin(int signBit, int a, int b) {
		// With signBit 0 this is min(a, b); with 1 it is max(a, -b), the same clamp mirrored to
		// the negative side. signedMax likewise gives max(a, b) or min(a, -b). Example:
		// signedMin(1, -12000, 9344) gives -9344.
		if (signBit == 0) {
			if (a < b) {
				return a;
			}
			return b;
		}
		if (a > -b) {
			return a;
		}
		return -b;
	}

	private static final int signedMax(int signBit, int a, int b) {
		if (signBit == 0) {
			if (a > b) {
				return a;
			}
			return b;
		}
		if (a < -b) {
			return a;
		}
		return -b;
	}

	public static final void setActiveSide(int sideIndex, boolean swapped) {
		// swapped gives the other side, so addGoal(team, true) hands the restart to the team that
		// conceded.
		if (sideIndex == 0 ^ swapped) {
			side = 0;
			otherSide = 1;
		} else {
			side = 1;
			otherSide = 0;
		}
	}

	private static final void applyMirror(boolean mirror) {
		// mirrorFormation runs only when the flag changes, so repeated calls with the same value do
		// not flip the track back.
		if (mirrored != mirror) {
			mirrored = mirror;
			Car.mirrorFormation();
		}
		if (mirrored) {
			Car.leftKeys = 74760;
			Car.rightKeys = 18692;
		} else {
			Car.leftKeys = 18692;
			Car.rightKeys = 74760;
		}
	}

    public static final void setupFreeKick(Car selected) {
        int targetX = restartX;
        int targetY = restartY;
        // A restart in the kicking side's own box (x beyond ±9216 at its defended end, |y| under
        // 5161) goes to a unit whose flags are 0 or 1 (mask 254). Inside the smaller area it is
        // moved out to x ±12032, y ±2345.
        if ((side == 1 && targetX > 9216 || side == 0 && targetX < -9216) && targetY < 5161 && targetY > -5161) {
            if (selected == null) {
                setPieceTaker = findNearestUnit(side, 254, false, true);
            } else {
                setPieceTaker = selected;
            }

            if ((targetX > 12032 || targetX < -12032) && targetY < 2345 && targetY > -2345) {
                if (targetX > 0) {
                    targetX = 12032;
                } else {
                    targetX = -12032;
                }

                if (targetY > 0) {
                    targetY = 2345;
                } else {
                    targetY = -2345;
                }
            }
        } else {
            if (selected == null) {
                // Elsewhere the taker is the unit whose home is nearest and which has none of bits
                // 1, 2 and 4, and the spot is kept on the pitch.
                setPieceTaker = findNearestUnit(side, 7, false, true);
            } else {
                setPieceTaker = selected;
            }

            if (targetX < -13440) {
                targetX = -13440;
            } else if (targetX > 13440) {
                targetX = 13440;
            }

            if (targetY < -8704) {
                targetY = -8704;
            } else if (targetY > 8704) {
                targetY = 8704;
            }
        }

        RaceCourse.setPosition(targetX, targetY, 36, true);
        // deltaX and deltaY point from the ball to the centre of the attacked goal at x ±13440.
        int deltaX;
        if (side == 0) {
            deltaX = 13440 - targetX;
        } else {
            deltaX = -13440 - targetX;
        }

        int deltaY = -targetY;
        // In the attacking half beyond ±3200 a wall is planned: two units beyond ±9216, four in
        // the central strip with deltaY moved by 1093, and three out wide.
        if (side == 0 && targetX > 3200) {
            savedTarget[1] = 0;
            if (targetX > 9216) {
                frontCount = 2;
                if (GameCanvas.screenMode == 32) {
                    savedTarget[0] = 12160;
                } else {
                    savedTarget[0] = 10880;
                }
            } else if (targetY <= 5161 && targetY >= -5161) {
                frontCount = 4;
                savedTarget[0] = 12160;
                if (targetY < 0) {
                    deltaY -= 1093;
                } else {
                    deltaY += 1093;
                }
            } else {
                frontCount = 3;
                savedTarget[0] = 12160;
            }
        } else if (side == 1 && targetX < -3200) {
            savedTarget[1] = 0;
            if (targetX < -9216) {
                frontCount = 2;
                savedTarget[0] = -10880;
            } else if (targetY <= 5161 && targetY >= -5161) {
                frontCount = 4;
                savedTarget[0] = -12160;
                if (targetY < 0) {
                    deltaY -= 1093;
                } else {
                    deltaY += 1093;
                }
            } else {
                frontCount = 3;
                savedTarget[0] = -12160;
            }
        } else {
            frontCount = 0;
        }

        if (GameCanvas.screenMode == 32) {
            startRecording(true);

            // Of the first block, only setPieceTaker stays unfinished. In the second block, unit 11
            // depends on SHOT_SETUPS, and units 12..21 stay unfinished only up to frontCount.
            for(int index = 0; index < 11; ++index) {
                allUnits[index].finished = setPieceTaker != allUnits[index];
            }

            // Zeroing frontCount here sends placement into the frontCount == 0 branch, even though
            // savedTarget and deltaY were already set for a front.
            if (SHOT_SETUPS[shotIndex][2] == 0) {
                frontCount = 0;
            }

            allUnits[11].finished = SHOT_SETUPS[shotIndex][3] == 0;

            for(int index = 1; index < 11; ++index) {
                allUnits[index + 11].finished = index > frontCount;
            }
        }

        // Example: a ball 5000 from goal gives scale 26, so the view target sits about 507 units
        // from the ball toward goal. The max keeps a zero distance out of the divisor.
        int distance = FixedMath.max(FixedMath.distance(deltaX, deltaY), 1);
        int scale = 131072 / distance;
        viewTarget = new int[2];
        viewTarget[0] = targetX + (deltaX * scale >> 8);
        viewTarget[1] = targetY + (deltaY * scale >> 8);
        if (selected != null) {
            viewX = viewTarget[0];
            viewY = viewTarget[1];
            viewVelX = 0;
            viewVelY = 0;
        }

        // Without a wall, both formations pack between the ball and x ±9216 in the central strip.
        // Outside mode 32, stateStep 3 skips the camera tour and waits for the kick.
        if (frontCount == 0) {
            if (side == 0) {
                Car.placeFormation(0, targetX + 1280, 9216, -5161, 5161);
                Car.placeFormation(1, targetX + 2560, 9216, -5161, 5161);
            } else {
                Car.placeFormation(0, -9216, targetX - 2560, -5161, 5161);
                Car.placeFormation(1, -9216, targetX - 1280, -5161, 5161);
            }

            Car.resetPositions();
            if (GameCanvas.screenMode != 32) {
                stateStep = 3;
            } else {
                stateStep = 0;
                stateTimer = 16;
            }
        } else {
            // The y band leans away from the ball's wing: a ball at negative y uses -2345 to 5161.
            int minY;
            int maxY;
            if (targetY >= -5161 && targetY <= 5161) {
                if (targetY < 0) {
                    minY = -2345;
                    maxY = 5161;
                } else {
                    minY = -5161;
                    maxY = 2345;
                }
            } else {
                minY = -3753;
                maxY = 3753;
            }

            if (side == 0) {
                Car.placeFormation(0, 0, 12032, minY, maxY);
                Car.placeFormation(1, 9216, 12032, minY, maxY);
            } else {
                Car.placeFormation(0, -12032, -9216, minY, maxY);
                Car.placeFormation(1, -12032, 0, minY, maxY);
            }

            Car.resetPositions();
            // The wall stands 599552 / 256 = 2342 units from the ball toward goal, the same as
            // otherSide's keep-away distance below. step gives 256 units across the line of the
            // kick.
            int wallDistance = 599552 / distance;
            int wallX = targetX + (deltaX * wallDistance >> 8);
            int wallY = targetY + (deltaY * wallDistance >> 8);
            int step = 65536 / distance;
            // First slot of a row laid out across the direction (deltaX, deltaY)
            int slotX = wallX + (deltaY * step * (frontCount - 1) >> 9);
            int slotY = wallY - (deltaX * step * (frontCount - 1) >> 9);
            int roleMask;
            if (GameCanvas.screenMode == 32) {
                roleMask = 1;
            } else {
                roleMask = 7;
            }

            // Mode 32 walls may use any unflagged unit (mask 1); otherwise units with bit 1, 2 or
            // 4 set are left out.
            Car[] wallUnits = findNearestUnits(otherSide, frontCount, roleMask, false, true);
            int count = wallUnits.length;

            // Slots run across the line of the kick, 256 apart and centred on the wall point, so
            // four units stand at -384, -128, 128 and 384.
            while (count-- > 0) {
                if (wallUnits[count] != null && (wallUnits[count].flags & 1) == 0) {
                    wallUnits[count].posX = slotX;
                    wallUnits[count].posY = slotY;
                    wallUnits[count].setState(29, true);
                    slotX -= deltaY * step >> 8;
                    slotY += deltaX * step >> 8;
                }
            }

            stateStep = 0;
            stateTimer = 16;
        }

        Car.setKeepAway(1792, side);
        Car.setKeepAway(2342, otherSide);
        Car.setSideForces(98, side);
        Car.setSideForces(98, otherSide);
        Car.setSpeedCap(136);
        setPieceTaker.heading = FixedMath.atan2(deltaX, -targetY);
        // Places setPieceTaker 1280 units behind the course position along its heading. Y is then
        // kept within [-9300, 9440].
        setPieceTaker.posX = RaceCourse.posX - (FixedMath.cos(setPieceTaker.heading) * 1280 >> 8);
        setPieceTaker.posY = RaceCourse.posY - (FixedMath.sin(setPieceTaker.heading) * 1280 >> 8);
        if (setPieceTaker.posY < -9300) {
            setPieceTaker.posY = -9300;
        } else if (setPieceTaker.posY > 9440) {
            setPieceTaker.posY = 9440;
        }

        setPieceTaker.velX = 0;
        setPieceTaker.velY = 0;
        // The player's taker waits for input in state 8 and takes focus; a computer taker goes to
        // state 31.
        if (setPieceTaker.side == GameCanvas.playerIndex) {
            setPieceTaker.setState(8, true);
            setFocusUnit(setPieceTaker);
        } else {
            setPieceTaker.setState(31, true);
        }

        if (frontCount != 0) {
            // Up to five attackers are scattered in a 2048-wide strip in front of goal. In the
            // central case they stand on the half of the box away from the ball.
            Car[] teammates = findNearestUnits(side, 5, 7, false, true);
            int count = teammates.length;

            while (count-- > 0) {
                Car mate = teammates[count];
                if (mate != setPieceTaker && mate != null) {
                    if (side == 0) {
                        mate.posX = 9600 + FixedMath.random(2048);
                    } else {
                        mate.posX = -11648 + FixedMath.random(2048);
                    }

                    if (targetY <= 5161 && targetY >= -5161) {
                        if (targetY < 0) {
                            mate.posY = FixedMath.random(5161);
                        } else {
                            mate.posY = -5161 + FixedMath.random(5161);
                        }
                    } else {
                        mate.posY = -5161 + (FixedMath.random(5161) << 1);
                    }

                    mate.setState(30, true);
                }
            }

            Car support;
            // A support unit is placed only for a front of 3, and only when it is not setPieceTaker
            // itself.
            if (frontCount == 3 && (support = findNearestUnit(side, 249, false, true)) != setPieceTaker && support != null) {
                int angle;
                if ((targetY < 0) ^ side == 1) {
                    angle = setPieceTaker.heading + 21;
                } else {
                    angle = setPieceTaker.heading - 21;
                }

                // The support unit stands 2342 from the ball, 21 angle steps off the taker's
                // heading, on the side picked by the ball's y and the kicking side.
                support.posX = targetX + (2342 * FixedMath.cos(angle) >> 8);
                support.posY = targetY + (2342 * FixedMath.sin(angle) >> 8);
                support.setState(30, true);
            }
        }

        // setFocusUnit ignores units that are not on the player's side, so this moves focus only
        // when the player defends.
        setFocusUnit(findNearestUnit(otherSide, 249, true, true));
    }

    public static final void setupCorner(Car selected) {
        if ((inputFlags & 16) != 0) {
            // Precondition: viewTarget must already exist. It is allocated only in setupFreeKick.
            // Bit 16 picks the negative X end and bit 64 the upper Y.
            viewTarget[0] = -12928;
        } else {
            viewTarget[0] = 12928;
        }

        if ((inputFlags & 64) != 0) {
            viewTarget[1] = 6912;
        } else {
            viewTarget[1] = -7936;
        }

        if (selected != null) {
            viewX = viewTarget[0];
            viewY = viewTarget[1];
            viewVelX = 0;
            viewVelY = 0;
        }

        if (side == 0) {
            savedTarget[0] = 12160;
        } else {
            savedTarget[0] = -12160;
        }

        savedTarget[1] = 0;
        Car.setKeepAway(1792, side);
        Car.setKeepAway(2342, otherSide);
        Car.setSideForces(98, 0);
        Car.setSideForces(98, 1);
        // Both formations pack into the band |y| < 2581 near the attacked goal, the attacking
        // side's band starting from x ±1920.
        Car.setSpeedCap(95);
        if (side == 0) {
            Car.placeFormation(0, 1920, 12032, -2581, 2580);
            Car.placeFormation(1, 9216, 12032, -2581, 2580);
        } else {
            Car.placeFormation(0, -12032, -9216, -2581, 2580);
            Car.placeFormation(1, -12032, -1920, -2581, 2580);
        }

        Car.resetPositions();
        if (selected == null) {
            // Pick the candidate with the highest sum of skills[1] and skills[3]
            Car[] candidates = findNearestUnits(side, 4, 193, false, true);
            setPieceTaker = candidates[0];
            int bestScore = setPieceTaker.skills[3] + setPieceTaker.skills[1];

            for(int index = 1; index < candidates.length; ++index) {
                Car candidate;
                int score;
                if (bestScore < (score = (candidate = candidates[index]).skills[3] + candidate.skills[1])) {
                    setPieceTaker = candidate;
                    bestScore = score;
                }
            }
        } else {
            // The previous setPieceTaker is returned to its default state, so it must be non-null
            // here.
            setPieceTaker.setState(setPieceTaker.previousAction, true);
            setPieceTaker = selected;
        }

        // For the player's side, setFocusUnit makes the taker the active unit, which then enters
        // state 3.
        if (side == GameCanvas.playerIndex) {
            setFocusUnit(setPieceTaker);
            activeUnit.setState(3, true);
        } else {
            setPieceTaker.setState(20, true);
        }

        stateStep = 0;
        stateTimer = 16;

        // The five attackers with homes nearest the ball (bits 1, 2 and 4 excluded) take fixed
        // spots at x ±10624 to ±11392 and y -1280, 0 or 1280.
        Car[] teammates = findNearestUnits(side, 5, 7, false, true);
        for(int index = 0; index < teammates.length; ++index) {
            Car mate;
            if ((mate = teammates[index]) != setPieceTaker) {
                int offsetX = 0;
                // Offsets are chosen by array position. The position held by setPieceTaker is
                // simply left empty.
                switch(index) {
                    case 0:
                        offsetX = 10624;
                        mate.posY = -1280;
                        break;
                    case 1:
                        offsetX = 10624;
                        mate.posY = 1280;
                        break;
                    case 2:
                        offsetX = 11264;
                        mate.posY = 0;
                        break;
                    case 3:
                        offsetX = 11392;
                        mate.posY = -1280;
                        break;
                    case 4:
                        offsetX = 11392;
                        mate.posY = 1280;
                }

                if (side == 0) {
                    mate.posX = offsetX;
                } else {
                    mate.posX = -offsetX;
                }

                mate.setState(30, true);
            }
        }

        Car support;
        // One defender (mask 249) guards the near-post area at x ±13184, y ±1093, on the corner's
        // side.
        if ((support = findNearestUnit(otherSide, 249, false, true)) != null) {
            if ((inputFlags & 16) != 0) {
                support.posX = -13184;
            } else {
                support.posX = 13184;
            }

            if ((inputFlags & 64) != 0) {
                support.posY = 1093;
            } else {
                support.posY = -1093;
            }

            support.setState(29, true);
        }

        // The defending block's first unit stands on the goal line at x ±13184, y 0.
        if (side == 0) {
            allUnits[11].posX = 13184;
            allUnits[11].posY = 0;
            allUnits[11].setState(29, true);
        } else {
            allUnits[0].posX = -13184;
            allUnits[0].posY = 0;
            allUnits[0].setState(29, true);
        }

        setFocusUnit(findNearestUnit(otherSide, 199, true, true));
        assignMarkers(true);
    }

    public static final void setupPenalty(Car selected) {
        int index;
        // Every unit goes to state 29 and is held back to x ±9216 on the attacked side before the
        // kick is placed.
        for(index = allUnits.length; index-- > 0; allUnits[index].setState(29, true)) {
            if (side == 0) {
                if (allUnits[index].posX > 9216) {
                    allUnits[index].posX = 9216;
                }
            } else if (allUnits[index].posX < -9216) {
                allUnits[index].posX = -9216;
            }
        }

        if (selected == null) {
            setPieceTaker = findNearestUnit(side, 7, false, true);
        } else {
            setPieceTaker = selected;
        }

        placePenalty(setPieceTaker);
    }

    private static final void updateOffsideFlags(int team) {
        int start;
        if (team == 0) {
            start = 0;
        } else {
            start = 11;
        }

        int index = start + 11;

        while(index-- > start) {
            Car unit;
            // Bit 1 of lineFlags marks a unit past its team's limit: x above offsideLines[0] for
            // team 0, below offsideLines[1] for team 1. ANDing with -2 clears only that bit.
            if ((team == 1) ^ (unit = allUnits[index]).posX > offsideLines[team]) {
                unit.lineFlags |= 1;
            } else {
                unit.lineFlags &= -2;
            }
        }

    }

    private static final void resetOffside() {
        // These defaults match the fallback in computeOffsideLine when too few units are ahead.
        offsideLines[0] = 13440;
        offsideLines[1] = -13440;
        offsideColumns[0] = 32;
        offsideColumns[1] = 0;

        for(int index = allUnits.length; index-- > 0; allUnits[index].lineFlags = 0) {
        }

        offsideUnit = null;
    }

    private static final void computeOffsideLine(int team) {
        int start;
        // The start indices are the reverse of updateOffsideFlags, so each team's limit comes from
        // the other block of units.
        if (team == 0) {
            start = 11;
        } else {
            start = 0;
        }

        Car leader = null;
        int frontX = 0;
        int count = 0;
        int index = start + 11;

        // frontX starts at 0, so only units past halfway count. count rises each time the scan
        // meets a unit beyond the furthest one found so far.
        while (index-- > start) {
            Car unit = allUnits[index];
            if (((team == 1) ^ frontX < unit.posX) && !unit.finished) {
                frontX = unit.posX;
                leader = unit;
                count++;
            }
        }

        if (count <= 2) {
            if (team == 0) {
                offsideLines[0] = 13440;
                offsideColumns[0] = 32;
            } else {
                offsideLines[1] = -13440;
                offsideColumns[1] = 0;
            }

        } else {
            // Second-furthest active unit, excluding the leader
            int limitX = 0;
            int scan = start + 11;

            while(scan-- > start) {
                Car unit;
                if ((unit = allUnits[scan]) != leader && ((team == 1) ^ limitX < unit.posX) && !unit.finished) {
                    limitX = unit.posX;
                }
            }

            // The limit is never behind the ball: team 0 takes the larger of the two x values and
            // team 1 the smaller.
            if ((team == 1) ^ limitX < RaceCourse.posX) {
                limitX = RaceCourse.posX;
            }

            offsideLines[team] = limitX;
            // Example: a limit of 9000 gives column (9000 + 14336) / 896 = 26.
            offsideColumns[team] = (limitX + 14336) / 896;
        }
    }

    public static final void markOffsidePositions(Car unit) {
        if (offsideUnit != null) {
            return;
        }
        int index = allUnits.length;

        while(index-- > 0) {
            Car other;
            // Every teammate of unit that is past the limit gets lineFlags bit 2, and every other
            // unit has bit 2 cleared. checkOffside later turns a touch by a unit with bit 2 into
            // an offside.
            if ((other = allUnits[index]) != unit && other.side == unit.side && (other.lineFlags & 1) != 0) {
                other.lineFlags |= 2;
            } else {
                other.lineFlags &= -3;
            }
        }

        // Snapshots this side's current limit into the upper two entries of offsideLines.
        offsideLines[unit.side + 2] = offsideLines[unit.side];
    }

    public static final void checkOffside(Car unit) {
        // Modes with bit 4 or 16 have no offside, and only the first offside since resetOffside is
        // kept.
        if (offsideUnit == null && (GameCanvas.screenMode & 20) == 0) {
            if ((unit.lineFlags & 2) != 0) {
                offsideUnit = unit;
            }

        }
    }

    public static final void callFoul(Car fouler, int targetX, int targetY, int card) {
        // Only the first call takes effect. Any inputFlags bit already set blocks later fouls.
        if (inputFlags != 0) {
            return;
        }
        // In modes with bit 4 or 16, the opponent's first unit is treated as the offender and no
        // card is given.
        if ((GameCanvas.screenMode & 20) == 0) {
            offender = fouler;
        } else {
            offender = allUnits[GameCanvas.opponentIndex * 11];
        }
        foulX = targetX;
        foulY = targetY;
        // Bit 512 marks a foul inside the box at the far end from offender's side (|x| > 9216,
        // |y| < 5161). Any other foul gets 1024.
        if (targetY > -5161 && foulY < 5161 && (offender.side == 0 && foulX < -9216 || offender.side == 1 && foulX > 9216)) {
            inputFlags = inputFlags | 512;
        } else {
            inputFlags = inputFlags | 1024;
        }

        if ((GameCanvas.screenMode & 20) == 0) {
            // The card may drop randomly, less often when the side's foul count is below matchLength
            int trailing = matchStats[12 + fouler.side] < matchLength ? 1 : 0;
            // The two drops are chained, so card 2 can end at 0 in a single call. With trailing
            // set, the thresholds are higher: 80 and 50 instead of 50 and 33.
            if (card == 2) {
                if (FixedMath.random(100) < (trailing != 0 ? 80 : 50)) {
                    card = 1;
                }
            }

            if (card == 1) {
                if (FixedMath.random(100) < (trailing != 0 ? 50 : 33)) {
                    card = 0;
                }
            }

            if (card == 2) {
                inputFlags |= 4096;
                return;
            }

            if (card == 1) {
                inputFlags |= 2048;
                return;
            }
        }

    }

    public static final void addGoal(int team, Car unit, int time) {
        // Goals are stored in the order scored, since slot is the goal total before this one. Both
        // arrays grow by five goals when full, with goalEntries holding two bytes per goal.
        int slot = scores[0] + scores[1];
        int length = scorers.length;
        if (slot >= length) {
            Car[] oldUnits = scorers;
            byte[] oldBytes = goalEntries;
            scorers = new Car[length + 5];
            goalEntries = new byte[length + 5 << 1];
            System.arraycopy(oldUnits, 0, scorers, 0, length);
            System.arraycopy(oldBytes, 0, goalEntries, 0, length << 1);
        }

        scorers[slot] = unit;
        // The minute byte keeps bit 0x80 for added time. The text shows minute & 127 and appends a
        // plus in that case.
        goalEntries[slot << 1] = (byte)time;
        goalEntries[(slot << 1) + 1] = (byte)team;
        if (GameCanvas.screenMode == 64) {
            statusText = unit.label;
        } else {
            statusText = unit.label + ' ' + (time & 127) + " '";
            if ((time & 128) != 0) {
                statusText = statusText + " +";
            }
        }

        // A credited team that differs from the scorer's side adds string 168 to the text.
        if (team != unit.side) {
            statusText = statusText + " (" + GameCanvas.strings[168] + ')';
        }

        // matchStats[team + 6] keeps the highest count seen. matchStats[team + 3] is raised only
        // when that one rises past it.
        int count = ++scores[team];
        if (matchStats[team + 6] < count) {
            matchStats[team + 6] = count;
            if (matchStats[team + 3] < count) {
                matchStats[team + 3] = count;
            }
        }

        // setActiveSide with swapped true gives the restart to the other team. Focus moves to the
        // scorer only if it is on the player's side.
        setActiveSide(team, true);
        setFocusUnit(unit);
    }

    /**
     * Checks run in priority order: a called foul, then an offside, then the ball's contact state,
     * then the end of the period. Only when none applies do the offside lines and flags advance.
     */
    private static final void checkStoppages() {
        if (offender != null) {
            restartX = foulX;
            restartY = foulY;
            state = 3;
        } else if (offsideUnit != null) {
            inputFlags |= 256;
            restartX = offsideUnit.posX;
            restartY = offsideUnit.posY;
            state = 3;
        } else if (RaceCourse.contactState != 0) {
            inputFlags |= RaceCourse.contactState;
            restartX = RaceCourse.posX;
            restartY = RaceCourse.posY;
            state = 3;
        } else if (GameCanvas.screenMode != 64 && elapsed >= countLimit + extraLimit && (RaceCourse.posX > -4480 || lastKicker != null && lastKicker.side == 0) && (RaceCourse.posX < 4480 || lastKicker != null && lastKicker.side == 1)) {
            inputFlags |= 8192;
            restartX = RaceCourse.posX;
            restartY = RaceCourse.posY;
            state = 3;
        } else {
            // Both limits must be recomputed before the flags are updated, because updateOffsideFlags
            // compares every unit against the new offsideLines.
            computeOffsideLine(0);
            computeOffsideLine(1);
            updateOffsideFlags(0);
            updateOffsideFlags(1);
            Car.checkControlTimeout();
        }

        updateFocus();
    }

    public static final void setState(int value) {
        state = value;
    }

/**
 * Match flow: the state machine for kickoff, set pieces, goals, penalties
 * and shot practice, plus the shot scoring.
 */
	/**
	 * Runs the leave and enter hooks when the state has changed,
	 * then the per-frame logic of the current state.
	 */
	private static final void updateState() {
		if (state != actionState) {
			// leave the previous state
			switch (actionState) {
				case 0:
					// Leaving the intro picks a random mirror, turns the HUD on and reloads any
					// formations that changed.
					applyMirror(FixedMath.random(2) == 0);
					matchFlags |= 8;
					viewTargetSpeed = 186;
					syncStatus(false);
					break;
				case 1:
					focusTimer = 0;
					// In mode 64 the timed run starts when the first kickoff is left, provided the
					// opponent has not scored.
					if (GameCanvas.screenMode == 64 && scores[GameCanvas.opponentIndex] == 0) {
						baseTick = GameCanvas.paintCount;
					}
					break;
				case 2:
					// In mode 16 with no countdown, leaving open play fades out, except toward
					// state 8. Level 6 instead checks its stage end when a goal for the player's
					// side is flagged.
					if (16 == GameCanvas.screenMode && 0 == GameCanvas.countdown) {
						if (6 == levelIndex && (0 == GameCanvas.playerIndex && 0 != (inputFlags & 8) || 1 == GameCanvas.playerIndex && 0 != (inputFlags & 4))) {
							checkStageEnd();
							break;
						}
						if (8 != state) {
							fadeTimer = 8;
						}
					}
					break;
				case 3:
					lastFacing = side;
					Car.resetControlState();
					resetOffside();
					// Line-ups are rebuilt except toward the result (16) or a card (4); the card
					// hook rebuilds them itself.
					if (state != 16 && state != 4) {
						reorderUnits(0);
						reorderUnits(1);
					}
					syncStatus(false);
					// falls through
				case 16:
					matchFlags |= 8;
					break;
				case 4:
					lastFacing = side;
					// Card 2, or card 1 for a unit already carrying cardFlags 8, sends the
					// offender off. Otherwise the offender gets cardFlags 8 and returns to its
					// idle state.
					if ((inputFlags & 0x1000) != 0 || (inputFlags & 0x800) != 0 && (offender.cardFlags & 8) != 0) {
						// sent off; a team left with too few players loses the match
						offender.cardFlags |= 0x10;
						offender.finished = true;
						int remaining = 11;
						int index = offender.slot + 11;
						// This loop counts the team's sent-off players, including the one just
						// flagged. remaining drops once per such player, and the fifth one takes
						// it to 6, which awards the match 3-0 to the other team. The break leaves
						// only this loop, so the link release and substitution steps below still run.
						while (index-- > offender.slot) {
							if (!allUnits[index].finished || --remaining >= 7) {
								continue;
							}
							scores[offender.side] = 0;
							scores[1 - offender.side] = 3;
							// Bits 0x3c of matchFlags are kept, and the low two bits take the
							// winning team's index.
							matchFlags = matchFlags & 0x3c | 1 - offender.side;
							scorers[0] = null;
							if (GameCanvas.screenMode != 64) {
								state = 16;
							} else {
								GameCanvas.setNextState(70);
							}
							break;
						}
						// A sent-off player releases both ends of its pending substitution link.
						if (offender.substitutionRole == 2) {
							offender.substitutionPartner.substitutionPartner = null;
							offender.substitutionPartner.substitutionRole = 0;
							offender.substitutionPartner = null;
							offender.substitutionRole = 0;
							GameCanvas.lastGoalTime++;
						}
						// A flagged unit sent off is replaced by swapping in the first unfinished
						// car of its squad block (squads 0 to 10 or 16 to 26).
						if ((offender.flags & 1) != 0) {
							int first;
							if (offender.side == 0) {
								first = 0;
							} else {
								first = 16;
							}
							for (int i = 0; i < 11; i++) {
								Car benchPlayer;
								if (!(benchPlayer = GameCanvas.squads[i + first]).finished) {
									GameCanvas.swapPlayers(offender.cellIndex, benchPlayer.cellIndex);
									break;
								}
							}
						}
					} else {
						offender.cardFlags |= 8;
						if ((offender.flags & 1) != 0) {
							offender.setState(32, true);
						} else {
							offender.setState(17, true);
						}
					}
					followedUnit = null;
					reorderUnits(0);
					reorderUnits(1);
					recordingOn = true;
					break;
				case 5:
					lastFacing = side;
					break;
				case 6:
					setPieceTaker = null;
					break;
				case 9:
					markingWindowLocked = false;
					break;
				case 10:
					if (GameCanvas.screenMode != 32) {
						setPieceTaker = null;
					}
					viewTarget = null;
					viewTargetSpeed = 186;
					break;
				case 13:
					// Leaving a shot result after a goal moves to the next shot with one attempt;
					// after the last shot, shotIndex stays put.
					if (shotIndex < stageCount - 1 && (inputFlags & 0xc) != 0) {
						attempts = 1;
						shotIndex++;
					}
					setPieceTaker.setBlockedForces(0);
					break;
				case 14:
					setPieceTaker = null;
					break;
				default:
					break;
			}
			lastAction = actionState;
			// enter the new state
			switch (actionState = state) {
				case 0:
					{
						GameCanvas.setMessageType(0, 3);
						byte option;
						// The option from cursorState[14] gives the route and the mirror. The
						// camera starts on route point 2, and every unit goes to state 12.
						introRoute = (option = KICKOFF_OPTIONS[GameCanvas.cursorState[14]]) & 1;
						applyMirror((option & 2) != 2);
						GameCanvas.openResource("/u");
						GameCanvas.closeResource();
						viewX = INTRO_WAYPOINTS[introRoute][4];
						viewY = INTRO_WAYPOINTS[introRoute][5];
						followedUnit = null;
						(viewTarget = new int[2])[0] = INTRO_WAYPOINTS[introRoute][4];
						viewTarget[1] = INTRO_WAYPOINTS[introRoute][5];
						startRecording(false);
						stateStep = 0;
						RaceCourse.setPosition(0, 0, 36, true);
						Car.setSpeedCap(136);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setState(12, true);
						}
						// Keeps only the winner bits of matchFlags, so bit 8, and the HUD with it,
						// stays off until the intro is left.
						matchFlags &= 3;
						MusicMidlet.playClip(9, true);
						showActiveUnit = false;
						showPassTarget = false;
						break;
					}
				case 1:
					{
						// In mode 16, levels 7 and up give the kickoff to the opponent with three
						// units, and earlier levels give it to the player with one. The opponent
						// units are then restored to match.
						if (16 == GameCanvas.screenMode) {
							if (7 <= levelIndex) {
								GameCanvas.cursorState[20] = 3;
								side = GameCanvas.opponentIndex;
								activeSlot = GameCanvas.opponentIndex;
								otherSide = GameCanvas.playerIndex;
							} else {
								GameCanvas.cursorState[20] = 1;
								side = GameCanvas.playerIndex;
								activeSlot = GameCanvas.playerIndex;
								otherSide = GameCanvas.opponentIndex;
							}
							restoreUnits(false, true);
							allUnits[11 * GameCanvas.opponentIndex].skills[5] = 0;
						}
						RaceCourse.setPosition(0, 0, 36, true);
						followedUnit = null;
						viewTarget = null;
						viewX = 0;
						viewY = 0;
						// Bit 2 of activeSlot, set at a period end, swaps the kickoff (2 becomes 1
						// and 3 becomes 0) and mirrors the pitch.
						if ((activeSlot & 2) != 0) {
							setActiveSide(activeSlot ^= 3, false);
							applyMirror(!mirrored);
						}
						Car.setSideLine(0, -8704, 0, 8704, 0);
						Car.setSideLine(0, 8704, 0, -8704, 1);
						Car.setKeepAway(2342, 0);
						Car.setKeepAway(2342, 1);
						Car.setSideForces(80, 0);
						Car.setSideForces(80, 1);
						Car.setSpeedCap(136);
						// Each side packs into its own half, with y bounds of
						// formationBounds[side][3] * 256.
						Car.placeFormation(0, -6720, 0, Car.formationBounds[0][3] << 8, -Car.formationBounds[0][3] << 8);
						Car.placeFormation(1, 0, 6720, Car.formationBounds[1][3] << 8, -Car.formationBounds[1][3] << 8);
						int length = allUnits.length;
						while (length-- > 0) {
							allUnits[length].setState(24, true);
							allUnits[length].enabled = true;
						}
						Car[] kickers;
						// Of the two kickers, the one with the smaller homeY takes the kickoff,
						// and the other gets action 23.
						if ((kickers = findNearestUnits(side, 2, 63, false, true))[0].homeY > kickers[1].homeY) {
							Car swap = kickers[0];
							kickers[0] = kickers[1];
							kickers[1] = swap;
						}
						// The player kicks off in state 4 and the computer in state 22; the second
						// kicker takes state 23.
						if (GameCanvas.playerIndex == side) {
							kickers[0].setState(4, true);
						} else {
							kickers[0].setState(22, true);
						}
						kickers[1].setState(23, true);
						setFocusUnit(kickers[0]);
						// Only one of these two setFocusUnit calls can take effect, since the
						// player's side is either side or otherSide.
						setFocusUnit(findNearestUnit(otherSide, 1, false, true));
						Car[] defenders;
						if ((defenders = findNearestUnits(otherSide, 2, 63, false, true))[0] != null && defenders[1] != null
								&& ((defenders[0].flags | defenders[1].flags) & 1) == 0) {
							// The two outfield defenders are spread to y = ±2854, the one with the
							// smaller homeY going to the negative side.
							if (defenders[0].homeY > defenders[1].homeY) {
								Car swap = defenders[0];
								defenders[0] = defenders[1];
								defenders[1] = swap;
							}
							if (otherSide == 0) {
								defenders[0].homeX = -768;
								defenders[1].homeX = -512;
							} else {
								defenders[0].homeX = 768;
								defenders[1].homeX = 512;
							}
							defenders[0].homeY = -2854;
							defenders[1].homeY = 2854;
						}
						Car centre;
						if (GameCanvas.playerIndex == side && (centre = findNearestUnit(otherSide, 193, false, false)) != null) {
							centre.homeY = 0;
						}
						// Outside mode 16 the first kickoff of period 2 gets its own message, and
						// recording starts here.
						if (GameCanvas.screenMode != 16) {
							if (mode == 2 && elapsed == 0) {
								GameCanvas.setMessageType(126, 0);
							} else {
								GameCanvas.setMessageType(242, 0);
							}
							MusicMidlet.playClip(3, false);
							recordingOn = true;
						}
						showActiveUnit = true;
						showPassTarget = true;
						break;
					}
				case 2:
					// Open play clears events and the offender. Outside modes 4 and 16 the clock
					// starts; inside them offside is reset.
					inputFlags = 0;
					offender = null;
					Car.setSideForces(66, 0);
					Car.setSideForces(66, 1);
					Car.setSpeedCap(activeRow[0]);
					if ((GameCanvas.screenMode & 0x14) != 0) {
						resetOffside();
					} else {
						clockRunning = true;
					}
					showActiveUnit = true;
					showPassTarget = true;
					break;
				case 3:
					clockRunning = false;
					if (0 != (inputFlags & 0xc)) {
						// goal
						if ((GameCanvas.screenMode & 0x14) != 0) {
							stateTimer = 44;
							setActiveSide(GameCanvas.playerIndex, false);
							break;
						}
						// After a goal the replay records 11 more frames, then stops on its own.
						recordingDelay = 11;
						// The clock is capped at countLimit, so a goal in added time keeps the
						// period's last minute and gets 0x80 instead of the +1. For example,
						// elapsed * clockStep = 6600 in normal time records minute 11. Above mode
						// 1, 90 is added first.
						int lower;
						if (elapsed < countLimit) {
							lower = elapsed;
						} else {
							lower = countLimit;
						}
						int goalMinute = lower * clockStep / 660;
						if (mode > 1) {
							goalMinute += 90;
						}
						if (elapsed < countLimit) {
							goalMinute++;
						} else {
							goalMinute |= 0x80;
						}
						Car scorer;
						if (lastKicker != null) {
							scorer = lastKicker;
						} else {
							scorer = lastToucher;
						}
						if ((inputFlags & 4) != 0) {
							addGoal(1, scorer, goalMinute);
						} else {
							addGoal(0, scorer, goalMinute);
						}
						// 99 frames of celebration; state 3's frame logic acts at 83, 66, 55 and
						// 2.
						stateTimer = 99;
						MusicMidlet.stopPlayback();
						MusicMidlet.playClip(9, false);
						startCelebration();
						break;
					}
					// The other stoppages are checked in priority order: foul, time up, mode 64
					// time limit, offside, side-line out, end-line out. Each gets a sound, a
					// message and a hold of 44 or 49 frames.
					if (0 != (inputFlags & 0x600)) {
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(138, 0);
						stateTimer = 44;
						matchStats[12 + offender.side]++;
					} else if (GameCanvas.screenMode != 64 && elapsed >= countLimit) {
						if (mode != 3 && mode != 1) {
							MusicMidlet.playClip(5, false);
							GameCanvas.setMessageType(170, 0);
						} else {
							MusicMidlet.playClip(6, false);
							GameCanvas.setMessageType(122, 0);
						}
						stateTimer = 49;
					} else if (GameCanvas.screenMode == 64 && elapsedTicks > 3300) {
						GameCanvas.setMessageType(13, 0);
						stateTimer = 49;
					} else if (0 != (inputFlags & 0x100)) {
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(307, 0);
						stateTimer = 44;
						matchStats[15 + offsideUnit.side]++;
					} else if (0 != (inputFlags & 3)) {
						if ((GameCanvas.screenMode & 0x14) != 0) {
							offender = allUnits[GameCanvas.opponentIndex * 11];
							stateTimer = 44;
						} else {
							offender = lastToucher;
							stateTimer = 44;
						}
						MusicMidlet.playClip(4, false);
						GameCanvas.setMessageType(371, 0);
					} else if (0 != (inputFlags & 0x30)) {
						if ((GameCanvas.screenMode & 0x14) != 0) {
							offender = allUnits[GameCanvas.opponentIndex * 11];
							stateTimer = 44;
						} else {
							offender = lastToucher;
							stateTimer = 44;
						}
						MusicMidlet.playClip(4, false);
						// The XOR of the 0x10 end bit and the offender's side picks one of two
						// end-line messages.
						if (((0 != (inputFlags & 0x10) ? 1 : 0) ^ (0 != offender.side ? 1 : 0)) != 0) {
							GameCanvas.setMessageType(86, 0);
						} else {
							GameCanvas.setMessageType(166, 0);
						}
					}
					// All units slow to speed cap 54 while play is stopped.
					Car.setSpeedCap(54);
					break;
				case 4:
					recordingOn = false;
					// The camera follows the offender, held beside the restart point 256 further
					// from the centre line.
					followedUnit = offender;
					offender.setBlockedForces(-1);
					offender.velX = 0;
					offender.velY = 0;
					if (restartX > 0) {
						offender.posX = restartX + 256;
					} else {
						offender.posX = restartX - 256;
					}
					offender.posY = restartY;
					offender.setState(29, true);
					Car.setKeepAway(1280, 0);
					Car.setKeepAway(1280, 1);
					Car.setSideForces(98, 0);
					Car.setSideForces(98, 1);
					Car.setSpeedCap(54);
					setFocusUnit(offender);
					// The highlight colour differs for a card that sends the unit off.
					if ((inputFlags & 0x1000) == 0 && (offender.cardFlags & 8) == 0) {
						highlightColor = 16776960;
					} else {
						highlightColor = 16711680;
					}
					GameCanvas.setMessageType(0, 6);
					stateTimer = 44;
					break;
				case 5:
					stateTimer = 33;
					if (mode == 4) {
						scores[4 + side]--;
						// In mode 4, scores[4 + side] counts down the kicks left and the low byte
						// of scores[2 + side] counts goals. Each kick also writes 1 (scored) or 2
						// (missed) into a two-bit slot at bit 8 + 2 * shootoutRound; for example, a miss
						// with shootoutRound 2 adds 2 << 12.
						if ((inputFlags & 0xc) != 0) {
							scores[2 + side]++;
							scores[2 + side] += 1 << 8 + (shootoutRound << 1);
						} else {
							scores[2 + side] += 2 << 8 + (shootoutRound << 1);
						}
						// The shootout is decided early once one side's goals exceed the other's
						// goals plus the other's remaining kicks. matchFlags then keeps only bit
						// 8, gains 0x10 and takes the winner's index in its low bits, which also
						// clears value 2.
						if ((scores[2] & 0xff) > (scores[3] & 0xff) + scores[5]) {
							matchFlags = matchFlags & 8 | 0x10;
						} else if ((scores[2] & 0xff) + scores[4] < (scores[3] & 0xff)) {
							matchFlags = matchFlags & 8 | 1 | 0x10;
						}
					} else {
						if ((inputFlags & 0xc) != 0) {
							scores[4 + side]++;
							scores[2 + side] |= 0x40000;
						} else {
							scores[2 + side] |= 0x80000;
						}
						if (side == 1 && scores[4] != scores[5]) {
							if (scores[4] > scores[5]) {
								matchFlags = matchFlags & 8 | 0x10;
							} else {
								matchFlags = matchFlags & 8 | 1 | 0x10;
							}
						}
					}
					// Outside screenMode 128, a clear value 2 in matchFlags means no further kick is
					// taken and the flow moves to state 16.
					if (GameCanvas.screenMode != 128 && (matchFlags & 2) == 0) {
						state = 16;
						break;
					}
					nextShootoutTaker().setState(37, true);
					showActiveUnit = true;
					showPassTarget = false;
					break;
				case 6:
					{
						viewTarget = new int[2];
						int cornerX;
						// Bit 0x10 picks the corner at negative x and bit 0x40 the one at positive
						// y. matchStats counts the corner for side.
						if ((inputFlags & 0x10) != 0) {
							cornerX = -13259;
						} else {
							cornerX = 13259;
						}
						int cornerY;
						if ((inputFlags & 0x40) != 0) {
							cornerY = 8523;
						} else {
							cornerY = -8523;
						}
						RaceCourse.setPosition(cornerX, cornerY, 36, true);
						matchStats[9 + side]++;
						setupCorner(null);
						MusicMidlet.playClip(4, false);
						showActiveUnit = true;
						showPassTarget = true;
						break;
					}
				case 7:
					{
						// The goal kick is placed in the small area at x ±12032, y ±2345 by the
						// same bits. The nearest unit with flags 0 or 1 takes it, and every other
						// unit goes to state 21.
						int kickX;
						if ((inputFlags & 0x10) != 0) {
							kickX = -12032;
						} else {
							kickX = 12032;
						}
						int kickY;
						if ((inputFlags & 0x40) != 0) {
							kickY = 2345;
						} else {
							kickY = -2345;
						}
						RaceCourse.setPosition(kickX, kickY, 36, true);
						Car.setSpeedCap(181);
						Car keeper = findNearestUnit(side, 254, false, true);
						int length = allUnits.length;
						while (length-- > 0) {
							if (allUnits[length] != keeper) {
								allUnits[length].setState(21, true);
								continue;
							}
							if (side == GameCanvas.playerIndex) {
								allUnits[length].setState(9, true);
								setFocusUnit(allUnits[length]);
								continue;
							}
							allUnits[length].setState(34, true);
						}
						Car.placeFormation(0, -4480, 2240, Car.formationBounds[0][3] << 8, -Car.formationBounds[0][3] << 8);
						Car.placeFormation(1, -2240, 4480, Car.formationBounds[1][3] << 8, -Car.formationBounds[1][3] << 8);
						Car.resetPositions();
						Car defender;
						if ((defender = findNearestUnit(side, 251, false, true)) != keeper) {
							if (side == 0) {
								defender.posX = -8064;
							} else {
								defender.posX = 8064;
							}
							if (defender.posY > 0) {
								defender.posY = 4352;
							} else {
								defender.posY = -4352;
							}
						}
						MusicMidlet.playClip(4, false);
						showActiveUnit = true;
						showPassTarget = true;
						break;
					}
				case 8:
					{
						// While the flagged unit holds the ball, both sides are kept behind a line
						// at lanes[side][0].
						lastFacing = side;
						int lineX = lanes[side][0];
						if (side == 0) {
							Car.setSideLine(lineX, 8704, lineX, -8704, 0);
							Car.setSideLine(lineX, 8704, lineX, -8704, 1);
						} else {
							Car.setSideLine(lineX, -8704, lineX, 8704, 0);
							Car.setSideLine(lineX, -8704, lineX, 8704, 1);
						}
						Car.setSideForces(82, 0);
						Car.setSideForces(82, 1);
						showActiveUnit = true;
						showPassTarget = true;
						break;
					}
				case 9:
					// Bit 2 puts the throw-in on the y = -8864 side line, otherwise on 9120. The
					// ball starts at height 512, and the marking window is fixed around it and
					// locked.
					if ((inputFlags & 2) != 0) {
						RaceCourse.setPosition(restartX, -8864, 512, true);
						Car.setSideLine(-13440, -8448, 13440, -8448, side);
						setMarkingWindowFixed(restartX - 3360, -4352);
					} else {
						RaceCourse.setPosition(restartX, 9120, 512, true);
						Car.setSideLine(13440, 8192, -13440, 8192, side);
						setMarkingWindowFixed(restartX - 3360, 8704);
					}
					Car.setKeepAway(2432, otherSide);
					Car.setSideForces(98, otherSide);
					Car.setKeepAway(1792, side);
					Car.setSideForces(114, side);
					Car.setSpeedCap(95);
					// Three units are picked by home distance (mask 193): the first throws and the
					// second becomes the receiver. The other side's two markers stand one unit
					// further out than the receivers.
					if (side == GameCanvas.playerIndex) {
						Car[] throwers;
						(throwers = findNearestUnits(side, 3, 193, false, true))[0].setState(5, true);
						setFocusUnit(throwers[1]);
						activeUnit.offsetPosition(768, 1280);
						activeUnit.setState(6, true);
						throwers[2].offsetPosition(-768, 3840);
						throwers[2].setState(26, true);
						Car[] markers;
						if ((markers = findNearestUnits(otherSide, 2, 193, false, false))[0] != null) {
							markers[0].offsetPosition(768, 1281);
						}
						if (markers[1] != null) {
							markers[1].offsetPosition(-768, 3841);
						}
					} else {
						Car[] throwers;
						(throwers = findNearestUnits(side, 3, 193, false, true))[0].setState(25, true);
						throwers[1].offsetPosition(768, 1280);
						throwers[1].setState(27, true);
						throwers[2].offsetPosition(-768, 3840);
						throwers[2].setState(26, true);
						setFocusUnit(findNearestUnit(otherSide, 193, false, true));
						activeUnit.offsetPosition(0, 2432);
						activeUnit.setState(6, true);
					}
					MusicMidlet.playClip(4, false);
					showActiveUnit = true;
					showPassTarget = false;
					break;
				case 10:
					// setupFreeKick keeps a taker already chosen in setPieceTaker, if any.
					setupFreeKick(setPieceTaker);
					GameCanvas.setMessageType(152, 0);
					MusicMidlet.playClip(4, false);
					showActiveUnit = true;
					showPassTarget = true;
					break;
				case 11:
					{
						// Shot practice stops recording, clears the touch history, and takes the
						// camera and restart point from SHOT_SETUPS[shotIndex]. Every unit idles,
						// and the attempt timer restarts at 0.
						recordingOn = false;
						lastToucher = null;
						lastKicker = null;
						Car.setSideLine(0, -8704, 0, 8704, 0);
						Car.setSideLine(0, 8704, 0, -8704, 1);
						applyMirror(false);
						viewX = SHOT_SETUPS[shotIndex][0];
						viewY = SHOT_SETUPS[shotIndex][1];
						restartX = viewX;
						restartY = viewY;
						Car.resetControlState();
						setActiveSide(0, false);
						resetOffside();
						syncStatus(false);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player;
							if (((player = allUnits[length]).flags & 1) != 0) {
								player.setState(32, true);
								continue;
							}
							player.setState(17, true);
						}
						baseTick = 0;
						elapsedTicks = 0;
						clockRunning = true;
						break;
					}
				case 12:
					inputFlags = 0;
					offender = null;
					Car.setSideForces(66, 0);
					Car.setSideForces(66, 1);
					Car.setSpeedCap(activeRow[0]);
					resetOffside();
					showActiveUnit = true;
					showPassTarget = true;
					// setBlockedForces(-1) here is undone by setBlockedForces(0) when state 13 is
					// left.
					setPieceTaker.setBlockedForces(-1);
					break;
				case 13:
					stateTimer = 44;
					break;
				case 14:
					lastFacing = side;
					setupPenalty(null);
					GameCanvas.setMessageType(153, 0);
					MusicMidlet.playClip(4, false);
					showActiveUnit = true;
					showPassTarget = false;
					break;
				case 15:
					{
						lastFacing = side;
						inputFlags = 0;
						offender = null;
						applyMirror(side == 1);
						int length = allUnits.length;
						while (length-- > 0) {
							Car player = allUnits[length];
							// All units line up near the centre, 256 apart by lineupIndex with
							// random jitter; side 0 stands at y 256 to 1279 and side 1 mirrored.
							player.posX = (player.lineupIndex << 8) - 1536 + FixedMath.random(256);
							if (player.side == 0) {
								player.posY = 256 + FixedMath.random(1024);
							} else {
								player.posY = -256 - FixedMath.random(1024);
							}
							player.setState(29, true);
						}
						Car taker;
						placePenalty(taker = nextShootoutTaker());
						// The shootout message shows once, before side 0's first kick of period 4.
						if (GameCanvas.screenMode != 128 && mode == 4 && side == 0 && shootoutRound == 0) {
							GameCanvas.setMessageType(312, 0);
						}
						MusicMidlet.playClip(4, false);
						statusText = taker.label;
						startRecording(true);
						showActiveUnit = true;
						showPassTarget = false;
						break;
					}
				case 16:
					// Mode 128 only runs the banner and ends after 44 frames. With matchFlags bit
					// 2, the result waits 11 frames.
					if (GameCanvas.screenMode == 128) {
						bannerTimer = 44;
						stateTimer = 44;
						stateStep = 7;
						matchFlags |= 2;
						break;
					}
					if ((matchFlags & 2) != 0) {
						MusicMidlet.playClip(9, true);
						stateTimer = 11;
						stateStep = 7;
						break;
					}
					MusicMidlet.playClip(9, true);
					startCelebration();
					followedUnit = Car.groupLeader;
					followSpeed = 116;
					// Low bits of matchFlags equal to playerIndex mean the player won, and the
					// celebration is followed from step 0. A loss follows from step 2, or from
					// step 1 in the shootout periods.
					if ((matchFlags & 3) == GameCanvas.playerIndex) {
						stateStep = 0;
						GameCanvas.openResource("/u");
						GameCanvas.closeResource();
					} else if (mode != 4 && mode != 5) {
						stateStep = 2;
					} else {
						stateStep = 1;
					}
					matchFlags &= 0x33;
					showActiveUnit = false;
					showPassTarget = false;
					break;
				default:
					break;
			}
		}
		// per-frame logic; leaving this switch by break advances the sub-step
		update: switch (actionState) {
			case 0:
				// The skip key (bit 0x20 of keyState[4]) jumps the intro to its last step with 3
				// frames left.
				if ((stateStep < 9 || stateTimer > 3) && (GameCanvas.keyState[4] & 0x20) != 0) {
					stateTimer = 3;
					stateStep = 9;
				}
				switch (stateStep) {
					case 0:
					case 1:
					case 5:
					case 8:
						// Steps 0, 1, 5 and 8 wait until the camera is within 186 of its target;
						// stateStep is incremented only then.
						if (FixedMath.distance(viewTarget[0] - viewX, viewTarget[1] - viewY) < 186 && ++stateStep == 1) {
							viewTarget[0] = INTRO_WAYPOINTS[introRoute][4];
							viewTarget[1] = INTRO_WAYPOINTS[introRoute][5];
							return;
						}
						break;
					case 2:
						{
							int i = 0;
							// Only the first unit in lineupOrder not sent off is checked, and
							// the step waits until it has taken more than one step.
							while (i < Car.lineupOrder.length) {
								Car player;
								if ((player = allUnits[11 + Car.lineupOrder[i]]).finished) {
									i++;
									continue;
								}
								if (player.circleStep > 1) {
									viewTarget[0] = INTRO_WAYPOINTS[introRoute][6];
									viewTarget[1] = INTRO_WAYPOINTS[introRoute][7];
									viewTargetSpeed = 139;
									stateStep++;
									return;
								}
								break;
							}
							return;
						}
					case 3:
					case 6:
						{
							int offset;
							if (stateStep == 3) {
								offset = 11;
							} else {
								offset = 0;
							}
							int i = 0;
							while (i < Car.lineupOrder.length) {
								Car player;
								if ((player = allUnits[offset + Car.lineupOrder[i]]).finished) {
									i++;
									continue;
								}
								// Steps 3 and 6 wait until the first unfinished unit in
								// lineupOrder, from block 11 or block 0, has ended its path, then
								// hold 22 frames.
								if (player.pathLength == 0) {
									stateTimer = 22;
									stateStep++;
									return;
								}
								break;
							}
							return;
						}
					case 4:
						if (stateTimer != 0) {
							stateTimer--;
							return;
						}
						viewTarget[0] = INTRO_WAYPOINTS[introRoute][8];
						viewTarget[1] = INTRO_WAYPOINTS[introRoute][9];
						break update;
					case 7:
						if (stateTimer != 0) {
							stateTimer--;
							return;
						}
						viewTarget[0] = INTRO_WAYPOINTS[introRoute][10];
						viewTarget[1] = INTRO_WAYPOINTS[introRoute][11];
						stateTimer = 22;
						break update;
					default:
						{
							// From step 9 on the timer runs out. At 2 the fade starts, and at 0
							// the music stops and the kickoff (state 1) begins.
							if (stateTimer != 0) {
								if (--stateTimer == 2) {
									fadeTimer = 8;
									return;
								}
								break;
							}
							MusicMidlet.stopPlayback();
							state = 1;
							break;
						}
				}
				return;
			case 1:
				return;
			case 2:
				checkStoppages();
				return;
			case 3:
				if (stateTimer != 0) {
					stateTimer--;
					// On the 99-tick goal countdown, focus moves to Car.groupLeader at 83, the
					// text and matchFlags bit 4 are set at 66, and bannerTimer starts at 55. The
					// skip key jumps straight to 2.
					if ((inputFlags & 0xc) != 0 && (GameCanvas.screenMode & 0x14) == 0) {
						if (stateTimer == 83) {
							followedUnit = Car.groupLeader;
						} else if (stateTimer == 66) {
							GameCanvas.setMessageType(0, 1);
							matchFlags = matchFlags & 3 | 4;
							showActiveUnit = false;
							showPassTarget = false;
						} else if (stateTimer == 55) {
							bannerTimer = 44;
						}
						if (stateTimer > 2 && (GameCanvas.keyState[4] & 0x20) != 0) {
							stateTimer = 2;
							bannerTimer = 0;
						}
					} else if ((inputFlags & 0x600) == 0 && (mode == 1 || mode == 3) && elapsed >= countLimit && stateTimer == 27) {
						int winner = -1;
						if (GameCanvas.decidesByAggregate()) {
							winner = GameCanvas.compareAggregate(GameCanvas.fixtures[GameCanvas.playerMatchIndex << 1] * 3, GameCanvas.fixtures[(GameCanvas.playerMatchIndex << 1) + 1] * 3, scores);
						} else if (scores[0] > scores[1]) {
							winner = 0;
						} else if (scores[0] < scores[1]) {
							winner = 1;
						} else if (GameCanvas.cursorState[12] == 0) {
							winner = 2;
						}
						if (winner != -1) {
							if (winner != 2) {
								matchFlags &= 0x3c;
							}
							matchFlags |= winner;
							state = 16;
							return;
						}
					}
					if (stateTimer == 2) {
						fadeTimer = 8;
					}
					return;
				}
				// After the hold, the restart is chosen in priority order: time limit, goal, card,
				// penalty, free kick, period end, offside, throw-in, end-line out, and otherwise
				// open play.
				if (GameCanvas.screenMode == 64 && elapsedTicks > 3300) {
					GameCanvas.setNextState(70);
					return;
				}
				if ((inputFlags & 0xc) != 0) {
					MusicMidlet.stopPlayback();
					if (GameCanvas.screenMode == 64 && (inputFlags & 8) != 0) {
						GameCanvas.setNextState(70);
						return;
					}
					if ((GameCanvas.screenMode & 0x14) == 0) {
						// Outside modes 4 and 16 an automatic replay of the goal plays before the
						// kickoff.
						beginPlayback(true);
					}
					state = 1;
					return;
				}
				if ((inputFlags & 0x1800) != 0) {
					state = 4;
					return;
				}
				if ((inputFlags & 0x200) != 0) {
					setActiveSide(offender.side, true);
					state = 14;
					return;
				}
				if ((inputFlags & 0x400) != 0) {
					setActiveSide(offender.side, true);
					state = 10;
					return;
				}
				if (GameCanvas.screenMode != 64 && elapsed >= countLimit) {
					// end of a period
					startRecording(false);
					switch (mode) {
						case 0:
							setMode(1);
							Car.restoreStamina(15);
							GameCanvas.breakTitle = 170;
							GameCanvas.breakText = 360;
							break;
						case 1:
							setMode(2);
							Car.restoreStamina(1);
							GameCanvas.breakTitle = 275;
							GameCanvas.breakText = 358;
							break;
						case 2:
							setMode(3);
							GameCanvas.breakTitle = 170;
							GameCanvas.breakText = 360;
							break;
						case 3:
							{
								setMode(4);
								setActiveSide(0, false);
								state = 15;
								if (!GameCanvas.checkLevelEnd(false)) {
									GameCanvas.breakTitle = 275;
									GameCanvas.breakText = 359;
									GameCanvas.setNextState(48);
								}
								return;
							}
						default:
							setMode(mode + 1);
							break;
					}
					if (GameCanvas.checkLevelEnd(false)) {
						state = 17;
						return;
					}
					// Bit 2 of activeSlot makes the next kickoff go to the other side, with the
					// pitch mirrored.
					activeSlot |= 2;
					state = 1;
					GameCanvas.setNextState(48);
					return;
				}
				if ((inputFlags & 0x100) != 0) {
					setActiveSide(offsideUnit.side, true);
					state = 10;
					offsideUnit.foulState = 0;
					offsideUnit = null;
					return;
				}
				if ((inputFlags & 3) != 0) {
					setActiveSide(offender.side, true);
					state = 9;
					return;
				}
				if ((inputFlags & 0x10) != 0) {
					// An end-line out at the 0x10 end gives side 0 a goal kick when the offender
					// is side 1, and a corner for side 1 when it is side 0. Bit 0x20 is the mirror
					// case.
					if (offender.side != 0) {
						setActiveSide(0, false);
						state = 7;
						return;
					}
					setActiveSide(1, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x20) != 0) {
					if (offender.side == 0) {
						setActiveSide(1, false);
						state = 7;
						return;
					}
					setActiveSide(0, false);
					state = 6;
					return;
				}
				if ((inputFlags & 0x11) == 0) {
					state = 2;
				}
				return;
			case 4:
				// The ball is pinned at the restart point while the card is shown. When the timer
				// ends, the side goes to the fouled team and a penalty or free kick follows if
				// flagged.
				RaceCourse.setPosition(restartX, restartY, 36, true);
				if (stateTimer == 0) {
					setActiveSide(offender.side, true);
					if ((inputFlags & 0x200) != 0) {
						state = 14;
						return;
					}
					if ((inputFlags & 0x400) != 0) {
						state = 10;
						return;
					}
					state = 2;
					return;
				}
				if (--stateTimer == 2) {
					fadeTimer = 8;
				}
				return;
			case 5:
				{
					if (stateTimer != 0) {
						if (--stateTimer == 2 && (matchFlags & 2) != 0) {
							fadeTimer = 8;
						}
						return;
					}
					if ((matchFlags & 2) == 0) {
						nextShootoutTaker().setState(29, true);
						state = 16;
						return;
					}
					// shootoutRound counts rounds and advances only while side is 0. The fifth round
					// switches to mode 5, where each new round clears both sides' round marks.
					setActiveSide(side, true);
					if (side == 0) {
						shootoutRound++;
						if (mode == 5) {
							scores[2] &= ~0xc0000;
							scores[3] &= ~0xc0000;
						} else if (shootoutRound == 5) {
							setMode(5);
						}
					}
					state = 15;
					return;
				}
			case 6:
				// Corner steps: step 0 counts the setup hold, then the player's side looks at the
				// goal for up to 27 settled frames (step 1). The view returns (step 2), step 3
				// waits for the kick, and later steps run the open-play checks until the ball
				// leaves the corner zone.
				switch (stateStep) {
					case 0:
						if (stateTimer != 0) {
							stateTimer--;
							if ((GameCanvas.screenMode & 0x14) == 0 && stateTimer == 5) {
								MusicMidlet.playClip(9, false);
								return;
							}
							break;
						}
						if (side == GameCanvas.playerIndex) {
							int swapX = savedTarget[0];
							savedTarget[0] = viewTarget[0];
							viewTarget[0] = swapX;
							int swapY = savedTarget[1];
							savedTarget[1] = viewTarget[1];
							viewTarget[1] = swapY;
							viewTargetSpeed = 349;
							stateTimer = 27;
							break update;
						}
						stateStep = 3;
						return;
					case 1:
						// Any key other than the pause bit cuts the look at the goal short.
						if (stateTimer != 0 && (GameCanvas.keyState[4] & ~0x40) == 0) {
							if (FixedMath.abs(viewTarget[0] - viewX) < 186 && FixedMath.abs(viewTarget[1] - viewY) < 186) {
								stateTimer--;
								return;
							}
							break;
						}
						viewTarget[0] = savedTarget[0];
						viewTarget[1] = savedTarget[1];
						break update;
					case 2:
						if (FixedMath.abs(viewTarget[0] - viewX) < 186 && FixedMath.abs(viewTarget[1] - viewY) < 186) {
							break update;
						}
						break;
					case 3:
						if (lastKicker != null) {
							viewTarget = null;
							viewTargetSpeed = 186;
							Car.setSideForces(66, 0);
							Car.setSideForces(66, 1);
							inputFlags = 0;
							offender = null;
							if ((GameCanvas.screenMode & 0x14) == 0) {
								clockRunning = true;
							}
							stateStep++;
							return;
						}
						break;
					default:
						checkStoppages();
						if (RaceCourse.posX < 10624 && RaceCourse.posX > -10624 || RaceCourse.posX > 0 && side == 1 || RaceCourse.posX < 0 && side == 0) {
							state = 2;
						}
						break;
				}
				return;
			case 7:
				// The goal kick ends once the ball starts moving along x.
				if (RaceCourse.velX != 0) {
					state = 2;
				}
				return;
			case 8:
				updateKeeperHold();
				return;
			case 9:
				// The throw-in ends once the ball is back inside the side lines or down to height
				// 36.
				if (RaceCourse.posY < 8704 && RaceCourse.posY > -8704 || RaceCourse.posZ <= 36) {
					state = 2;
				}
				return;
			case 10:
				// Same steps as a corner. Step 2 also waits for GameCanvas.countdown, and in mode
				// 32 it starts the shot timer from elapsed.
				switch (stateStep) {
					case 0:
						if (stateTimer != 0) {
							stateTimer--;
							if ((GameCanvas.screenMode & 0x34) == 0 && stateTimer == 5) {
								MusicMidlet.playClip(9, false);
								return;
							}
							break;
						}
						if (side == GameCanvas.playerIndex) {
							int swapX = savedTarget[0];
							savedTarget[0] = viewTarget[0];
							viewTarget[0] = swapX;
							int swapY = savedTarget[1];
							savedTarget[1] = viewTarget[1];
							viewTarget[1] = swapY;
							viewTargetSpeed = 349;
							stateTimer = 27;
							break update;
						}
						stateStep = 3;
						return;
					case 1:
						if (stateTimer != 0 && (GameCanvas.keyState[4] & ~0x40) == 0) {
							if (FixedMath.abs(viewTarget[0] - viewX) < 186 && FixedMath.abs(viewTarget[1] - viewY) < 186) {
								stateTimer--;
								return;
							}
							break;
						}
						viewTarget[0] = savedTarget[0];
						viewTarget[1] = savedTarget[1];
						break update;
					case 2:
						if (FixedMath.abs(viewTarget[0] - viewX) < 186 && FixedMath.abs(viewTarget[1] - viewY) < 186 && GameCanvas.countdown == 0) {
							if (GameCanvas.screenMode == 32) {
								baseTick = elapsed;
							}
							stateStep++;
							return;
						}
						break;
					default:
						// Until the kick, the offside lines keep updating. The kick leads to state
						// 12 in mode 32 and to open play otherwise.
						if (GameCanvas.screenMode == 32) {
							elapsedTicks = elapsed - baseTick;
						}
						if (lastKicker != null) {
							if (GameCanvas.screenMode == 32) {
								state = 12;
								return;
							}
							state = 2;
							return;
						}
						computeOffsideLine(0);
						computeOffsideLine(1);
						updateOffsideFlags(0);
						updateOffsideFlags(1);
						break;
				}
				return;
			case 11:
				// State 11 has set up the shot in its enter hook, and passes straight on to the
				// free kick setup.
				state = 10;
				return;
			case 12:
				// In screenMode 32, baseTick is taken when the camera settles in state 10, so
				// elapsedTicks counts from that moment.
				elapsedTicks = elapsed - baseTick;
				// A goal (contact bits 4 or 8) ends the attempt at once.
				if ((RaceCourse.contactState & 0xc) != 0) {
					inputFlags |= RaceCourse.contactState;
					state = 13;
					return;
				}
				// An attempt ends when the ball stops, raises any event, or is touched by a unit
				// other than the shooter (allUnits[11] is excepted for lastToucher). 0x4000 marks
				// such an ending.
				if (RaceCourse.velX == 0 && RaceCourse.velY == 0 && RaceCourse.velZ == 0 || RaceCourse.contactState != 0 || lastKicker != null && lastKicker != setPieceTaker
						|| lastToucher != null && lastToucher != setPieceTaker && lastToucher != allUnits[11]) {
					inputFlags |= RaceCourse.contactState | 0x4000;
					state = 13;
				}
				return;
			case 13:
				// The result holds 44 frames. A miss fades at 2 and counts an attempt before state
				// 11 sets the shot up again; a goal moves the canvas to state 69.
				stateTimer--;
				if ((inputFlags & 0xc) == 0 && stateTimer == 2) {
					fadeTimer = 8;
				}
				if (stateTimer <= 0) {
					if ((inputFlags & 0xc) != 0) {
						GameCanvas.setNextState(69);
					} else {
						attempts++;
					}
					state = 11;
				}
				return;
			case 14:
				// The penalty is taken once the ball moves along x; the offside lines update until
				// then.
				if (RaceCourse.velX != 0) {
					viewTarget = null;
					state = 2;
					return;
				}
				computeOffsideLine(0);
				computeOffsideLine(1);
				updateOffsideFlags(0);
				updateOffsideFlags(1);
				return;
			case 15:
				if (RaceCourse.velX != 0) {
					viewTarget[1] = 0;
					if (side == 0) {
						viewTarget[0] = 12416;
					} else {
						viewTarget[0] = -12416;
					}
				}
				// The kick is over on any ball event, or once lastToucher is set and the ball has
				// slowed below 46.
				if (RaceCourse.contactState != 0 || lastToucher != null && FixedMath.distance(RaceCourse.velX, RaceCourse.velY) < 46) {
					inputFlags |= RaceCourse.contactState;
					state = 5;
				}
				return;
			case 16:
				// The skip key jumps to step 7 with no wait.
				if (stateStep <= 7 && (GameCanvas.keyState[4] & 0x20) != 0) {
					stateTimer = 0;
					stateStep = 7;
				}
				switch (stateStep) {
					case 0:
						// Step 0 waits until the leader is within 768 of the group point, then
						// fixes the view 2810 above it for 44 frames.
						if (FixedMath.distance(followedUnit.posX - Car.groupGoalX, followedUnit.posY - Car.groupGoalY) <= 768) {
							(viewTarget = new int[2])[0] = followedUnit.posX;
							viewTarget[1] = followedUnit.posY + 2810;
							followedUnit = null;
							stateTimer = 44;
							stateStep = 7;
							return;
						}
						return;
					case 1:
						if (FixedMath.distance(followedUnit.posX - viewX, followedUnit.posY - viewY) <= 768) {
							stateTimer = 22;
							stateStep = 7;
							return;
						}
						return;
					case 2:
					case 4:
					case 6:
						if (FixedMath.distance(followedUnit.posX - viewX, followedUnit.posY - viewY) <= 768) {
							stateTimer = 11;
							break;
						}
						return;
					case 3:
						if (stateTimer != 0) {
							stateTimer--;
							return;
						}
						followedUnit = findNearestUnit(GameCanvas.playerIndex, followedUnit.flags, true, true);
						break;
					case 5:
						if (stateTimer != 0) {
							stateTimer--;
							return;
						}
						followedUnit = findNearestUnit(GameCanvas.playerIndex, 254, true, true);
						break;
					case 7:
						if (stateTimer != 0) {
							stateTimer--;
							return;
						}
						MusicMidlet.stopPlayback();
						if (GameCanvas.screenMode == 128) {
							GameCanvas.setNextState(52);
							break;
						}
						if (!GameCanvas.checkLevelEnd(true)) {
							GameCanvas.setNextState(49);
						}
						break;
					default:
						return;
				}
				break;
			default:
				return;
		}
		stateStep++;
	}

	/** Sets the match period and its start and end on the clock. */
	private static void setMode(int newMode) {
		// The clock runs at 660 units of elapsed * clockStep per minute. The halves end at 29700
		// (45) and 59400 (90), and the extra-time halves at 9900 (15) and 19800 (30). clockStep
		// must not be 0. Modes 4 and 5 leave the clock untouched.
		mode = newMode;
		switch (newMode) {
			case 0:
				elapsed = 0;
				countLimit = 29700 / clockStep;
				return;
			case 1:
				elapsed = 29700 / clockStep;
				countLimit = 59400 / clockStep;
				return;
			case 2:
				elapsed = 0;
				countLimit = 9900 / clockStep;
				return;
			case 3:
				elapsed = 9900 / clockStep;
				countLimit = 19800 / clockStep;
				break;
			default:
				break;
		}
	}

	/** Scores a shot from distance, angle, time and attempts, and adds it to the total. */
	public static final void computeShotScore() {
		if ((goalDistance = FixedMath.distance(restartX - 13440, restartY)) > 6400) {
			baseScore = ((goalDistance - 6400) * 60 >> 8) + 100;
		} else {
			baseScore = ((6400 - goalDistance) * 105 >> 8) + 100;
		}
		totalBonus = baseScore;
		if ((angleOffset = FixedMath.atan2(13440 - restartX, -restartY)) > 128) {
			angleOffset = 256 - angleOffset;
		}
		angleBonus = angleOffset * 14 + 100;
		totalBonus += angleBonus;
		if (elapsedTicks >= 88) {
			timeBonus = 100;
		} else {
			timeBonus = ((88 - elapsedTicks) * 3490 >> 8) + 100;
		}
		averageScore = (totalBonus += timeBonus) / attempts;
		if (SHOT_SETUPS[shotIndex][3] == 1 && SHOT_SETUPS[shotIndex][2] == 1) {
			adjustedScore = averageScore;
		} else if (SHOT_SETUPS[shotIndex][3] == 1 && SHOT_SETUPS[shotIndex][2] == 0) {
			adjustedScore = averageScore * 179 >> 8;
		} else if (SHOT_SETUPS[shotIndex][3] == 0 && SHOT_SETUPS[shotIndex][2] == 1) {
			adjustedScore = averageScore << 7 >> 8;
		} else {
			adjustedScore = averageScore * 76 >> 8;
		}
		difficultyScore = adjustedScore;
		switch (GameCanvas.cursorState[2]) {
			case 0:
				difficultyScore = 204 * difficultyScore >> 8;
				break;
			case 2:
				difficultyScore = 307 * difficultyScore >> 8;
				break;
			case 3:
				difficultyScore = 358 * difficultyScore >> 8;
				break;
			default:
				break;
		}
		totalScore += difficultyScore;
	}
}
