/*
 * Simulates and draws the players of a football match, one instance per player, with many static
 * fields shared by every instance. Each call to step() refreshes the player's relation to the ball
 * in updateBallInfo, switches states when setState, setPlan or startMove changed pendingAction,
 * runs the current state's logic and then updateMotion. updateMotion turns goal, push, avoidance,
 * line, keep-away and boundary forces into velocity, speed, heading and an animation sequence.
 * Kick choosers such as tryPass, passTo, kickIntoSpace and tryShotAtGoal fill the static kick
 * vector, often through aimAt, and hand it to performKick, which picks a kick kind and calls
 * startMove. startMove enters scripted state 38, updateMode plays that move frame by frame, and
 * finishMode closes it before resumeAction is restored.
 */
import javax.microedition.lcdui.Graphics;

public final class Car {

    /**
     * Computed once in the static block. aimAt, kickIntoSpace and loftToTeammate multiply a rise
     * time by it and shift right by 8 to get the upward kick speed, so it ties how high the ball
     * must climb to how fast it leaves the foot.
     */
    private static int liftFactor;

    /**
     * Also fixed in the static block. The same three methods add a rise time to a fall time, each
     * a FixedMath.sqrt of a height difference shifted left by 8, and multiply the sum by this
     * factor to get a flight time. aimAt divides the ground vector by that product, so a longer
     * flight gives a slower ground speed.
     */
    private static int flightFactor;
    /**
     * The loosest alignment bar. isAlignedEnough applies it from distance 279 up to 349 and raises
     * it from there, and kickIntoSpace uses it as its cone when open is false. Every such bar is
     * compared with kickAlignment, which aimAt sets to the dot product of the aim and the heading
     * divided by the aim length.
     */
    private static final int ALIGN_LOOSE;

    /**
     * Cone for kickIntoSpace when open is true: a zone counts only when dx * cos + dy * sin
     * exceeds its distance times this value.
     */
    private static final int ALIGN_SPACE;

    /**
     * The strictest alignment bar. isAlignedEnough requires it beyond distance 581, performKick
     * uses it to sort lifted kicks into forward, sideways or refused, loftToTeammate and
     * tryChargedShot test their aims against it, and kickLong falls back to kickForward when
     * kickAlignment is below its negative.
     */
    private static final int ALIGN_TIGHT;

    // change per step, in 1/256 units, across 232 steps from ALIGN_LOOSE to ALIGN_TIGHT
    private static final int ALIGN_SLOPE;

    /**
     * findPassTarget returns a clear, non-strict target at once only when kickAlignment is above
     * this value; a clear target below it is only kept as the best candidate so far.
     */
    private static final int ALIGN_PASS;

    /**
     * Bounds the aim turning of state 9: angle moves by 4 only while sin(angle) stays above minus
     * this value for one key group and below it for the other, so the aim cannot swing past a
     * fixed cone either way.
     */
    private static final int sinLimit;

    /**
     * updateMotion treats motion as forward when the heading's dot product with the velocity is at
     * least this value times currentSpeed, and as backward when it is below the negative of that;
     * the band picks run, sidestep or backward sequences. approachTarget uses the same cone to
     * choose between two run speeds.
     */
    private static final int frontCosine;
    /**
     * 0 or 1. It picks mirrored x signs throughout: side 0 shoots at x 13440 and defends -13440,
     * side 1 the reverse. It also indexes the per-side arrays such as GameState.sideParams,
     * intercepts, interceptors and passTargets.
     */
    public int side;
    /**
     * Start index of this player's side in GameState.allUnits: opponent loops run from 11 - slot
     * for eleven entries, so slot is 0 for the side at indices 0 to 10 and 11 for the side at 11
     * to 21, matching loadFormation. The sum lineupIndex + slot picks this player's bit in the
     * shared masks.
     */
    public int slot;
    /**
     * Position in the side's formation, 0 to 10 after setLineupSlot. placeFormation reads
     * formationBytes at (first + lineupIndex) << 1, the walk-on in state 12 uses slot +
     * lineupIndex, and lineupIndex 0 is the player that receives keeper flag bit 1.
     */
    public int lineupIndex;
    public int cellIndex;
    public final int squadIndex;
    /**
     * Signed skill bytes, mostly read as skills[n] >> 2 so each step of 4 changes behaviour. In
     * this code [0] gates shots, one-two passes, feints and volleys, [1] volleys and the dribble
     * release speed, [2] tackles, lunges and marking distance, [3] stun time and stumble contests,
     * [4] top speed, and [5] the wait after a touch in chooseAction and flankTarget.
     */
    public byte[] skills = new byte[6];
    /**
     * initSprite reads bits 0 and 1 as the frame set and bits 2 and 3 as the digit image set.
     */
    public int attributes;
    public int speed2;
    public byte ammoType;
    public byte substitutionRole;
    public Car substitutionPartner;
    public String label;
    /**
     * Key masks tested against GameCanvas.keyState words for leftward and rightward input (dx -256
     * and +256 in applyTurnInput). No line here assigns them, and a zero mask makes every such
     * test false.
     */
    public static int leftKeys;
    public static int rightKeys;
    /**
     * Bit 1 marks the keeper: setLineupSlot sets it for lineupIndex 0, and loadFormation sets it
     * alone for each side's first player while giving every other player 1 << its position code.
     * The groups 6, 0x38 and 0xc0 select marking ranges and offsets, and flags & 1 sends many
     * states to state 32.
     */
    public int flags;
    public int posX;
    public int posY;
    /**
     * Look-ahead point computed in updateBallInfo: the player's position moved toward its goal by
     * about six runSpeed steps, or the position itself when runSpeed is 0. Passers aim at aheadX
     * and aheadY rather than posX and posY so a pass leads a running teammate.
     */
    public int aheadX;
    public int aheadY;
    public int velX;
    public int velY;
    /**
     * Length of the velocity after updateMotion has limited it; the states and the kick code read
     * it as the player's present pace.
     */
    public int currentSpeed;
    /**
     * Direction of the player in FixedMath angle units; several places keep it in the low eight
     * bits with & 0xff, and FixedMath.cos and sin of it carry 8 fractional bits.
     */
    public int heading;
    /**
     * Pitch cell under the player, a lane in the low five bits and a row above them; -1 means
     * none, and takeSupportPosition returns early in one branch on -1.
     */
    public int pitchCell;
    /**
     * Static, so the sprint hold counted by updateRunSpeed belongs to whichever player is active,
     * not to one player.
     */
    private static int sprintTicks;
    /**
     * Ball position minus player position, refreshed by updateBallInfo; many states pass it to
     * setGoal with absolute false so the player runs straight at the ball.
     */
    private int ballDx;
    private int ballDy;
    public int ballDistance;
    /**
     * paintCount of the latest touch, lunge, slide or tackle started by any player. Being static,
     * the waits measured from it, such as sideParams[side][9] in states 14 and 15 and the
     * skill-based delay in chooseAction and flankTarget, run from the last touch by anyone.
     */
    private static int lastTouchTick;
    /**
     * Opponent this player follows in trackOpponent; when null, the player returns to its home
     * spot instead.
     */
    public Car markPartner;
    public byte mode;
    /**
     * Set for players not taking part. step() forces such a player to state -1 and then only
     * clears its mask bits; most loops skip it, while the ranked scans in tryPass, findPassTarget
     * and loftToTeammate stop at the first finished entry.
     */
    public boolean finished;
    /**
     * Its low bit picks marker frame 5 or 10 in draw.
     */
    public int lineFlags;
    public static final int[] formationIds;

    /**
     * One signed (x, y) byte pair per player index, the first eleven pairs for side 0 and the next
     * eleven for side 1. loadFormation fills it, mirrorFormation negates the y bytes, and
     * placeFormation and takeSupportPosition read it.
     */
    public static byte[] formationBytes;
    /**
     * Per side: x span, minimum x, y span and minimum y of the formation bytes, used by
     * placeFormation to stretch the shape over a rectangle.
     */
    public static final int[][] formationBounds;
    /**
     * Spot the player returns to when idle. placeFormation sets it from the formation,
     * loadFormation fixes it for each side's keeper, and resetPositions drops players around it.
     */
    public int homeX;
    public int homeY;
    /**
     * Dive plan filled by chooseAction and used there and in updateMode subtypes 32 to 35: the
     * dive angle, a step scale in 1/256 units, whether the second table gave the best match, which
     * side, and whether a plan is waiting to fire.
     */
    private int diveAngle;
    private int diveScale;
    private boolean diveOvershoot;
    private boolean diveSide;
    private boolean divePlanned;
    /**
     * Shared choice for keeper states 11 and 36: 0 means stand and try catches while stateTicks
     * lasts, 1 to 4 pick one of four dive subtypes. Being static, the last keeper to set it
     * decides for both.
     */
    private static int aiChoice;
    /**
     * When set, keeper states 11 and 36 unblock the seek force and send the keeper toward (-13184,
     * 0) for side 0 or (13184, 0) for side 1. States 7 and 28 raise it before running their plans.
     */
    private static boolean alarmed;
    /**
     * Distance bounds for aimAt's low passes: up to flatPassLimit the ball rolls flat, up to
     * lowPassLimit it gets a small lift whose speed lowPassBase and lowPassTrim shape. No line
     * here assigns them.
     */
    public static int flatPassLimit;
    public static int lowPassLimit;
    public static int lowPassBase;
    public static int lowPassTrim;
    /**
     * Bits set by updateBallInfo on each call: 1 when the ball is ahead or within 240, 2 when it
     * is within 960 and ahead or within 480, 4 when it is low, within 240 and held by nobody else.
     * updateMode adds 8 during some moves until the next refresh clears it.
     */
    public int ballReach;

    public static final int[] controlState;
    /**
     * One-entry cache for canPlayBall, keyed by paintCount and player.
     */
    private static int reachCacheTick;
    private static Car reachCacheCar;
    private static boolean reachCacheResult;
    /**
     * Output of aimAt and the other aim builders: the kick vector, its length, the distance to the
     * aim point and the alignment of that aim with the heading. performKick, isClearPath and
     * isAlignedEnough read these after the builder returns.
     */
    private static int kickVx;
    private static int kickVy;
    private static int kickVz;
    private static int kickSpeed;
    private static int kickDistance;
    private static int kickAlignment;
    /**
     * Velocity handed to RaceCourse.kick. performKick copies the kick vector here before
     * startMove, and dribbles, traps and several move frames write it directly.
     */
    public int pendingVx;
    public int pendingVy;
    public int pendingVz;
    /**
     * Player who played a one-two pass and waits for the return; completeOneTwo sends the ball
     * into space ahead of it and then clears it.
     */
    private static Car oneTwoPasser;
    /**
     * runner is the player following runSpot after a pass into space or a one-two; tryOneTwoRun
     * keeps it running there and releases it when the spot stops being useful.
     */
    private static Car runner;
    private static int[] runSpot;
    /**
     * Index into GameState.sideThresholds[side], which scales stamina change in changeStamina and
     * restoreStamina.
     */
    public byte form;
    /**
     * 0 to 65536. updateMotion multiplies top speed by (768 + stamina >> 8) / 1024, so a full tank
     * gives 1024/1024 and an empty one 768/1024.
     */
    public int stamina;
    public boolean enabled;
    public AnimatedSprite sprite;
    /**
     * Sprite row 0 to 4 chosen by chooseAnimation from the heading; drawFrame passes it to the
     * sprite, and predictTargetPosition and updateMode map it to a table row.
     */
    private int facing = 2;
    private static byte[] outfieldFrameData;
    private static byte[] keeperFrameData;
    private static short[] outfieldFrameTable;
    private static short[] keeperFrameTable;
    /**
     * previousAction is the state left at the last switch, action the current one, pendingAction
     * the one the next step() call switches to, and resumeAction the state a scripted move in
     * state 38 returns to.
     */
    public int previousAction = -1;
    public int action = -1;
    public int pendingAction = -1;
    private int resumeAction = -1;
    /**
     * Counter whose meaning depends on the state: a countdown in most, a count of ticks in 10 and
     * 35, a negative entry delay in 13, and in 3, 4 and 5 a limit on how long input is read while
     * a mask is set.
     */
    private int stateTicks;
    /**
     * Step counter for circle() offsets and for the walk-on path of state 12; other players read
     * it during the walk-on to queue behind.
     */
    public int circleStep;
    private static final int[] circleOffsets;
    /**
     * Static leader of the group run in state 37. Its goal is groupGoalX and groupGoalY, and
     * followers spread around it through groupSpread or updateMove's y stagger.
     */
    public static Car groupLeader;
    public int style;

    public static int groupGoalX;

    public static int groupGoalY;
    public static int groupSpread;


    public static final int[] lineupOrder;
    private static final int[][] walkOnPath;
    /**
     * plan is the kick plan executePlan runs after setPlan; angle is the shared aim of set-piece
     * states 3, 8 and 9. Both are static, so only one set piece can use them at a time.
     */
    private static int plan;
    private static int angle;
    /**
     * Scripted move played while action is 38, or -1 after finishMode; updateMode and finishMode
     * switch on it.
     */
    public int actionSubtype;
    /**
     * Per-subtype tables of per-frame (x, y) offsets in the player's own frame, loaded by
     * loadMoveOffsets. updateMode steps through them, and performKick sums the first steps to
     * predict where the foot will be.
     */
    private static short[][][] moveOffsets;
    /**
     * Speed set at the start of a slide or side tackle; subtypes 23 to 25 take a fraction of it
     * off currentSpeed each frame.
     */
    private int decayRate;
    /**
     * Force bits read by updateMotion: 1 seek the goal, 2 add the separation push, 4 add opponent
     * avoidance, 0x10 stay behind the side's line, 0x20 keep away from the ball, 0x40 stay inside
     * the pitch. The applied set is (forceFlags | sideForces[side]) & ~blockedForces, so
     * blockedForces -1 disables all and -2 all but seek.
     */
    private int forceFlags;
    private int blockedForces;
    /**
     * Extra force bits applied to every player of a side, set by setSideForces.
     */
    private static int[] sideForces;
    /**
     * Steering: steerMode 1 turns toward target, 4 toward (waypointX, waypointY), and any other
     * value toward the ball.
     */
    private Car target;
    private int waypointX;
    private int waypointY;
    private int steerMode;
    /**
     * Desired speed for the seek force; 0 stops seeking, and the common values are 54, 136 and
     * 181.
     */
    private int runSpeed;
    /**
     * Hard speed limit for all players, applied in updateMotion after the skill limit.
     */
    private static int speedCap;
    /**
     * Goal of the seek force: with absoluteGoal a pitch point, otherwise an offset from the
     * player. arriving slows the approach near the goal, and targetDist is the last measured
     * distance, which setGoal sets to 8388607 until updateBallInfo or updateMotion measures it.
     */
    private int targetX;
    private int targetY;
    private boolean absoluteGoal;
    private boolean arriving;
    private int targetDist;
    /**
     * Throttle for separatePlayers: -1 after any interaction, then it counts 2, 1, 0, so an
     * isolated pair is tested one call in three.
     */
    private int cooldown;
    /**
     * Separation push and opponent avoidance computed by separatePlayers and added to velocity
     * when force bits 2 and 4 apply.
     */
    private int pushX;
    private int pushY;
    private int avoidX;
    private int avoidY;
    /**
     * Per side: a start point and a direction scaled to 256, stored by setSideLine and read by
     * force bit 0x10.
     */
    private static final int[][] sideLines;
    /**
     * Shared masks with one bit per player, bit lineupIndex + slot, set while the player is beyond
     * its side line, too close to the ball, or outside the pitch. Set pieces wait until the masks
     * they check are 0.
     */
    private static int beyondLineMask;
    /**
     * Minimum distance from the ball per side for force bit 0x20, stored by setKeepAway.
     */
    private static final int[] keepAwayDistance;
    private static int tooCloseMask;
    private static int boundsMask;
    // Card and foul state, read and written by GameState.updateState.
    public int cardFlags;
    public int foulState;
    public int pathLength;
    // Set by GameCanvas.loadPlayers: the role bit, the position nibble and the number byte.
    public int roleMask;
    public int position;
    public int number;

    /**
     * stamina always starts at 65536; no other field is set here.
     */
    public Car(int squadIndex) {
        // squadIndex is final; updateMove staggers group followers by its two low bits.
        this.squadIndex = squadIndex;
        stamina = 65536;
    }

    /**
     * Prepares a player for a new lineup: stores its formation index, marks the keeper, rebuilds
     * the sprite and parks it at (14592, 10200), beyond the x limit of 13440 used by the bounds
     * force, with no cell, no velocity and steering toward the ball.
     */
    public final void setLineupSlot(int value) {
        // Values below 11, including negatives, are kept as they are, and 11 or more has 11
        // subtracted, so 3 and 14 both give lineupIndex 3.
        if (value < 0xB)
            lineupIndex = value;
        else
            lineupIndex = value - 11;
        // The keeper bit must be set before initSprite, which reads flags & 1 to choose the keeper
        // frames and kit. This line only sets the bit and never clears it.
        if (lineupIndex == 0)
            flags |= 1;
        initSprite();
        posX = 14592;
        posY = 10200;
        pitchCell = -1;
        velX = 0;
        velY = 0;
        steerMode = 2;
    }

    /**
     * Drops static references so their arrays can be collected. initSprite reloads the frame data
     * when next needed, but formationBytes and moveOffsets stay null until assigned again, so
     * loadMoveOffsets must run before any kick or scripted move reads moveOffsets.
     */
    public static final void releaseResources() {
        reachCacheCar = null;
        oneTwoPasser = null;
        runner = null;
        groupLeader = null;
        outfieldFrameData = null;
        outfieldFrameTable = null;
        keeperFrameData = null;
        keeperFrameTable = null;
        formationBytes = null;
        moveOffsets = null;
    }

    static {
        // The alignment constants below are FixedMath cosines of fixed angles, so each is a
        // fraction scaled by 256 that the code compares with a dot product divided by a length.
        liftFactor = FixedMath.sqrt(10752);
        flightFactor = FixedMath.sqrt(1597830);
        ALIGN_LOOSE = FixedMath.cos(80);
        ALIGN_SPACE = FixedMath.cos(32);
        ALIGN_TIGHT = FixedMath.cos(32);
        // Needs ALIGN_LOOSE and ALIGN_TIGHT assigned above it. ALIGN_TIGHT is above ALIGN_LOOSE, so the
        // slope is positive and the threshold rises each step; integer division truncates toward zero.
        ALIGN_SLOPE = ((ALIGN_TIGHT - ALIGN_LOOSE) << 8) / 232;
        ALIGN_PASS = FixedMath.cos(32);
        sinLimit = FixedMath.sin(32);
        frontCosine = FixedMath.cos(36);
        // Small arrays indexed by side 0 or 1, except controlState, whose six slots are described
        // at updateControlState.
        formationIds = new int[2];
        formationBounds = new int[2][4];
        controlState = new int[6];
        runSpot = new int[2];
        // Four (x, y) offsets read in pairs by circle(): an even circleStep sets a goal at the
        // offset from the current spot and an odd one waits for arrival. The offsets sum to (0,
        // 0), so the four legs bring the player back to where the loop began.
        circleOffsets = (new int[] {
            1024, 0, -512, 512, 0, -1024, -512, 512
        });
        // State 12 scans this array from its end, so players queue as lineup entry 10 first, then
        // 0, 1 and so on up to 9; a player's lane is its index here.
        lineupOrder = (new int[] {
            9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
        });
        // Walk-on routes chosen by GameState.introRoute. Each point takes four ints, the pair for
        // side 0 then the pair for side 1, so point k of a side starts at (side << 1) + (k << 2);
        // route 0 has 16 ints and 4 points, route 1 has 12 ints and 3 points.
        walkOnPath = (new int[][] {
            new int[] {
                16500, 14700, 17200, 14700, 16000, 13300, 16700, 13300, 15500, 11500, 16200, 11500, 14200, 9000, 14700, 8500
            }, {
                -650, 14700, 650, 14700, -650, 13450, 650, 13450, -650, 8022, 650, 8022
            }
        });
        sideForces = new int[2];
        sideLines = new int[2][4];
        keepAwayDistance = new int[2];
    }

/**
 * A footballer whose behaviour is driven by `step()`: one state machine per player, plus static fields
 * that all players share. States are numbered 0 to 38, and -1 means no state.
 */
	// Runs one tick of this car's state machine: leaves the old state, enters the pending one and updates the current one.
	public final void step() {
		// A finished player is first forced to state -1 through setState, which lets this call
		// leave its old state normally; on the next call action is -1, and the player only clears
		// its mask bits and returns without moving.
		if (this.finished) {
			if (this.action == -1) {
				// Each car owns bit `lineupIndex + slot` in the three shared masks below, so this sum
				// must stay under 32. Java uses only the low five bits of a shift count, so 32
				// would reuse bit 0.
				int mask = ~(1 << this.lineupIndex + this.slot);
				beyondLineMask &= mask;
				tooCloseMask &= mask;
				boundsMask &= mask;
				return;
			}
			setState(-1, true);
		}
		// Refreshed before the transitions because the placement code on entry and the state logic
		// below read ballDx, ballDistance and ballReach.
		updateBallInfo();

		// The switch runs only when setState, setPlan or startMove changed pendingAction. The
		// first switch undoes what the old state set up, previousAction and action then shift, and
		// the second switch sets up the new state within the same call.
		if (pendingAction != this.action) {
			switch (this.action) {
			case 0:
			case 2:
				this.steerMode = 2;
				break;

			case 3:
				this.blockedForces = 0;
				break;

			case 4:
				this.setBlockedForces(0);
				break;

			case 5:
				resetControlState();
				this.resetSteerMode();
				this.setBlockedForces(0);
				break;

			case 6:
				// States 6 and 27 register this player as GameState.throwInReceiver on entry, so
				// leaving either clears it.
				GameState.throwInReceiver = null;
				break;

			case 7:
			case 8:
				this.setBlockedForces(0);
				break;

			case 10:
				// disengage acts only when the next state is neither 10 nor 35, so moving between
				// those two keeps the carry set-up.
				this.disengage();
				break;

			case 11:
			case 12:
				this.setBlockedForces(0);
				break;

			case 13:
			case 18:
				this.resetSteerMode();
				break;

			case 19:
				// Leaving 19 forgets the kick plan, so executePlan cannot run it again.
				plan = -1;
				this.setBlockedForces(0);
				break;

			case 20:
			case 21:
			case 22:
			case 23:
				this.setBlockedForces(0);
				break;

			case 25:
				this.resetSteerMode();
				this.setBlockedForces(0);
				break;

			case 27:
				GameState.throwInReceiver = null;
				break;

			case 28:
			case 29:
			case 30:
			case 31:
				this.setBlockedForces(0);
				break;

			case 32:
				this.resetSteerMode();
				this.setBlockedForces(0);
				break;

			case 33:
				this.resetSteerMode();
				break;

			case 35:
				this.disengage();
				break;

			case 36:
				this.setBlockedForces(0);
				break;

			case 37:
				this.resetSteerMode();
				this.setBlockedForces(0);
				break;

			case 38:
				// Leaving 38 applies the move's end effect on heading and speed and sets
				// actionSubtype to -1.
				this.finishMode();
				break;

			default:
				break;
			}
			this.previousAction = this.action;
			this.action = this.pendingAction;
			switch (this.action) {
			case 0:
				this.setForceFlags(1);
				break;

			case 1:
				this.setForceFlags(1);
				this.setRunSpeed(0);
				resetControlState();
				// Entering 1 or 14 releases this side's one-two runner and passer, so no stale run
				// survives a change of possession.
				if (runner != null && runner.side == this.side)
					runner = null;
				if (oneTwoPasser != null && oneTwoPasser.side == this.side)
					oneTwoPasser = null;
				break;

			case 2:
				this.setForceFlags(1);
				break;

			case 3:
				// placeBehind moves the player; setGoal to the new spot with arrive true then
				// makes the seek force hold it there.
				this.placeBehind();
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.setGoal(this.posX, this.posY, true, true);
				this.stateTicks = 0;
				break;

			case 4:
				this.placeStart();
				this.stateTicks = 0;
				break;

			case 5:
				this.placeAhead();
				this.stateTicks = 0;
				break;

			case 6:
				this.setForceFlags(1);
				GameState.throwInReceiver = this;
				break;

			case 7:
				// -1 blocks every force bit, so the player stands still until a later state
				// unblocks it.
				this.setBlockedForces(-1);
				this.velX = 0;
				this.velY = 0;
				resetControlState();
				break;

			case 8:
				this.setBlockedForces(96);
				this.velX = 0;
				this.velY = 0;
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.setGoal(this.posX, this.posY, true, true);
				// The shared angle starts from the present heading, and the update for state 8
				// turns it with key input.
				angle = this.heading;
				break;

			case 9:
				this.placeSide();
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.setGoal(this.posX, this.posY, true, true);
				break;

			case 10:
				// State 10 is set up only when it follows 35. From any other state, the pending
				// and current state become 35 at once and enterField runs, so a carry always
				// passes through 35 first.
				if (this.previousAction != 35) {
					this.pendingAction = 35;
					this.action = this.pendingAction;
					this.enterField();
				} else {
					resetControlState();
					this.setBlockedForces(-2);
					this.setRunSpeed(54);
				}
				break;

			case 11:
				this.setBlockedForces(-1);
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.velX = 0;
				this.velY = 0;
				// State 11 starts with no dive chosen, a 22-tick window for catches and the alarm
				// cleared.
				aiChoice = 0;
				this.stateTicks = 22;
				alarmed = false;
				break;

			case 12:
				this.setBlockedForces(-1);
				// Hidden until its walk-on starts; the x from lineupIndex + slot spreads the
				// waiting players apart.
				this.enabled = false;
				this.circleStep = 0;
				// Subtraction binds tighter than the shift, so this is `(lineupIndex + slot - 11) << 8`.
				// For example, a sum of 3 gives -8 << 8 = -2048.
				this.posX = this.lineupIndex + this.slot - 11 << 8;
				this.posY = 8704;
				break;

			case 13:
				this.setForceFlags(1);
				this.setRunSpeed(136);
				// A negative count delays AI decisions: chooseAiAction adds 1 per call and acts
				// only once stateTicks is 0 or more, unless attack flag 0x100 applies.
				this.stateTicks = -GameState.sideParams[this.side][10];
				if (16 == GameCanvas.screenMode && 7 <= GameState.levelIndex)
					GameState.setPhaseEnd();
				break;

			case 14:
				this.setForceFlags(1);
				this.resetSteerMode();
				this.stateTicks = GameState.sideParams[this.side][8];
				if (runner != null && runner.side == this.side)
					runner = null;
				if (oneTwoPasser != null && oneTwoPasser.side == this.side)
					oneTwoPasser = null;
				break;

			case 15:
			case 17:
				this.setForceFlags(1);
				break;

			case 18:
				this.stateTicks = 5;
				// For example, `skills[3]` = 12 gives shift 1, so `stateTicks` = 5 - (5 >>
				// 1) = 3. A value of 16 gives shift 0, so the count is 0.
				int shift = 4 - (this.skills[3] >> 2);
				this.stateTicks -= 5 >> shift;
				this.setRunSpeed(0);
				this.setForceFlags(1);
				this.setWaypoint(this.posX + FixedMath.cos(this.heading), this.posY + FixedMath.sin(this.heading));
				break;

			case 19:
				this.setForceFlags(1);
				this.setBlockedForces(-1);
				// Every force is blocked here; executePlan turns -1 into -2 once the countdown and
				// labels are gone, so the seek toward the ball starts only then.
				this.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
				this.setRunSpeed(136);
				break;

			case 20:
				this.placeBehind();
				this.setForceFlags(0);
				this.stateTicks = 27;
				break;

			case 21:
				this.setBlockedForces(-1);
				this.velX = 0;
				this.velY = 0;
				break;

			case 22:
				this.placeStart();
				this.stateTicks = 27;
				break;

			case 23:
				this.setForceFlags(0);
				this.setBlockedForces(16);
				// Kick-off player placed on the centre line at y 960 for side 0 or -960 for side
				// 1, turned by -64 or 64, and stopped.
				this.posX = 0;
				if (this.side == 0) {
					this.posY = 960;
					this.heading = -64;
				} else {
					this.posY = -960;
					this.heading = 64;
				}
				this.updateBallInfo();
				this.velX = 0;
				this.velY = 0;
				this.stateTicks = 0;
				break;

			case 24:
				this.setBlockedForces(0);
				this.setForceFlags(32);
				// With no kicker yet, the player is dropped at home with random jitter of up to 64
				// either way on each axis and turned toward the ball.
				if (GameState.lastKicker == null) {
					this.posX = this.homeX + FixedMath.random(128) - 64;
					this.posY = this.homeY + FixedMath.random(128) - 64;
					this.velX = 0;
					this.velY = 0;
					// Bits in `blockedForces` override both the car's own flags and the side's flags.
					int flagMask = (this.forceFlags | sideForces[this.side]) & ~this.blockedForces;
					// If bit 0x20 is set, a drop point too close to the origin is pushed out along
					// x by the side's `keepAwayDistance` value.
					if ((flagMask & 0x20) != 0 && FixedMath.distance(this.posX, this.posY) < keepAwayDistance[this.side]) {
						if (this.side == 0)
							this.posX = -keepAwayDistance[this.side];
						else
							this.posX = keepAwayDistance[this.side];
					}
					this.updateBallInfo();
					this.heading = FixedMath.atan2(this.ballDx, this.ballDy);
				}
				break;

			case 25:
				this.placeAhead();
				this.stateTicks = 27;
				break;

			case 26:
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.setBlockedForces(0);
				this.stateTicks = 5;
				this.setGoal(0, 0, false, false);
				break;

			case 27:
				this.setForceFlags(1);
				this.setRunSpeed(136);
				this.setBlockedForces(0);
				this.setGoal(0, 0, false, false);
				GameState.throwInReceiver = this;
				break;

			case 28:
				this.setBlockedForces(-1);
				this.velX = 0;
				this.velY = 0;
				this.stateTicks = 27;
				break;

			case 29:
				this.setBlockedForces(-1);
				this.velX = 0;
				this.velY = 0;
				this.stateTicks = 11;
				break;

			case 30:
				this.setForceFlags(1);
				this.setBlockedForces(8);
				this.setRunSpeed(136);
				// A random even index makes each circle start on a goal-setting step, and
				// stateTicks gives a random first pause.
				this.circleStep = FixedMath.random(circleOffsets.length) & ~1;
				this.stateTicks = FixedMath.random(11);
				break;

			case 31:
				this.setBlockedForces(-1);
				this.stateTicks = 27;
				break;

			case 32:
				this.setForceFlags(1);
				this.setBlockedForces(64);
				break;

			case 33:
				this.setForceFlags(1);
				this.stateTicks = 0;
				break;

			case 34:
				this.placeSide();
				this.setForceFlags(0);
				this.stateTicks = 27;
				break;

			case 35:
				this.enterField();
				break;

			case 36:
				this.setBlockedForces(-1);
				this.setForceFlags(1);
				this.setRunSpeed(54);
				this.velX = 0;
				this.velY = 0;
				aiChoice = FixedMath.random(5);
				this.stateTicks = 22;
				alarmed = false;
				break;

			case 37:
				// In action state 16 only the side in the low two bits of matchFlags runs; the
				// other stands still.
				if (GameState.actionState == 16) {
					if (this.side == (GameState.matchFlags & 3)) {
						int goalX;
						int goalY;
						if (groupLeader == this) {
							goalX = groupGoalX;
							goalY = groupGoalY;
							this.setForceFlags(1);
							this.setBlockedForces(66);
						} else {
							// Followers go left of the leader's goal by 1280 less random(1024) or
							// right of it by 256 plus random(1280), and up to 2560 lower in y.
							if (FixedMath.random(2) == 0)
								goalX = groupGoalX - 1280 + FixedMath.random(1024);
							else
								goalX = groupGoalX + 256 + FixedMath.random(1280);
							goalY = groupGoalY - FixedMath.random(2560);
							this.setForceFlags(3);
							this.setBlockedForces(64);
						}
						this.setGoal(goalX, goalY, true, true);
						// The waypoint at twice the goal y keeps the runner steering along the run
						// rather than at the ball.
						this.setWaypoint(goalX, goalY << 1);
						this.setRunSpeed(181);
						break;
					}
					this.setBlockedForces(-1);
					this.velX = 0;
					this.velY = 0;
					break;
				}
				// Outside modes 4 and 5, the running side is side 0 unless inputFlags bit 4 is
				// set, in which case it is side 1.
				if (GameState.mode != 4 && GameState.mode != 5 && ((this.side == 0) ^ ((GameState.inputFlags & 4) != 0))) {
					this.setForceFlags(3);
					this.setBlockedForces(64);
					if (groupLeader == this) {
						this.setGoal(groupGoalX, groupGoalY, true, true);
					} else {
						// alternate the offset side on every call
						if ((groupSpread = -groupSpread) >= 0)
							groupSpread += 800;
						// groupSpread starts at 0, so successive followers get offsets 800, -800,
						// 1600, -1600 and so on.
						this.setGoal(groupGoalX + groupSpread, groupGoalY, true, true);
					}
					this.setWaypoint(groupGoalX, groupGoalY << 1);
					this.setRunSpeed(181);
					break;
				}
				this.setBlockedForces(-1);
				this.velX = 0;
				this.velY = 0;
				break;

			default:
				break;
			}
		}
		switch (this.action) {
		case 0:
			// Common fallback when this player is no longer the active unit: the keeper goes to
			// 32, a player whose side has the ball to 16, and anyone else to 17.
			if (GameState.activeUnit != this) {
				if ((this.flags & 1) != 0)
					this.setState(32, true);
				else if (GameState.side == this.side)
					this.setState(16, true);
				else
					this.setState(17, true);
				break;
			}
			// Outside action state 3, the active player drops to 1 when the other side has the
			// ball and to 2 when the ball is out of near reach.
			if (GameState.actionState != 3) {
				if (GameState.side != this.side) {
					this.setState(1, true);
					break;
				}
				if ((this.ballReach & 2) == 0) {
					this.setState(2, true);
					break;
				}
			}
			// In screen mode 16, once the countdown has ended, levels 8 to 10 end their phase or
			// stage from here.
			if (16 == GameCanvas.screenMode) {
				if (0 != GameCanvas.countdown)
					break;
				if (8 != GameState.levelIndex && 10 != GameState.levelIndex) {
					if (9 == GameState.levelIndex)
						GameState.setPhaseEnd();
				} else if (1 == GameState.stepPhase) {
					GameState.checkStageEnd();
				} else {
					GameState.setPhaseEnd();
				}
			}
			// Input is read first, so the kick below sees this tick's control code and the goal
			// direction that applyTurnInput just set.
			this.updateControlState(-1);
			this.applyTurnInput();
			this.updateRunSpeed();
			// In action state 3 the code is held at 1, so no charge builds and tryControlledKick
			// never runs.
			if (GameState.actionState == 3) {
				controlState[1] = 1;
				break;
			}
			if (!this.tryControlledKick(this.action)) {
				int targetY = this.ballDy;
				// The aim moves 120 units against the sign of `kickVy` only when the
				// (`kickVx`, `kickVy`) vector points back along the heading by more than
				// `kickDistance * ALIGN_TIGHT`.
				if (controlState[1] == 512 && kickVx * FixedMath.cos(this.heading) + kickVy * FixedMath.sin(this.heading) < -(kickDistance * ALIGN_TIGHT)) {
					if (kickVy > 0)
						targetY -= 120;
					else
						targetY += 120;
					if (this.side == 0)
						this.setWaypoint(13440, 0);
					else
						this.setWaypoint(-13440, 0);
					this.ballReach &= ~4;
				}
				// With absolute false the goal is an offset, so the player keeps running at the
				// ball.
				this.setGoal(this.ballDx, targetY, false, false);
			}
			break;

		case 1:
			if (GameState.activeUnit != this) {
				if ((this.flags & 1) != 0)
					this.setState(32, true);
				else if (GameState.side == this.side)
					this.setState(16, true);
				else
					this.setState(17, true);
				break;
			}
			// A ball at height 428 or more cannot be tackled, so the defender switches to 2 and
			// plays the ball instead.
			if (RaceCourse.posZ >= 428) {
				this.setState(2, true);
				break;
			}
			// The tackle key is keyState[6] bits 0x1010 with extended input or keyState[4] bit
			// 0x80 without it; tryTackle then fails only when its own preconditions fail.
			if ((GameState.extended && (GameCanvas.keyState[6] & 0x1010) != 0 || !GameState.extended && (GameCanvas.keyState[4] & 0x80) != 0) && this.tryTackle(2)) {
				controlState[1] = 1;
				break;
			}
			// A separate key (keyState[4] bit 0x40000, non-extended input, the controlled side)
			// hands focus to the nearest teammate other than this player.
			if (this.side == GameCanvas.playerIndex && !GameState.extended && (GameCanvas.keyState[4] & 0x40000) != 0) {
				GameState.setState(9);
				Car nearby[] = GameState.findNearestUnits(this.side, 2, 0, true, true);
				Car target;
				if (this == nearby[0])
					target = nearby[1];
				else
					target = nearby[0];
				if (null != target) {
					GameState.setFocusUnit(target);
					GameState.autoFocus = true;
					GameState.focusTimer = 5;
				}
				break;
			}
			// Without the 0x1010 bits held, the player only traps or steers by hand; holding them
			// makes it chase on its own below.
			if ((GameCanvas.keyState[0] & 0x1010) == 0) {
				if (!this.tryTrapBall(0)) {
					this.applyTurnInput();
					this.updateRunSpeed();
				}
				break;
			}
			if (GameState.lastToucher != null && GameState.lastToucher.side != this.side && !GameState.lastToucher.finished && (GameState.lastToucher.ballReach & 2) != 0) {
				if (this.tryLunge(2))
					break;
				// solve the quadratic for the time at which the opponent can be intercepted
				int targetX = GameState.lastToucher.posX - this.posX;
				int targetY = GameState.lastToucher.posY - this.posY;
				// The three coefficients are each scaled down by 256: a from the opponent's speed,
				// b from its motion along the line to this player, c from the squared distance. A
				// zero a leaves the linear case -c / b, and a negative discriminant leaves
				// predictTime at -1.
				int enemySpeedSq = GameState.lastToucher.velX * GameState.lastToucher.velX + GameState.lastToucher.velY * GameState.lastToucher.velY - 32761 >> 8;
				int dotProduct = GameState.lastToucher.velX * targetX + GameState.lastToucher.velY * targetY >> 8;
				int distSq = targetX * targetX + targetY * targetY >> 8;
				int predictTime;
				if (enemySpeedSq == 0) {
					if (dotProduct != 0)
						predictTime = -distSq / dotProduct;
					else
						predictTime = -1;
				} else {
					int discriminant;
					if ((discriminant = dotProduct * dotProduct - (enemySpeedSq * distSq << 2)) < 0)
						predictTime = -1;
					else if (discriminant == 0)
						predictTime = -dotProduct / (enemySpeedSq << 1);
					else if (enemySpeedSq > 0)
						predictTime = (-dotProduct + FixedMath.sqrt(discriminant)) / (enemySpeedSq << 1);
					else
						predictTime = (-dotProduct - FixedMath.sqrt(discriminant)) / (enemySpeedSq << 1);
				}
				int goalX;
				int goalY;
				// Without a positive root the player simply chases the ball.
				if (predictTime > 0) {
					goalX = GameState.lastToucher.posX + GameState.lastToucher.velX * predictTime - this.posX;
					goalY = GameState.lastToucher.posY + GameState.lastToucher.velY * predictTime - this.posY;
				} else {
					goalX = this.ballDx;
					goalY = this.ballDy;
				}
				targetX = GameState.lastToucher.posX - this.posX;
				targetY = GameState.lastToucher.posY - this.posY;
				// The step applies only while the opponent's aim faces this car. The `ballDistance !=
				// 0` test also prevents division by zero.
				if (GameState.lastToucher.ballDx * targetX + GameState.lastToucher.ballDy * targetY > 0 && GameState.lastToucher.ballDistance != 0) {
					int offset = 51200 / GameState.lastToucher.ballDistance;
					// The sign of the cross product picks the side, and the goal steps along the
					// perpendicular (`ballDy`, `-ballDx`) of the opponent's aim. For example,
					// `ballDistance` 256 gives offset 200, and aim (256, 0) then shifts the goal 200
					// along y.
					if (GameState.lastToucher.ballDx * targetY < GameState.lastToucher.ballDy * targetX) {
						goalX -= GameState.lastToucher.ballDy * offset >> 8;
						goalY += GameState.lastToucher.ballDx * offset >> 8;
					} else {
						goalX += GameState.lastToucher.ballDy * offset >> 8;
						goalY -= GameState.lastToucher.ballDx * offset >> 8;
					}
				}
				this.setGoal(goalX, goalY, false, false);
				// Within 1024 of the goal the pace falls to GameState.activeRow[0]; farther away
				// the player sprints.
				if (FixedMath.distance(goalX, goalY) < 1024)
					this.setRunSpeed(GameState.activeRow[0]);
				else
					this.setRunSpeed(181);
			} else {
				if (this.tryTrapBall(0))
					break;
				// The side's interceptor runs to the predicted intercept point rather than at the
				// ball.
				if (GameState.interceptors[this.side] == this)
					this.setGoal(GameState.intercepts[this.side][0], GameState.intercepts[this.side][1], true, false);
				else
					this.setGoal(this.ballDx, this.ballDy, false, false);
				this.setRunSpeed(181);
			}
			// Chasing costs stamina on each call, scaled in changeStamina.
			this.changeStamina(-8);
			break;

		case 2:
			if (GameState.activeUnit != this) {
				if ((this.flags & 1) != 0)
					this.setState(32, true);
				else if (GameState.side == this.side)
					this.setState(16, true);
				else
					this.setState(17, true);
				break;
			}
			if (GameState.actionState == 3) {
				this.setState(0, true);
				break;
			}
			// If the side's interceptor is its keeper, the active player drops back to 1.
			if (GameState.interceptors[this.side] != null && (GameState.interceptors[this.side].flags & 1) != 0) {
				this.setState(1, true);
				break;
			}
			if (!this.completeOneTwo()) {
				// When entry 5 of the other side's intercepts is 1 and the ball is below 428, the
				// active player drops to 1.
				if (GameState.intercepts[1 - this.side][5] == 1 && RaceCourse.posZ < 428) {
					this.setState(1, true);
					break;
				}
				this.updateControlState(-1);
				// While a shot charges or is released with the ball ahead, the waypoint adds the
				// unit directions to the ball and to the attacked goal point, so the player turns
				// between the two.
				if ((this.ballReach & 1) != 0 && (controlState[1] == 256 || controlState[1] == 512)) {
					int targetX;
					if (this.side == 0)
						targetX = 13440;
					else
						targetX = -13440;
					int headingA = FixedMath.atan2(RaceCourse.posX - this.posX, RaceCourse.posY - this.posY);
					int headingB = FixedMath.atan2(targetX - this.posX, 0 - this.posY);
					this.setWaypoint(this.posX + FixedMath.cos(headingA) + FixedMath.cos(headingB), this.posY + FixedMath.sin(headingA) + FixedMath.sin(headingB));
				} else {
					this.resetSteerMode();
				}
				// A trap is tried only in codes 1, 2, 32 and 256; when it does not happen,
				// tryControlledKick(0) runs, and only if both fail does the player run on.
				if ((controlState[1] != 1 && controlState[1] != 2 && controlState[1] != 32 && controlState[1] != 256 || !this.tryTrapBall(0)) && !this.tryControlledKick(0)) {
					this.setRunSpeed(181);
					if (controlState[1] == 1 && (GameCanvas.keyState[0] & 0x1ef0f) != 0) {
						int targetX = 0;
						int targetY = 0;
						if ((GameCanvas.keyState[0] & leftKeys) != 0)
							targetX = -256;
						else if ((GameCanvas.keyState[0] & rightKeys) != 0)
							targetX = 256;
						if ((GameCanvas.keyState[0] & 0x701) != 0)
							targetY = 256;
						else if ((GameCanvas.keyState[0] & 0x1c002) != 0)
							targetY = -256;
						// Each XOR is true when the ball lies on the side of the pressed direction
						// along that axis, with no press counting as the positive side. For
						// example a left press with ballDx -300 makes the first term true, and the
						// player heads straight for the ball.
						if (((this.ballDx > 0) ^ (targetX < 0)) || ((this.ballDy > 0) ^ (targetY < 0))) {
							this.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
							break;
						}
					}
					if (!this.tryOneTwoRun()) {
						if (GameState.interceptors[this.side] == this) {
							this.setGoal(GameState.intercepts[this.side][0], GameState.intercepts[this.side][1], true, true);
							break;
						}
						this.setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
					}
				}
			}
			break;

		case 3:
			// Each key turns the shared angle by 4, but only inside a window set by the ball's
			// quadrant; for posY above 0 and posX below 0, the left keys raise it up to 192 and
			// the right keys lower it down to 160.
			if (GameState.stateStep >= 3 && GameCanvas.countdown == 0) {
				if ((GameCanvas.keyState[0] & leftKeys) != 0) {
					if (this.posY > 0) {
						if (this.posX < 0 && angle < 192 || this.posX > 0 && angle < 224)
							angle += 4;
					} else if (this.posX < 0 && angle > 64 || this.posX > 0 && angle > 32)
						angle -= 4;
				} else if ((GameCanvas.keyState[0] & rightKeys) != 0) {
					if (this.posY > 0) {
						if (this.posX < 0 && angle > 160 || this.posX > 0 && angle > 192)
							angle -= 4;
					} else if (this.posX < 0 && angle < 96 || this.posX > 0 && angle < 64)
						angle += 4;
				}
				// The taker stands 512 units from the ball opposite the angle, so the kick
				// direction follows angle.
				this.setGoal(RaceCourse.posX - (512 * FixedMath.cos(angle) >> 8), RaceCourse.posY - (512 * FixedMath.sin(angle) >> 8), true, true);
				// Input is read while no player is too close, and for at most eight more calls
				// after one becomes too close; then the state waits until tooCloseMask clears and
				// the count resets to 8.
				if (tooCloseMask == 0) {
					this.stateTicks = 8;
				} else {
					if (this.stateTicks == 0)
						break;
					this.stateTicks--;
				}
				// 68 allows codes 4 and 64 (bits 4 and 0x40): code 4 runs plan 0 and code 64 plan
				// 3.
				this.updateControlState(68);
				if (controlState[1] == 4) {
					this.setPlan(0);
					break;
				}
				if (controlState[1] == 64)
					this.setPlan(3);
			}
			break;

		case 4:
			if (0 == GameCanvas.countdown) {
				// All three masks must be clear for the count to reset; with any bit set, input
				// lasts for at most eight more calls.
				if (beyondLineMask == 0 && tooCloseMask == 0 && boundsMask == 0) {
					this.stateTicks = 8;
				} else {
					if (this.stateTicks == 0)
						break;
					this.stateTicks--;
				}
				this.updateControlState(4);
				// In screen mode 16 the kick-off fires without a control code.
				if (controlState[1] != 4 && 16 != GameCanvas.screenMode)
					break;
				if (this.side == 0) {
					// Fixed kick-off vectors, mirrored for side 1, always followed by state 24.
					this.kickWithVelocity(63, 154);
					break;
				}
				this.kickWithVelocity(-63, -154);
			}
			break;

		case 5:
			// Turns to face the active unit while waiting.
			this.setChaseTarget(GameState.activeUnit);
			if (tooCloseMask == 0) {
				this.stateTicks = 8;
			} else {
				if (this.stateTicks == 0)
					break;
				this.stateTicks--;
			}
			this.updateControlState(68);
			if (controlState[1] == 4) {
				this.tryPass(GameState.activeUnit, false, 29);
				break;
			}
			// The lofted throw uses power 209 plus up to 303 scaled by the charge, so a full
			// charge of 256 gives 512.
			if (controlState[1] == 64)
				this.loftToTeammate(712, 209 + (controlState[3] * 303 >> 8), 29);
			break;

		case 6:
			// State 6 ends when the match returns to action state 2.
			if (GameState.actionState == 2) {
				this.setState(0, true);
				break;
			}
			// No direction keys make the player stand; keyState[6] makes it sprint at 181;
			// otherwise it moves at no less than 136.
			if ((GameCanvas.keyState[1] & 0x1ef0f) == 0)
				this.setRunSpeed(0);
			else if ((GameCanvas.keyState[6] & 0x1ef0f) != 0)
				this.setRunSpeed(181);
			else if (this.runSpeed < 136)
				this.setRunSpeed(136);
			if ((GameCanvas.keyState[1] & 0x1ef0f) != 0) {
				int targetX;
				// Sideways steps are allowed only within 2560 of the ball's x.
				if ((GameCanvas.keyState[1] & leftKeys) != 0 && this.posX > RaceCourse.posX - 2560)
					targetX = -256;
				else if ((GameCanvas.keyState[1] & rightKeys) != 0 && this.posX < RaceCourse.posX + 2560)
					targetX = 256;
				else
					targetX = 0;
				int targetY;
				if ((GameCanvas.keyState[1] & 0x1c002) != 0)
					targetY = -256;
				else if ((GameCanvas.keyState[1] & 0x701) != 0)
					targetY = 256;
				else
					targetY = 0;
				this.setGoal(targetX, targetY, false, false);
			}
			break;

		case 7:
			if (0 == GameCanvas.countdown) {
				// Only code 512 is allowed, which raises the alarm and runs plan 5, the charged
				// shot.
				this.updateControlState(512);
				if (controlState[1] == 512) {
					alarmed = true;
					this.setPlan(5);
				}
			}
			break;

		case 8:
			if (GameState.stateStep >= 3 && GameCanvas.countdown == 0) {
				int targetX;
				if (this.side == 0)
					targetX = RaceCourse.posX - 13440;
				else
					targetX = RaceCourse.posX + 13440;
				int headingA = angle;
				// While |targetX| is below |ball y| the left and right keys turn the aim, with
				// opposite signs for the two halves of the pitch; otherwise the 0x1c002 and 0x701
				// keys do, mirrored by side.
				if (RaceCourse.posY > 0 && FixedMath.abs(targetX) < RaceCourse.posY) {
					if ((GameCanvas.keyState[0] & leftKeys) != 0)
						headingA += 2;
					else if ((GameCanvas.keyState[0] & rightKeys) != 0)
						headingA -= 2;
				} else if (RaceCourse.posY < 0 && FixedMath.abs(targetX) < -RaceCourse.posY) {
					if ((GameCanvas.keyState[0] & leftKeys) != 0)
						headingA -= 2;
					else if ((GameCanvas.keyState[0] & rightKeys) != 0)
						headingA += 2;
				} else if (this.side == 0) {
					if ((GameCanvas.keyState[0] & 0x1c002) != 0)
						headingA += 2;
					else if ((GameCanvas.keyState[0] & 0x701) != 0)
						headingA -= 2;
				} else if ((GameCanvas.keyState[0] & 0x1c002) != 0)
					headingA -= 2;
				else if ((GameCanvas.keyState[0] & 0x701) != 0)
					headingA += 2;
				int projX = FixedMath.cos(headingA);
				int projY = FixedMath.sin(headingA);
				// The candidate angle is kept only when it points from the ball toward the point
				// (13440, 0) for side 0 or (-13440, 0) for side 1 within the cos(32) cone;
				// otherwise angle and the goal stay as they were.
				if (targetX * projX + RaceCourse.posY * projY < -FixedMath.cos(32) * FixedMath.distance(targetX, RaceCourse.posY)) {
					int moveY;
					// The taker's y is clamped to -9300 to 9440.
					if ((moveY = RaceCourse.posY - (projY * 1280 >> 8)) < -9300)
						moveY = -9300;
					else if (moveY > 9440)
						moveY = 9440;
					this.setGoal(RaceCourse.posX - (projX * 1280 >> 8), moveY, true, true);
					angle = headingA;
				}
				// 580 allows codes 4, 64 and 512, which run plans 8, 9 and 7.
				this.updateControlState(580);
				if (controlState[1] == 4) {
					this.setPlan(8);
					break;
				}
				if (controlState[1] == 64) {
					this.setPlan(9);
					break;
				}
				if (controlState[1] == 512)
					this.setPlan(7);
			}
			break;

		case 9:
			int turnFactor = FixedMath.sin(angle);
			// The 0x701 and 0x1c002 keys turn the aim in opposite directions, mirrored by side,
			// within the sinLimit bounds.
			if ((GameCanvas.keyState[0] & 0x701) != 0 && turnFactor > -sinLimit) {
				if (this.side != 0)
					angle += 4;
				else
					angle -= 4;
			} else if ((GameCanvas.keyState[0] & 0x1c002) != 0 && turnFactor < sinLimit) {
				if (this.side == 0)
					angle += 4;
				else
					angle -= 4;
			}
			// 240 * cos >> 6 equals 960 * cos >> 8, so the taker stands 960 units behind the ball.
			this.setGoal(RaceCourse.posX - (240 * FixedMath.cos(angle) >> 6), RaceCourse.posY - (240 * FixedMath.sin(angle) >> 6), true, true);
			// 516 allows codes 4 and 512, which run plans 0 and 1.
			this.updateControlState(516);
			if (controlState[1] == 4) {
				this.setPlan(0);
				break;
			}
			if (controlState[1] == 512)
				this.setPlan(1);
			break;

		case 10:
			this.stateTicks++;
			// `stateTicks` counts ticks in this state. After 66 ticks, or once this car is no
			// longer the active unit, it moves to 35.
			if (GameState.activeUnit == this && this.stateTicks <= 66) {
				if ((GameCanvas.keyState[0] & leftKeys) != 0) {
					// The keeper may step left or right only inside fixed x limits near its own
					// end, which differ by side.
					if (this.side == 0 && this.posX > -12672 || this.side == 1 && this.posX > 10624)
						this.setGoal(this.posX - 256, this.posY, true, true);
				} else if ((GameCanvas.keyState[0] & rightKeys) != 0 && (this.side == 0 && this.posX < -10624 || this.side == 1 && this.posX < 12672))
					this.setGoal(this.posX + 256, this.posY, true, true);
				// In action state 8, code 4 passes to the best mate and code 512 kicks forward
				// with a charge-dependent height.
				if (GameState.actionState == 8) {
					this.updateControlState(516);
					if (controlState[1] == 4) {
						this.passToBest(RaceCourse.posZ, 325, 0, 32);
						break;
					}
					if (controlState[1] == 512) {
						int targetY;
						int targetX;
						// For example, `controlState[3]` = 128 gives 418 + 209 = 627, which is above
						// 581, so `targetX` becomes 2000.
						if ((targetY = 418 + (controlState[3] * 419 >> 8)) > 581)
							targetX = 2000;
						else
							targetX = 1100;
						this.kickForward(targetX, targetY, 32);
					}
				}
				break;
			}
			this.setState(35, true);
			break;

		case 11:
			// The same logic as evade(), except that while nobody has touched the ball,
			// keyState[4] picks the dive.
			if (alarmed) {
				this.setBlockedForces(-2);
				if (this.side == 0)
					this.setGoal(-13184, 0, true, true);
				else
					this.setGoal(13184, 0, true, true);
			}
			if (GameState.lastToucher == null) {
				// The 0x701 keys choose dive 1 or 2 at random and the 0x1c002 keys 3 or 4.
				if ((GameCanvas.keyState[4] & 0x701) != 0) {
					aiChoice = 1 + FixedMath.random(2);
					break;
				}
				if ((GameCanvas.keyState[4] & 0x1c002) != 0)
					aiChoice = 3 + FixedMath.random(2);
				break;
			}
			if (aiChoice == 0) {
				if (this.stateTicks != 0) {
					this.stateTicks--;
					this.tryKeeperCatch();
					break;
				}
				this.setState(32, true);
				break;
			}
			// Choices 1 and 2 dive to one side of the heading and 3 and 4 to the other, mirrored
			// for side 0; diveScale 256 leaves the table steps unscaled.
			if ((aiChoice == 1 || aiChoice == 2) ^ (this.side == 0))
				this.diveAngle = this.heading - 64 & 0xff;
			else
				this.diveAngle = this.heading + 64 & 0xff;
			this.diveScale = 256;
			switch (aiChoice) {
			case 1:
				this.startMove(38, 34, 38);
				break;

			case 2:
				this.startMove(38, 33, 38);
				break;

			case 3:
				this.startMove(38, 35, 38);
				break;

			case 4:
				this.startMove(38, 32, 38);
				break;

			default:
				break;
			}
			break;

		case 12:
			if (GameState.stateStep >= 2) {
				// The do-while walks lane down from the end of lineupOrder. It goes on only past
				// players that are finished or at least two path points along; any other earlier
				// player ends the loop, so this player waits its turn.
				int lane = lineupOrder.length;
				Car other;
				// walk the lanes until this car's own slot or a free lane is found
				do {
					// If the scan runs out, `lane` ends at -1, and that value feeds the final goal
					// below. `this.slot + lineupOrder[lane]` must stay inside `allUnits`.
					if (lane-- <= 0 || (other = GameState.allUnits[this.slot + lineupOrder[lane]]) == this) {
						// circleStep is reused as the index of the next path point; when it equals
						// the point count the walk is over and nothing more happens.
						if (this.circleStep != walkOnPath[GameState.introRoute].length >> 2) {
							int i = (this.side << 1) + (this.circleStep << 2);
							// The first point is reached by placing the player there directly and
							// unblocking only the seek force.
							if (this.circleStep == 0) {
								this.enabled = true;
								this.posX = walkOnPath[GameState.introRoute][i];
								this.posY = walkOnPath[GameState.introRoute][i + 1];
								this.setForceFlags(1);
								this.setBlockedForces(-2);
								this.setRunSpeed(136);
							}
							// A point counts as reached within 136 in both x and y.
							if (FixedMath.abs(this.posX - walkOnPath[GameState.introRoute][i]) < 136 && FixedMath.abs(this.posY - walkOnPath[GameState.introRoute][i + 1]) < 136) {
								this.circleStep++;
								if (this.circleStep < walkOnPath[GameState.introRoute].length >> 2) {
									int next = (this.side << 1) + (this.circleStep << 2);
									this.setGoal(walkOnPath[GameState.introRoute][next], walkOnPath[GameState.introRoute][next + 1], true, false);
									break;
								}
								// Side 0 lines up at x = lane * 256 - 3328, so lane 3 gives -2560;
								// side 1 mirrors it.
								if (this.side == 0) {
									this.setGoal((lane << 8) - 3328, 6400, true, true);
									break;
								}
								this.setGoal(3328 - (lane << 8), 6400, true, true);
							}
						}
						break;
					}
				} while (other.finished || other.circleStep >= 2);
			}
			break;

		case 13:
			// State 13 holds the ball for an AI decision or hands control over.
			this.chooseAiAction();
			break;

		case 14:
			if (GameState.activeUnit == this) {
				this.setState(0, true);
				break;
			}
			if (GameState.lastToucher == this) {
				this.setState(13, true);
				break;
			}
			if (GameState.interceptors[this.side] != this) {
				if (GameState.side == this.side)
					this.setState(16, true);
				else
					this.setState(17, true);
				break;
			}
			// While a keeper holds the ball, the timer is reset and the player waits.
			if (RaceCourse.holder != null && (RaceCourse.holder.flags & 1) != 0) {
				this.stateTicks = GameState.sideParams[this.side][8];
				break;
			}
			// Waits while the cooldown plus the side's delay is still ahead of `paintCount`.
			if (GameState.lastKicker != null && GameState.lastKicker.side != this.side && lastTouchTick + GameState.sideParams[this.side][9] > GameCanvas.paintCount)
				break;
			// With the ball out of reach the player stands and faces it.
			if ((this.ballReach & 1) == 0) {
				this.setRunSpeed(0);
				this.resetSteerMode();
				break;
			}
			if (GameState.lastToucher != null && GameState.lastToucher.side != this.side && !GameState.lastToucher.finished && (GameState.lastToucher.ballReach & 2) != 0) {
				if (this.stateTicks != 0) {
					this.stateTicks--;
					int targetX;
					if (this.side == 0)
						targetX = -13440;
					else
						targetX = 13440;
					int deltaX = GameState.lastToucher.posX - this.posX;
					int deltaY = GameState.lastToucher.posY - this.posY;
					// Positive when this player and the point (targetX, 0) lie on the same side of
					// the opponent, since both vectors to the opponent then point roughly the same
					// way.
					if ((GameState.lastToucher.posX - targetX) * deltaX + GameState.lastToucher.posY * deltaY > 0) {
						int dot;
						// Positive when the ball is beyond the opponent as seen from this player:
						// far away, the player runs to the intercept and restarts the timer;
						// close, it stands.
						if ((dot = GameState.lastToucher.ballDx * deltaX + GameState.lastToucher.ballDy * deltaY) > 0) {
							if (this.ballDistance > 1024) {
								this.setGoal(GameState.intercepts[this.side][0], GameState.intercepts[this.side][1], true, true);
								this.setRunSpeed(136);
								this.stateTicks = GameState.sideParams[this.side][8];
								break;
							}
							this.setRunSpeed(0);
							break;
						}
						// The distance is scaled by the opponent's `ballDistance` / 256 before the
						// cone test against `cos(32)`.
						int dist = FixedMath.distance(deltaX, deltaY) * GameState.lastToucher.ballDistance >> 8;
						// The player also stands while the ball lies behind the opponent within
						// the cone.
						if (dot < -FixedMath.cos(32) * dist) {
							this.setRunSpeed(0);
							break;
						}
						// Otherwise it takes a spot sideParams[side][7] ahead of the opponent
						// along the opponent's heading.
						int offX = FixedMath.cos(GameState.lastToucher.heading) * GameState.sideParams[this.side][7] >> 8;
						int offY = FixedMath.sin(GameState.lastToucher.heading) * GameState.sideParams[this.side][7] >> 8;
						this.setGoal(GameState.lastToucher.posX + offX, GameState.lastToucher.posY + offY, true, true);
						this.setRunSpeed(136);
						this.stateTicks = GameState.sideParams[this.side][8];
						break;
					}
				}
				// Short-circuit order matters. `tryLunge` runs only after `rollSkill` passes,
				// `tryTackle` only after every cheaper test in its chain, and `tryTrapBall(13)`
				// only when the attack chain fails.
				if (!(this.rollSkill(2) && ((this.ballReach & 4) != 0 || GameState.lastToucher == null || GameState.lastToucher.currentSpeed <= 0) && this.tryLunge(15))) {
					if (!(this.side != GameCanvas.playerIndex && GameState.intercepts[1 - this.side][5] != 0 && this.ballDistance <= 540 && RaceCourse.posZ <= 72
							&& lastTouchTick + GameState.sideParams[this.side][11] <= GameCanvas.paintCount && this.rollSkill(2)
							&& FixedMath.cos(this.heading) * this.ballDx + FixedMath.sin(this.heading) * this.ballDy >= 32 * this.ballDistance && this.tryTackle(15))
							&& !this.tryTrapBall(13)) {
						int targetX = this.ballDx;
						int targetY = this.ballDy;
						int deltaX = GameState.lastToucher.posX - this.posX;
						int deltaY = GameState.lastToucher.posY - this.posY;
						if (GameState.lastToucher.ballDx * deltaX + GameState.lastToucher.ballDy * deltaY > 0 && GameState.lastToucher.ballDistance != 0) {
							int offset = 51200 / GameState.lastToucher.ballDistance;
							if (GameState.lastToucher.ballDx * deltaY < GameState.lastToucher.ballDy * deltaX) {
								targetX -= GameState.lastToucher.ballDy * offset >> 8;
								targetY += GameState.lastToucher.ballDx * offset >> 8;
							} else {
								targetX += GameState.lastToucher.ballDy * offset >> 8;
								targetY -= GameState.lastToucher.ballDx * offset >> 8;
							}
						}
						this.setGoal(targetX, targetY, false, false);
						// The chase pace comes from sideParams[side][6] for this side.
						this.setRunSpeed(GameState.sideParams[this.side][6]);
						this.changeStamina(-8);
					}
				}
				break;
			}
			// Once the opponent no longer has the ball near, the player switches to chasing the
			// ball.
			this.setState(15, true);
			break;

		case 15:
			this.chaseBall();
			break;

		case 16:
			this.takeSupportPosition();
			break;

		case 17:
			this.trackOpponent();
			break;

		case 18:
			// stateTicks counts down the stun set on entry; then the player resumes as keeper,
			// active defender or marker.
			this.stateTicks--;
			if (this.stateTicks <= 0) {
				if ((this.flags & 1) != 0)
					this.setState(32, true);
				else if (GameState.activeUnit == this)
					this.setState(1, true);
				else
					this.setState(17, true);
			}
			break;

		case 19:
			this.executePlan();
			break;

		case 20:
			// State 20 waits 27 ticks and then runs plan 4 once nobody is too close and stateStep
			// has reached 3.
			if (this.stateTicks != 0) {
				this.stateTicks--;
				break;
			}
			if (GameState.stateStep >= 3 && tooCloseMask == 0)
				this.setPlan(4);
			break;

		case 21:
			// Waits frozen until someone kicks.
			if (GameState.lastKicker != null) {
				if ((this.flags & 1) != 0)
					this.setState(32, true);
				else if (GameState.side == this.side)
					this.setState(16, true);
				else
					this.setState(17, true);
			}
			break;

		case 22:
			if (this.stateTicks != 0) {
				this.stateTicks--;
				break;
			}
			if (beyondLineMask == 0 && tooCloseMask == 0 && boundsMask == 0) {
				if (this.side == 0)
					this.kickWithVelocity(63, 154);
				else
					this.kickWithVelocity(-63, -154);
			}
			break;

		case 23:
			// Kick-off receiver: starts chasing once the kick is made and switches the match to
			// open play once the ball is at its feet.
			if ((this.ballReach & 4) != 0) {
				this.setState(13, true);
				// The kick-off pass is taken: open play (match state 2) starts
				GameState.setState(2);
			} else if (this.stateTicks == 0 && GameState.lastKicker != null) {
				// The first call after the kick unfreezes seek at speed 136 by writing the fields
				// directly; stateTicks 1 keeps this from running twice.
				this.stateTicks = 1;
				this.forceFlags = 1;
				this.runSpeed = 136;
			}
			this.setGoal(RaceCourse.posX, RaceCourse.posY, true, false);
			// Kept as the side's pass target on every call.
			GameState.passTargets[this.side] = this;
			break;

		case 24:
			// Waits until open play resumes.
			if (GameState.actionState == 2) {
				if ((this.flags & 1) != 0) {
					this.setState(32, true);
					break;
				}
				this.setState(17, true);
			}
			break;

		case 25:
			if (this.stateTicks != 0) {
				this.stateTicks--;
				// stateTicks is decremented first, so in the last eleven of the 27 calls a clear
				// pass is tried; until one goes, the player faces the best pass target.
				if (this.stateTicks < 11 && tooCloseMask == 0 && this.tryPass(null, true, 29))
					break;
				this.setChaseTarget(this.findPassTarget(528, 325, false, false));
				break;
			}
			// When time runs out the pass no longer needs a clear path, but it still waits for
			// tooCloseMask.
			if (tooCloseMask == 0)
				this.tryPass(null, false, 29);
			break;

		case 26:
			this.waitAtCenter();
			break;

		case 27:
			this.attackNearest();
			break;

		case 28:
			this.pauseBriefly();
			break;

		case 29:
			this.standBy();
			break;

		case 30:
			this.circle();
			break;

		case 31:
			this.waitForRally();
			break;

		case 32:
			this.flankTarget();
			break;

		case 33:
			this.approachTarget();
			break;

		case 34:
			this.idleWait();
			break;

		case 35:
			this.scanTurn();
			break;

		case 36:
			this.evade();
			break;

		case 37:
			this.updateMove();
			break;

		case 38:
			this.updateMode();
			break;

		default:
			break;
		}
		// `updateMotion` is skipped whenever state 38 is current or pending.
		if (action != 38 && pendingAction != 38) {
			updateMotion();
			return;
		}
	}

  /**
   * Returns one band bit for how far toward its attacking end the player stands (1 deep, 2 middle,
   * 8 advanced, 16 farthest, 4 wide and advanced) combined with one situation bit, 256, 32, 64 or
   * 128. chooseAiAction and chaseBall pick their kick attempts from these bits.
   */
  private final int computeAttackFlags()
  {
    // Mirrored so that a larger relX always means nearer the attacked end.
    int relX = (side == 0) ? posX : -posX;
    int band;
    // The tests are ordered: a wide spot past 6400 is band 4 before the 8320 test, so (9000, 6000)
    // gives 4 and (9000, 0) gives 16.
    if (relX < -6720) { band = 1; } else
    if (relX > 6400 && (posY < -5161 || posY > 5161)) { band = 4; } else
    if (relX > 8320)  { band = 16; } else
    if (relX > 4480)  { band = 8; } else
                      { band = 2; }
    int opp = 1 - side;
    Car rival;
    // The rival covers when the other side has an interceptor that is not in state 18 and whose
    // intercepts[3] value exceeds ours by at most 9: 9 * 181 = 1629 is within 1792, while 10 * 181
    // = 1810 is not.
    boolean rivalCovers = (rival = GameState.interceptors[opp]) != null
                       && rival.action != 18
                       && (GameState.intercepts[opp][3] - GameState.intercepts[side][3]) * 181 <= 1792;
    // 256 when deep with a covering rival or a ball at 428 or higher; 32 when no rival covers;
    // otherwise 64 when the rival lies ahead of the heading and 128 when it lies behind.
    if (band == 1 && (rivalCovers || RaceCourse.posZ >= 428)) { return band | 256; }
    if (!rivalCovers)                                 { return band | 32; }
    int bearing = FixedMath.cos(heading) * (rival.posX - posX) + FixedMath.sin(heading) * (rival.posY - posY);
    if (bearing > 0)                                  { return band | 64; }
    return band | 128;
  }
  
  /**
   * Returns the pitch position and height of a keeper hand point for one animation step, using the
   * table bytes picked by the two flags, this player's facing row and timeStep. The parameters
   * velX and velY act as the base position, since chooseAction passes stepped positions.
   * updateMode's catch test uses the same conversion.
   */
  private final int[] predictTargetPosition(int timeStep, int velX, int velY,
                                            boolean forceModel, boolean inverseModel)
  {
    int[] out = new int[3];
    // facing 0 and 1 both map to model 0, 2 maps to 1, and 3 and 4 both map to 2. From 4 upward
    // the index is facing - 2.
    int modelIdx = (facing == 0)    ? facing
                 : (facing < 4)     ? facing - 1
                 :                     facing - 2;
    int baseOffset;
    // Four tables are chosen by the two flags, each with 6 bytes per time step and 60 or 48 bytes
    // per model. With both flags, facing 2 and timeStep 1, the offset is 288 + 60 + 6 = 354,
    // reading bytes 357 to 359.
    if (forceModel && inverseModel) {
      baseOffset = 288 + modelIdx * 60 + timeStep * 6;
    } else if (!forceModel && inverseModel) {
      baseOffset = 108 + modelIdx * 60 + timeStep * 6;
    } else if (forceModel && !inverseModel) {
      baseOffset = 612 + modelIdx * 48 + timeStep * 6;
    } else {
      baseOffset = 468 + modelIdx * 48 + timeStep * 6;
    }
    // Only bytes 3 to 5 of each six-byte entry are read here; updateMode also reads bytes 0 to 2
    // as the other end of the hand segment.
    int a = GameState.boardBytes[baseOffset + 3];
    int b = GameState.boardBytes[baseOffset + 4];
    int c = GameState.boardBytes[baseOffset + 5];
    // Side 1 mirrors the table's x.
    if (side == 1)
      a = -a;
    // The height byte is scaled by 65536 / 3672, the same factor updateMode applies.
    out[2] = c * 65536 / 3672;
    out[1] = velY + (b * -38101 << 8) / ((b * 209) + 62199664 >> 8);
    // x uses out[1] after its conversion, so y must be computed first.
    out[0] = velX + a * ((out[1] * 209) - -9753856) / 420268;
    return out;
  }
  
  /**
   * True keeps the keeper in approachTarget (state 33) or sends it there from flankTarget; false
   * sends approachTarget back to 32. It is true for a held key on the controlled side while
   * intercepts[side][5] is 0, when the ball is nearer the defended goal point than the keeper and
   * no teammate has it at the feet, and in narrower interceptor cases below.
   */
  private final boolean shouldRetreat()
  {
    if (!GameState.extended && (GameCanvas.keyState[0] & 131072) != 0 && side == GameCanvas.playerIndex && GameState.intercepts[side][5] == 0) return true;
    // start is the point this side defends: -13440 for side 0 and 13440 for side 1.
    int start = (side == 1) ? 13440 : -13440;
    if (FixedMath.distance(RaceCourse.posX - start, RaceCourse.posY) < FixedMath.distance(posX - start, posY) &&
        (GameState.interceptors[side] == null || GameState.interceptors[side] == this || (GameState.interceptors[side].ballReach & 4) == 0)) return true;
    // As the side's interceptor, the keeper goes out unless a rival interceptor beats or ties it
    // and one of three things holds: the interceptor is outside the cos(32) cone in front of goal,
    // the rival faces away from goal, or in screen modes with bits 0x14 the interceptor is far
    // enough out.
    if (GameState.interceptors[side] == this) {
      int dx = (side == 0) ? GameState.interceptors[side].posX - -13440 : GameState.interceptors[side].posX - 13440;
      int dy = GameState.interceptors[side].posY;
      int dist = FixedMath.distance(dx, dy);
      if ((GameState.interceptors[1 - side] != null && GameState.intercepts[side][3] >= GameState.intercepts[1 - side][3] &&
          (GameState.intercepts[side][3] != 40 || GameState.intercepts[side][4] >= GameState.intercepts[1 - side][4])) &&
          ((dx << 8 >= -dist * FixedMath.cos(32) || side != 1) && (dx << 8 <= dist * FixedMath.cos(32) || side != 0) ||
           dx * FixedMath.cos(GameState.interceptors[1 - side].heading) + dy * FixedMath.sin(GameState.interceptors[1 - side].heading) >= 0 ||
           ((GameCanvas.screenMode & 0x14) != 0 && dist >= 1536 + GameCanvas.cursorState[20] * 6144 / 11))) return false;
      return true; }
    // With a rival interceptor, true needs every listed clause to fail: an own interceptor exists
    // and is not this player, the ball is deep in its own half, the rival has the ball near, it
    // stands inside the cone in front of goal, the ball is within 256 of the rival's offside line,
    // and the rival is nearer this player than the own interceptor is.
    if (GameState.interceptors[1 - side] != null) {
      int dx = (side == 0) ? -(GameState.interceptors[1 - side].posX - -13440) : GameState.interceptors[1 - side].posX - 13440;
      int dist = FixedMath.distance(dx, GameState.interceptors[1 - side].posY);
      if (GameState.interceptors[side] == this || GameState.interceptors[side] == null ||
          !(side == 0 && RaceCourse.posX < -7808 || side == 1 && RaceCourse.posX > 7808) ||
          (GameState.interceptors[1 - side].ballReach & 2) == 0 ||
          !((dx << 8 < -dist * FixedMath.cos(32) && side == 1) || (dx << 8 > dist * FixedMath.cos(32) && side == 0)) ||
          !(RaceCourse.posX < GameState.offsideLines[1 - side] + 256 && RaceCourse.posX > GameState.offsideLines[1 - side] - 256) ||
          (FixedMath.distance(GameState.interceptors[1 - side].posX - posX, GameState.interceptors[1 - side].posY - posY) >=
           FixedMath.distance(GameState.interceptors[side].posX - posX, GameState.interceptors[side].posY - posY))) return false;
      return true; }
    return false;
  }

  /**
   * Refreshes ballDx, ballDy, ballDistance, the look-ahead point and ballReach. step() calls it
   * before any state logic, and the placement methods call it after moving the player so later
   * tests in the same tick see the new position.
   */
  private final void updateBallInfo()
  {
    ballDx = RaceCourse.posX - posX;
    ballDy = RaceCourse.posY - posY;
    ballDistance = FixedMath.distance(ballDx, ballDy);
    // Cleared first, which also drops bit 8 set by updateMode.
    ballReach = 0;
    aheadX = posX;
    aheadY = posY;
    if (runSpeed != 0) {
      // When absoluteGoal the target is an absolute point; otherwise it is already an offset from
      // this car.
      int dx = absoluteGoal ? targetX - posX : targetX;
      int dy = absoluteGoal ? targetY - posY : targetY;
      targetDist = FixedMath.distance(dx, dy);
      if (targetDist != 0) {
        // Moves the delayed position toward the target by about runSpeed * 6. With runSpeed 136
        // and targetDist 1000, scale is 208, so dx 1000 adds 812.
        int scale = runSpeed * 6 << 8;
        scale /= targetDist;
        aheadX += dx * scale >> 8;
        aheadY += dy * scale >> 8;
      }
    }
    // Bit 4 implies bits 2 and 1, because it requires ballDistance <= 240.
    int dot = ballDx * FixedMath.cos(heading) + ballDy * FixedMath.sin(heading);
    // For example a ball 300 behind the player gets no bits, and one 200 behind gets bits 1 and 2
    // but not 4, which behind the player needs 120 or less.
    if (dot >= 0 || ballDistance <= 240) ballReach |= 1;
    if (ballDistance <= 960 && (dot >= 0 || ballDistance <= 480)) {
      ballReach |= 2;
      // Bit 4 also needs the ball no higher than 214 and not held by another player.
      if (RaceCourse.posZ <= 214 && ballDistance <= 240 &&
          (dot >= 0 || ballDistance <= 120) && (RaceCourse.holder == null || RaceCourse.holder == this)) {
        ballReach |= 4;
      }
    }
  }

  /**
   * Marking box half-sizes by flag group: groups 6 and 0x38 reach 3840 in x and group 0xc0 only
   * 1280, all three reach 4352 in y, and any other player gets 0.
   */
  public final int getMarkRangeX()
  {
    if ((flags & 6) != 0) return 3840;
    if ((flags & 56) != 0) return 3840;
    if ((flags & 192) != 0) return 1280;
    return 0;
  }
  
  public final int getMarkRangeY()
  {
    if ((flags & 6) != 0) return 4352;
    if ((flags & 56) != 0) return 4352;
    if ((flags & 192) != 0) return 4352;
    return 0;
  }
  
  /**
   * A fresh press sets runSpeed to 181, and sprintTicks keeps it there for up to eleven more
   * calls before it falls to 136.
   */
  private final void updateRunSpeed()
  {
    if (GameState.activeUnit == this) {
      // Without direction keys the active player stops in code 1, when the ball is out of near
      // reach, or when it is at the feet; otherwise it carries on at the sprint or run speed
      // below.
      if ((GameCanvas.keyState[1] & 0x1ef0f) == 0 && (controlState[1] == 1 || (ballReach & 2) == 0 || (ballReach & 4) != 0)) {
        runSpeed = 0;
      } else if ((GameCanvas.keyState[6] & 0x1ef0f) != 0) {
        sprintTicks = 0;
        runSpeed = 181;
        // Each new sprint also reports to GameState.onLevelAdvance(2).
        GameState.onLevelAdvance(2);
      } else if (runSpeed >= 181 && sprintTicks < 11) {
        sprintTicks++;
        runSpeed = 181;
      } else {
        runSpeed = 136;
      }
    }
  }
  
  private final void applyTurnInput()
  {
    if (GameState.activeUnit == this && controlState[1] == 1 && (GameCanvas.keyState[1] & 0x1ef0f) != 0) {
      int dx = 0;
      int dy = 0;
      if ((GameCanvas.keyState[1] & leftKeys) != 0)       { dx = -256; } else
      if ((GameCanvas.keyState[1] & rightKeys) != 0)      { dx = 256; }
      if ((GameCanvas.keyState[1] & 114690) != 0)         { dy = -256; } else
      if ((GameCanvas.keyState[1] & 1793) != 0)           { dy = 256; }
      if (0 != dx || 0 != dy) {
        setGoal(dx, dy, false, false);
        if (16 == GameCanvas.screenMode && 1 == GameState.levelIndex) {
          int oldPhase = GameState.stepPhase;
          if (0 < dx) {
            if (0 < dy)                          { GameState.stepPhase |= 1; } else
            if (dy < 0)                          { GameState.stepPhase |= 2; } else
                                                 { GameState.stepPhase |= 4; }
          } else if (dx < 0) {
            if (0 < dy)                          { GameState.stepPhase |= 8; } else
            if (dy < 0)                          { GameState.stepPhase |= 16; } else
                                                 { GameState.stepPhase |= 32; }
          } else {
            if (0 < dy)                          { GameState.stepPhase |= 64; } else
            if (dy < 0)                          { GameState.stepPhase |= 128; }
          }
          int bits = 0;
          int bit = 1;
          while (256 != bit) { if (0 != (GameState.stepPhase & bit)) bits++; bit <<= 1; }
          if (oldPhase != GameState.stepPhase)       { MusicMidlet.playClip(0, false); }
          if (5 <= bits)                         { GameState.checkStageEnd(); }
        }
      }
    }
  }
  
  /**
   * controlState holds: [0] the paintCount of the last change, [1] the state code, [2] a press counter,
   * [3] a charge capped at 256, and [4] and [5] counters changed by updateKeyCounters.
   */
  private final void updateControlState(int input)
  {
    if (GameState.activeUnit == this || action == 5) {
      if (GameState.extended) {
        if ((GameCanvas.keyState[4] & 4112) != 0) {
          if (controlState[1] == 4 && (GameCanvas.keyState[6] & 4112) != 0) {
            if ((input & 16) != 0)               { controlState[1] = 16; } else
                                                 { controlState[1] = 2; controlState[3] = 0; controlState[2] = 0; }
          } else if ((controlState[1] == 256 || controlState[1] == 512 || controlState[1] == 32 || controlState[1] == 64)) { controlState[1] = 1; controlState[3] = 0; controlState[2] = 0; } else {
            controlState[1] = 2; controlState[3] = 0; controlState[2] = 0;
          }
          controlState[0] = GameCanvas.paintCount;
        } else if (controlState[1] == 2) {
          if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            boolean hasEnemy  = GameState.crossTargets[side] != null && (input & 0x80) != 0;
            boolean enemyNear = (side == 0 && posX < 4480 && (posX > -4480 || FixedMath.cos(heading) >= 0) ||
                                 side == 1 && posX > -4480 && (posX < 4480 || FixedMath.cos(heading) <= 0) || (input & 0x200) == 0) && (input & 0x40) != 0;
            int required = (!hasEnemy && !enemyNear) ? 2 : 3;
            if (controlState[2] < required) { controlState[2] = controlState[2] + 1; } else
            if (hasEnemy)                            { controlState[1] = 128; } else
            if (enemyNear)                           { controlState[1] = 32; } else
            if ((input & 0x200) != 0)                { controlState[1] = 256; }
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            controlState[1] = 4;
            controlState[0] = GameCanvas.paintCount;
          }
        } else if (controlState[1] == 32) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || controlState[3] >= 256) {
            controlState[1] = 64;
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            controlState[3] += 25; if (controlState[3] > 256) controlState[3] = 256;
            controlState[0] = GameCanvas.paintCount;
          }
        } else if (controlState[1] == 256) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || controlState[3] >= 256) {
            controlState[1] = 512;
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            controlState[3] += 51; if (controlState[3] > 256) controlState[3] = 256;
            controlState[0] = GameCanvas.paintCount;
          }
          updateKeyCounters();
        }
      } else {
        if ((GameCanvas.keyState[4] & 0x1010) != 0) {
          if (controlState[1] == 4 && (GameCanvas.keyState[6] & 0x1010) != 0) {
            if ((input & 0x08) != 0)             { controlState[1] = 8; } else
                                                 { controlState[1] = 2; controlState[3] = 0; controlState[2] = 0; }
          } else if (controlState[1] == 256 || controlState[1] == 512) {
            if ((ballReach & 2) != 0 && RaceCourse.posZ < 72 && (input & 0x400) != 0) { controlState[1] = 1024; } else
            { controlState[1] = 1; controlState[3] = 0; controlState[2] = 0; }
          } else if (controlState[1] == 32 || controlState[1] == 64) {
            controlState[1] = 1; controlState[3] = 0; controlState[2] = 0;
          } else {
            controlState[1] = 2; controlState[3] = 0; controlState[2] = 0;
          }
          controlState[0] = GameCanvas.paintCount;
        } else if ((GameCanvas.keyState[4] & 0x80) != 0 && (input & 0x200) != 0) {
          controlState[1] = 256; controlState[3] = 0; controlState[2] = 0;
          controlState[0] = GameCanvas.paintCount;
        } else if ((GameCanvas.keyState[4] & 0x60000) != 0 && (input & 0x10) != 0) {
          controlState[1] = 16; controlState[3] = 0; controlState[2] = 0;
          controlState[0] = GameCanvas.paintCount;
        } else if (controlState[1] == 2) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 && (input & 0x04) != 0) {
            controlState[1] = 4;
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            if (controlState[2] < 3) { controlState[2]++; } else
            if (GameState.crossTargets[side] != null && (input & 0x80) != 0) { controlState[1] = 128; } else
            if ((input & 0x40) != 0)             { controlState[1] = 32; controlState[3] = 0; }
            controlState[0] = GameCanvas.paintCount;
          }
        } else if (controlState[1] == 32) {
          if ((GameCanvas.keyState[9] & 0x1010) != 0 || controlState[3] >= 256) {
            controlState[1] = 64;
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[0] & 0x1010) != 0) {
            controlState[3] += 25;
            if (controlState[3] > 256) controlState[3] = 256;
            controlState[0] = GameCanvas.paintCount;
          }
        } else if (controlState[1] == 256) {
          if ((GameCanvas.keyState[9] & 128) != 0 || controlState[3] >= 256) {
            controlState[1] = 512;
            controlState[0] = GameCanvas.paintCount;
          } else if ((GameCanvas.keyState[0] & 0x1090) != 0) {
            controlState[3] += 51; if (controlState[3] > 256) controlState[3] = 256;
            controlState[0] = GameCanvas.paintCount;
          }
          updateKeyCounters();
        }
      }
    }
  }
  
  private final void updateLaunch()
  {
    if (GameState.activeUnit == this) {
      if (controlState[1] == 4) {
        if (!GameState.extended && (GameCanvas.keyState[6] & 0x1010) != 0) {
          planOneTwoRun(GameState.passTargets[side]);
        }
      }
    }
  }

  public static void updateKeyCounters()
  {
    if ((GameCanvas.keyState[0] & 1793) != 0) controlState[4]++; else
    if ((GameCanvas.keyState[0] & 114690) != 0) controlState[4]--;
    if ((GameCanvas.keyState[0] & rightKeys) != 0) controlState[5]++; else
    if ((GameCanvas.keyState[0] & leftKeys) != 0) controlState[5]--;
  }
  
  private final boolean tryControlledKick(int nextAction)
  {
    if (GameState.activeUnit != this) return false;
    switch (controlState[1]) {
      case 4:
        if (passTo(GameState.passTargets[side], 0, 581, false, nextAction)) {
          GameState.onCounterTick(3); return true; }
      break;
      case 16:
        if (passIntoSpace(GameState.passTargets[side], false, nextAction)) {
          GameState.onCounterTick(4); return true; }
      break;
      case 8:
        if (oneTwoPass(GameState.passTargets[side], false, nextAction)) return true;
      break;
      case 64:
        if (kickForward(950, 418 + (controlState[3] * 163 >> 8), nextAction)) {
          GameState.onCounterTick(5); return true; }
      break;
      case 128:
        if (kickLong(nextAction)) {
          GameState.onCounterTick(5); return true; }
      break;
      case 512:
        if (tryChargedShot(nextAction)) return true;
      break;
      case 1024:
        if (tryFeint(nextAction)) {
          startMove(38, 20, nextAction); return true; }
      break;
    }
    // Reached only when the state-specific shot did not return. A direct shot then needs currentSpeed or
    // state 1.
    if (currentSpeed != 0 || controlState[1] == 1) {
      boolean fired = false;
      if (this.canPlayBall() && (this.ballReach & 4) != 0) {
        int dx = this.absoluteGoal ? this.targetX - this.posX : this.targetX;
        int dy = this.absoluteGoal ? this.targetY - this.posY : this.targetY;
        int dist;
        if ((dist = FixedMath.distance(dx, dy)) == 0) { fired = false; } else {
          int power;
          // without a held direction the power comes from the charge; too weak a charge does not fire
          boolean tooWeak = false;
          if ((GameCanvas.keyState[0] & 0x1ef0f) == 0) {
            power = FixedMath.sqrt(46 * this.currentSpeed * GameCanvas.keyState[2]);
            if (power < 54) { tooWeak = true; }
          } else {
            // With a held direction, power comes in fixed steps from currentSpeed. A currentSpeed of 38 or less
            // gives zero power but still fires.
            if      (this.currentSpeed >= 158) { power = 255; } else
            if      (this.currentSpeed > 54)   { power = 186; } else
            if      (this.currentSpeed > 38)   { power = 93; } else
                                       { power = 0; }
          }
          if (!tooWeak) {
            // Dividing by dist makes (pendingVx, pendingVy) about power long. Power 186 and dist
            // 400 give 119, so dx 400 yields 185.
            power = power << 8;
            power /= dist;
            this.pendingVx = dx * power >> 8;
            this.pendingVy = dy * power >> 8;
            this.pendingVz = 0;
            this.markThreatenedEnemies(17);
            RaceCourse.kick(this, false);
            this.setState(nextAction, true);
            fired = true;
          }
        }
      }
      if (fired) return true;
    }
    return false;
  }
  
  public static final void checkControlTimeout()
  {
    // Returns to state 1 once 16 paintCount ticks pass without a state change.
    if (controlState[0] + 16 <= GameCanvas.paintCount) resetControlState();
  }
  
  public static final void resetControlState()
  {
    controlState[1] = 1;
    controlState[3] = 0;
    controlState[2] = 0;
    controlState[0] = GameCanvas.paintCount;
    controlState[4] = 0;
    controlState[5] = 0;
    GameState.passTargetTimer = 0;
  }

  public final int aimAt(int tx, int ty, int soundRange, int maxRange, int limit, boolean onGround)
  {
    kickVx = tx - posX;
    kickVy = ty - posY;
    if ((kickDistance = FixedMath.distance(kickVx, kickVy)) == 0) { kickVz = 0; kickSpeed = 0; return 4; }
    kickAlignment = (kickVx * FixedMath.cos(heading) + kickVy * FixedMath.sin(heading)) / kickDistance;
    int curZ = RaceCourse.posZ;
    if (kickDistance <= lowPassLimit && curZ <= 36 && soundRange <= 36) {
      if (kickDistance > flatPassLimit) {
        // Parsed as (sqrt(...) - lowPassTrim) << 8, then divided by the range so the vector is
        // rescaled to that length.
        int scale = FixedMath.sqrt(kickDistance * 46 + lowPassBase) - lowPassTrim << 8;
        scale /= kickDistance;
        kickVx = kickVx * scale >> 8;
        kickVy = kickVy * scale >> 8;
        kickVz = 69;
        kickSpeed = FixedMath.length3(kickVx, kickVy, kickVz);
      } else {
        kickVz = 0;
        kickSpeed = FixedMath.sqrt(kickDistance * 46 + 43681);
        int scale = kickSpeed << 8;
        scale /= kickDistance;
        kickVx = kickVx * scale >> 8;
        kickVy = kickVy * scale >> 8;
      }
    } else {
      if (!(kickDistance <= lowPassLimit && soundRange <= 36)) {
        if (maxRange <= 36) {
          if (curZ <= 36 && soundRange <= 36) {
            if (onGround && !isAlignedEnough(limit)) return 1;
            kickVz = 0;
            kickSpeed = kickDistance;
            return 3;
          }
          return 2;
        }
        if (maxRange < curZ || maxRange < soundRange) return 2;
      } else {
        maxRange = curZ + 64;
      }
      int riseTime = FixedMath.sqrt(maxRange - curZ << 8);
      int scale = (riseTime + FixedMath.sqrt(maxRange - soundRange << 8)) * flightFactor >> 8;
      kickVx = (kickVx << 8) / scale;
      kickVy = (kickVy << 8) / scale;
      kickVz = riseTime * liftFactor >> 8;
      if ((kickSpeed = FixedMath.length3(kickVx, kickVy, kickVz)) > limit) {
        if (onGround && !isAlignedEnough(limit)) return 1; else return 3;
      }
    }
    if (onGround && !isAlignedEnough(kickSpeed)) { return 1; }
    return 0;
  }
  
  /**
   * The result is cached for one car per paintCount tick. A second car asking in the same tick
   * replaces the cache, so alternating callers recompute every time.
   */
  private final boolean canPlayBall()
  {
    if (reachCacheTick != GameCanvas.paintCount) reachCacheTick = GameCanvas.paintCount; else
    if (reachCacheCar == this)   return reachCacheResult;
    reachCacheCar = this;
    reachCacheResult = false;
    if (GameCanvas.countdown == 0 && GameState.labels == null) {
      if (RaceCourse.holder != null) {
        reachCacheResult = RaceCourse.holder == this;
      } else if (ballDx * RaceCourse.velX + ballDy * RaceCourse.velY > 0) {
        reachCacheResult = ballDistance <= 646;
      } else {
        reachCacheResult = ballDistance <= 646 + FixedMath.distance(RaceCourse.velX, RaceCourse.velY) * 15;
      }
    }
    return reachCacheResult;
  }
  
  /**
   * Reads the static aim fields left by the latest aimAt on any car, so it must follow that call
   * with no other aimAt in between. kickSpeed must be nonzero because of the division below.
   */
  public final boolean isClearPath(int margin)
  {
    int rangeRatio = kickDistance / kickSpeed;
    int dotComp   = kickSpeed * kickSpeed - 32761 >> 8;
    for (int i = 11 - slot, n = i + 11; i != n; ++i) {
      Car e;
      if (!(e = GameState.allUnits[i]).finished) {
        int ex = e.posX - posX;
        int ey = e.posY - posY;
        int dotB = ex * kickVx + ey * kickVy + 43440 >> 8;
        if (dotB < 0 && dotComp > 0) continue;
        int dotCC = (ex * ex + ey * ey - 57600) >> 8;
        int sq;
        if (dotComp == 0) {
          if (dotB == 0) continue;
          sq = dotCC / (dotB << 1);
        } else {
          if ((sq = dotB * dotB - dotComp * dotCC) < 0) continue;
          sq = (dotB - FixedMath.sqrt(sq)) / dotComp;
        }
        if ((sq - rangeRatio) * 181 < margin) return false;
      }
    }
    return true;
  }

/**
 * Most static fields here (kickVx, kickVy, kickVz, kickSpeed, kickDistance, runner, oneTwoPasser,
 * runSpot, controlState) are shared by every car. Each try method writes the aim fields right before
 * performKick, so two cars' evaluations must not interleave.
 */
    private final boolean tryOneTwoRun() {
        if (Car.runner == this) {
            if (FixedMath.distance(Car.runSpot[0] - this.posX, Car.runSpot[1] - this.posY) >= 1024 && ((Car.runSpot[0] - RaceCourse.posX) * RaceCourse.velX + (Car.runSpot[1] - RaceCourse.posY) * RaceCourse.velY >= 0 || Car.oneTwoPasser != null)) {
                setGoal(Car.runSpot[0], Car.runSpot[1], true, false);
                this.runSpeed = 181;
                this.forceFlags = 1;
                return true;
            }
            // the locked target is no longer worth following: release it
            Car.runner = null;
        }
        return false;
    }

    private final boolean tryPass(Car primaryTarget, boolean requireClearPath, int followUp) {
        Car target = null;
        if (!canPlayBall()) return false;
        if (primaryTarget != null)
        {
            if (aimAt(primaryTarget.posX, primaryTarget.posY, 214, 528, 325, true) == 0)
            {
                if (requireClearPath && !isClearPath(1024))
                    return false;
                target = primaryTarget;
            }
            else if (requireClearPath)
                return false;
        }
        else
        {
        	byte[] row = GameState.rankedUnits[this.side];
			int i = 0;
			while (i < 11)
			{
	            Car  slot = GameState.allUnits[row[i]];

	            if (slot.finished)
	            {
	                break;
	            }
				// aimAt returning 0 marks a usable shot. The aheadX bound of ±13440 is the same
				// magnitude as the goal-line x used elsewhere.
				if (slot.aheadX <= 13440 && slot.aheadX >= -13440 && slot != this && aimAt(slot.posX, slot.posY, 214, 528, 325, true) == 0)
				{
					if (!requireClearPath || isClearPath(1024))
					{
						target = slot;
						break;
					}
				}
				i++;
			}
        }

        if (target != null) {

            return performKick(29);
        } else if (!requireClearPath) {
            // With no target, fall back to a loft, but only when a clear path is not
            // demanded.
            return loftToTeammate(528, 325, 29);
        }
        return false;
    }

    private final boolean tryChargedShot(int followUp) {
        if (!canPlayBall()) return false;
        int shortAx, shortAy;
        shortAx = 13440;
        if (this.side == 1) {
            shortAx = -13440;
        }
        // controlState is static, so this lateral bias is shared by all cars. It is picked only while
        // it is 0, and it is reset to 0 by a successful launch.
        if (GameState.difficultyRow == 0 && this.controlState[4] == 0) {
            this.controlState[4] = FixedMath.random(3) - 1;
        }

        shortAy = 0;
        if (this.controlState[4] > 0) {
            shortAy += 837;
        } else if (this.controlState[4] < 0) {
            shortAy -= 837;
        }
        int range;
        if (this.controlState[3] < 153) {
        	// Range grows with controlState[3]. Examples: 0 gives 581, 152 gives 581 + (29640 >> 8) =
        	// 696, and anything from 153 up gives 698.
        	range = 581 + (this.controlState[3] * 195 >> 8);
        } else {
        	range = 698;
        }
        Car.kickVx = shortAx - this.posX;
        Car.kickVy = shortAy - this.posY;
        Car.kickDistance = FixedMath.distance(Car.kickVx, Car.kickVy);
        if (Car.kickDistance == 0)
            return false;

        // Refuse when the goal lies far enough behind the heading (a dot product below -kickDistance *
        // ALIGN_TIGHT), but only while ballDistance exceeds runSpeed.
        if ((Car.kickVx) * FixedMath.cos(this.heading) + (Car.kickVy ) * FixedMath.sin(this.heading)
                < (-Car.kickDistance) * Car.ALIGN_TIGHT
                && this.ballDistance > this.runSpeed) {
            return false;
        }
        int spread;
        if (this.controlState[3] <= 153) {
        	// Example: controlState[3] = 153 gives 28 + (7191 >> 8) = 56, and 154 gives 66 + 0 = 66.
        	spread = 28 + (this.controlState[3] * 47 >> 8);
        } else {
        	spread = 66 + ((this.controlState[3] - 153) * 69 >> 8);
        }

        if (RaceCourse.posZ > 428)
            spread -= 28;
        // This 8.8 factor scales the ground vector to length range. Example: kickDistance 1000 and
        // range 698 give 178688 / 1000 = 178, so kickVx 1000 becomes 695.
        int toRange = (range << 8) / Car.kickDistance; // (2^8)mult
        Car.kickVx = Car.kickVx * toRange >> 8;
        Car.kickVy = Car.kickVy * toRange >> 8;
        // The vertical part is spread/256 of range. Example: spread 56 and range 698 give kickVz
        // 152.
        Car.kickVz = spread * range >> 8;

        int fullLength = FixedMath.length3(Car.kickVx, Car.kickVy, Car.kickVz);
        if (fullLength == 0)
            return false;
        // Rescale the 3D vector back to length range, so adding kickVz shortens the ground part
        // instead of lengthening the shot. The zero check above keeps this division defined.
        int normalize = (range << 8) / fullLength; // (2^8)mult
        Car.kickVx = Car.kickVx * normalize >> 8;
        Car.kickVy = Car.kickVy * normalize >> 8;
        Car.kickVz = Car.kickVz * normalize >> 8;
        Car.kickSpeed = range;

        if (performKick(followUp)) {
            this.controlState[4] = 0;
            this.controlState[5] = 0;
            return true;
        }

        return false;
    }

    private final boolean tryShotAtGoal(boolean aimWide, int requireClear, int followUp) {
        int shortAx, shortAy;
        if (requireClear >= 0) {
            if (!rollSkill(0)) return false;
        }
        if (!canPlayBall()) return false;

        if (this.side == 0) {
            shortAx = 13440;
        } else {
            shortAx = -13440;
        }

        if ((shortAx > this.posX) ^ (this.side == 0)) {
            return false;
        }


        if (aimWide) {
            // When aimWide is set, aim at least 546 off the centre line on a random side.
            // Otherwise aim within about ±1093 of it.
            if (FixedMath.random(2) == 0) {
                shortAy = 546 + FixedMath.random(546);
            } else {
                shortAy = -546 - FixedMath.random(546);
            }
        } else {
            shortAy = FixedMath.random(2186) - 1093;
        }

        Car.kickVx = shortAx - this.posX;
        Car.kickVy = shortAy - this.posY;
        Car.kickDistance = FixedMath.distance(Car.kickVx, Car.kickVy);
        if (Car.kickDistance > 1408) {
            Car.kickVz = 156 + FixedMath.random(468) + 36 - RaceCourse.posZ;
        } else {
            Car.kickVz = FixedMath.random(156) + 36 - RaceCourse.posZ;
        }
        int sq1 = 21 * Car.kickDistance >> 8;
        int sq2 = 21 * Car.kickVz >> 7;
        int radical = 1903 * (1903 - sq2) - (sq1 * sq1);
        if (radical < 0) return false;
        int spinSquared = 1903 - (sq2 >> 1) + FixedMath.sqrt(radical) << 7;
        int spinScale = FixedMath.sqrt(spinSquared);

        Car.kickVx = Car.kickVx * spinScale / Car.kickDistance;
        Car.kickVy = Car.kickVy * spinScale / Car.kickDistance;

        // vertical part chosen so that the whole vector has length 698
        Car.kickVz = FixedMath.sqrt(698 * 698 - spinSquared);
        Car.kickSpeed = 698;
        if (requireClear >= 0 && !isClearPath(requireClear)) return false;

        return performKick(followUp);
    }

    private final boolean tryFeint(int followUp) {
        if (!canPlayBall()) return false;

        if (!this.sprite.hasFrames(36) || !this.sprite.hasFrames(37))
            return false;
        RaceCourse.samplePath(4);

        // Feint only when the path point four samples ahead is low (tempZ at most 72). It must
        // also be within 240 of where the car will be two velocity steps from now.
        if ((RaceCourse.predictedZ > 72)
                || (FixedMath.distance(RaceCourse.predictedX - this.posX - (this.velX << 1), RaceCourse.predictedY - this.posY - (this.velY << 1))
                 >= 240))
            return false;
        this.startMove(38, 20, followUp);
        return true;
    }

    private final boolean tryDribble() {
        if (!canPlayBall() || (this.ballReach & 4) == 0)
            return false;
        int decayTarget = 0;
        int gradient = 0;
        int goalDx;
        int direction = side == 0 ? 13440 : -13440;

        // pulled toward the goal line, pushed away from the units of the other range
        int goalDist = FixedMath.distance((goalDx = direction - RaceCourse.posX), RaceCourse.posY);
        if (0 != goalDist) {

            int scaler = 47616 / goalDist;

            decayTarget += goalDx * scaler >> 8;
            gradient -= RaceCourse.posY * scaler >> 8;
        }

        int from = 11 - slot;
        for(int to = from + 11; from != to; from++) {
            Car other = GameState.allUnits[from];
            int dx = other.posX - posX;
            int dy = other.posY - posY;
            int distSq;
            if (0 != (distSq = (dx * dx + dy * dy) >> 8)) {
                int scaler = 190464 / distSq;
                decayTarget -= dx * scaler >> 8;
                gradient -= dy * scaler >> 8;
            }
        }

        if (RaceCourse.posX <= -12416)
            decayTarget = FixedMath.max(decayTarget, 0);
        else if (RaceCourse.posX >= 12416)
            decayTarget = FixedMath.min(decayTarget, 0);
        if (RaceCourse.posY <= -7680)
            gradient = FixedMath.max(gradient, 0);
        else if (RaceCourse.posY >= 7680)
            gradient = FixedMath.min(gradient, 0);

        int pushLength = FixedMath.distance(decayTarget, gradient);
        if (pushLength < 54)
            return false;
        int pushSpeed;
        // Move slowly (93) when the push points behind the heading. Otherwise move at 186 below
        // currentSpeed 158, and at 255 above it.
        if (decayTarget * FixedMath.cos(this.heading) + gradient * FixedMath.sin(this.heading) < 0) {
            pushSpeed = 93;
        } else if (this.currentSpeed < 158) {
            pushSpeed = 186;
        } else {
            pushSpeed = 255;
        }
        // Scale the push to length pushSpeed. Example: push (300, 400) with length 500 and speed
        // 186 gives scale 95, so pendingVx 111 and pendingVy 148.
        int pushScale = (pushSpeed << 8) / pushLength;
        this.pendingVx = decayTarget * pushScale >> 8;
        this.pendingVy = gradient * pushScale >> 8;
        this.pendingVz = 0;

        markThreatenedEnemies(17);

        RaceCourse.kick(this, false);

        return true;
    }

    private final boolean tryTackle(int followUp) {
        if (GameState.lastToucher == null
                || GameState.lastToucher.side == this.side
                || GameState.intercepts[this.side][5] == 1
                || (this.ballReach & 4) != 0
                || (this.flags & 1) != 0
                || (this.ballReach & 1) == 0) {
            return false;
        }

        // Snap the heading to the aim when the aim lies ahead enough. Velocity is rebuilt from
        // currentSpeed so the speed is kept.
        if (FixedMath.cos(this.heading) * this.ballDx + FixedMath.sin(this.heading) * this.ballDy > 32 * this.ballDistance) {
            this.heading = FixedMath.atan2(this.ballDx, this.ballDy);
            this.velX = FixedMath.cos(this.heading) * this.currentSpeed >> 8;
            this.velY = FixedMath.sin(this.heading) * this.currentSpeed >> 8;
        }

        if (this.ballDistance > 240
                && this.ballDistance < 540) {
            int tx = GameState.lastToucher.posX - this.posX;
            int ty = GameState.lastToucher.posY - this.posY;
            int h = FixedMath.distance(tx, ty);
            if (h > 200
                    && h < 480
                    && (FixedMath.cos(this.heading) * tx + FixedMath.sin(this.heading) * ty > 0)
                    && (FixedMath.cos(this.heading) * FixedMath.cos(GameState.lastToucher.heading) + FixedMath.sin(this.heading) * FixedMath.sin(GameState.lastToucher.heading) >> 8) > FixedMath.cos(32)) {
                if (FixedMath.cos(this.heading) * ty < FixedMath.sin(this.heading) * tx) {
                    startMove(38, 25, followUp);
                } else {
                    startMove(38, 24, followUp);
                }
                return true;
            }
        }
        startMove(38, 23, followUp);
        return true;
    }

    private final boolean tryEngageNearby(int targetX, int targetY) {
        if (16 == GameCanvas.screenMode)
            return false;
        boolean rval = false;
        int h = FixedMath.distance(targetX - RaceCourse.posX, targetY - RaceCourse.posY);
        int idx = GameState.allUnits.length;

        while (idx-- > 0) {
            Car otherCar;
            if ((otherCar = GameState.allUnits[idx]) == this || (otherCar.flags & 1) != 0 || (otherCar.action == 38 && (otherCar.actionSubtype == 14 || otherCar.actionSubtype == 10))) {
                continue;
            }

            int dist = FixedMath.distance(targetX - otherCar.posX, targetY - otherCar.posY);
            if (dist < 160) {
                int alignment = FixedMath.cos(this.heading) * FixedMath.cos(otherCar.heading) + FixedMath.sin(this.heading) * FixedMath.sin(otherCar.heading) >> 8;
                int order = 0;
                if (otherCar.side != this.side && (GameState.lastToucher != this || alignment > FixedMath.cos(16))) {
                    rval = true;
                    if (alignment <= FixedMath.cos(21) && (GameState.lastToucher == this || h <= 240)) {
                        if (alignment > FixedMath.cos(42))
                            order = 1;
                    } else {
                        order = 2;
                    }
                    GameState.callFoul(this, targetX, targetY, order);
                    otherCar.startMove(38, 14, 18);
                } else {
                    otherCar.startMove(38, 10, 18);
                }
            }
        }
        return rval;
    }

    private final boolean markThreatenedEnemies(int followUp) {
        boolean rval = false;

        int from = 11 - slot;
        for (int to = from + 11; from != to; from++) {
            Car targetCar;
            if ((targetCar = GameState.allUnits[from]).finished) continue;

            if (targetCar == null
                    || targetCar.side == this.side
                    || (targetCar.ballReach & 4) == 0
                    || targetCar.finished
                    || (targetCar.flags & 1) != 0
                    || (targetCar.action == 38 && (targetCar.actionSubtype == 10 || targetCar.actionSubtype == 14 || targetCar.actionSubtype == 23 || targetCar.actionSubtype == 24 || targetCar.actionSubtype == 25))) {
                continue;
            }
            boolean proximity = false;
            // Only mark an opponent within 480 whose skills[3] >> 2 does not exceed this
            // car's.
            if (FixedMath.distance(targetCar.posX - this.posX, targetCar.posY - this.posY) <= 480
                    && this.skills[3] >> 2 >= targetCar.skills[3] >> 2) {
                targetCar.startMove(38, 10, 17);
                proximity = true;
            }
            if (proximity)
                rval = true;
        }

        return rval;
    }

    private final boolean tryLunge(int followUp) {
        if (GameState.lastToucher == null
                || GameState.lastToucher.side == this.side
                || (GameState.lastToucher.ballReach & 2) == 0
                || RaceCourse.posZ > 72) {
            return false;
        }

        if ((this.ballReach & 1) != 0) {
            // Lunging needs ballReach bit 1, ballDistance below 420, and the aim within 42 angle units
            // of the heading.
            if (this.ballDistance < 420 && FixedMath.cos(this.heading) * ballDx + FixedMath.sin(this.heading) * ballDy > FixedMath.cos(42) * this.ballDistance) {
                this.heading = FixedMath.atan2(this.ballDx, this.ballDy);
                this.velX = FixedMath.cos(this.heading) * this.currentSpeed >> 8;
                this.velY = FixedMath.sin(this.heading) * this.currentSpeed >> 8;
                startMove(38, 22, followUp);
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    private final boolean tryKeeperCatch() {
        if (GameState.lastKicker != null && GameState.lastKicker.side == this.side) {
            return false;
        }

        RaceCourse.samplePath(2);
        if (RaceCourse.predictedZ <= 428
                && RaceCourse.predictedZ >= 142
                && FixedMath.distance(this.posX - RaceCourse.predictedX, this.posY - RaceCourse.predictedY) < 240) {
            startMove(38, 28, 35);
            return true;
        }
        RaceCourse.samplePath(4);
        if (RaceCourse.predictedZ <= 142
                && FixedMath.distance(this.posX - RaceCourse.predictedX, this.posY - RaceCourse.predictedY) < 240) {
            startMove(38, 27, 35);
            return true;
        }
        RaceCourse.samplePath(2);
        if (RaceCourse.predictedZ > 428
                && RaceCourse.predictedZ <= 571
                && FixedMath.distance(this.posX - RaceCourse.predictedX, this.posY - RaceCourse.predictedY) < 240) {
            startMove(38, 30, 35);
            return true;
        }
        RaceCourse.samplePath(6);
        if (RaceCourse.predictedZ > 571
                && RaceCourse.predictedZ <= 713
                && FixedMath.distance(this.posX - RaceCourse.predictedX, this.posY - RaceCourse.predictedY) < 240) {
            startMove(38, 31, 35);
            return true;
        }
        return false;
    }

    private final boolean chooseAction() {
        if (((RaceCourse.posX < 0) ^ (side == 0))) {
            return false;
        }

        if ((this.posY < 3753 && this.posY > -3753) && (this.posX > 10624 || this.posX < -10624)
                && (GameState.lastKicker == null || GameState.lastKicker.side != this.side)) {
            if (tryKeeperCatch()) {
                return true;
            }
            if (!this.divePlanned) {
                if ((RaceCourse.bisectPath(22) & 12) != 0 && ((this.side != 0 || FixedMath.cos(this.heading) > 0) && (this.side != 1 || FixedMath.cos(this.heading) < 0))) {
                    int headingD, headingC;
                    if (((this.side == 0 && this.posX < -12032 && this.posX > -13440) || (this.side == 1 && this.posX > 12032 && this.posX < 13440))
                            && this.posY < 2345 && this.posY > -2345) {
                        headingD = FixedMath.cos(64);
                        headingC = FixedMath.sin(64);
                    } else {
                        headingD = FixedMath.cos(this.heading + 64);
                        headingC = FixedMath.sin(this.heading + 64);
                    }
                    int result[] = new int[3];
                    int index = -1;
                    RaceCourse.samplePath(0);
                    int prevX = RaceCourse.predictedX;
                    int prevY = RaceCourse.predictedY;
                    int prevZ = RaceCourse.predictedZ;
                    int cnt = 0;
                    // find the first path segment crossed by the car's heading line
                    while (true) {
                        if (cnt < 15) {
                            RaceCourse.samplePath(cnt + 1);
                            int tempX = RaceCourse.predictedX;
                            int tempY = RaceCourse.predictedY;
                            int tempZ = RaceCourse.predictedZ;
                            if (FixedMath.intersects(prevX, prevY, tempX, tempY, this.posX, this.posY, headingD, headingC)) {
                                result[0] = prevX + tempX >> 1;
                                result[1] = prevY + tempY >> 1;
                                result[2] = prevZ + tempZ >> 1;
                                index = cnt;
                                break;
                            } else {
                                prevX = tempX;
                                prevY = tempY;
                                prevZ = tempZ;
                                cnt++;
                            }
                        } else {
                            break;
                        }
                    }

                    if (index != -1) {
                        int toX = result[0] - this.posX;
                        int toY = result[1] - this.posY;
                        int distance = FixedMath.distance(toX, toY);
                        int px = this.posX,
                                py = this.posY;
                        if (distance != 0) {
                            int reach = ((GameState.sideParams[this.side][13] << 8) * index) / distance;
                            px += (toX * reach) >> 8;
                            py += (toY * reach) >> 8;
                        }
                        if (result[0] <= 13440 && result[0] >= -13440 && distance >= 240
                                && distance >= FixedMath.distance(this.posX - px, this.posY - py)) {

                            int diveAngle = FixedMath.atan2(toX, toY);

                            boolean diveSide = (this.side == 0) ^ ((FixedMath.sin(diveAngle - this.heading)) < 0);
                            int dirX = FixedMath.cos(diveAngle);
                            int dirY = FixedMath.sin(diveAngle);
                            int absD = dirX >= 0 ? dirX : -dirX;
                            int headC;
                            if (dirY >= 0) {
                                if (dirY < absD >> 1) {
                                    headC = 2;
                                } else {
                                    headC = 3;
                                }
                            } else if (dirY > -(absD >> 1)) {
                                headC = 2;
                            } else {
                                headC = 1;
                            }

                            if (headC != 0) {
                                if (headC < 4) {
                                    headC--;
                                } else {
                                    headC -= 2;
                                }
                            }

                            px = this.posX;
                            py = this.posY;
                            int bestDiff = 8388607;
                            int reachedDist = -1;
                            boolean overshoot = false;
                            int cutoff = -1;
                            int aiAngle = -1;
                            for (int step = 0; step < 10; step++) {
                                int tableIdx = 60 + (headC << 4) + step;
                                px += (GameState.boardBytes[tableIdx] * dirX) >> 8;
                                py += (GameState.boardBytes[tableIdx] * dirY) >> 8;
                                int[] predicted = this.predictTargetPosition(step >> 1, px, py, diveSide, false);
                                if (FixedMath.distance(this.posX - predicted[0], this.posY - predicted[1]) > FixedMath.distance(this.posX - result[0], this.posY - result[1])
                                        && FixedMath.abs(predicted[2] - result[2]) < bestDiff) {
                                    reachedDist = FixedMath.distance(predicted[0] - this.posX, predicted[1] - this.posY);
                                    aiAngle = FixedMath.distance(result[0] - this.posX, result[1] - this.posY);
                                    overshoot = false;
                                    cutoff = step;
                                    bestDiff = FixedMath.abs(predicted[2] - result[2]);
                                }
                            }

                            px = this.posX;
                            py = this.posY;
                            for (int step = 4; step < 10; step++) {
                                int tableIdx = 0 + (headC * 20) + step;
                                px += (GameState.boardBytes[tableIdx] * dirX) >> 8;
                                py += (GameState.boardBytes[tableIdx] * dirY) >> 8;
                                int[] predicted = this.predictTargetPosition(step >> 1, px, py, diveSide, true);
                                if (FixedMath.distance(this.posX - predicted[0], this.posY - predicted[1]) > FixedMath.distance(this.posX - result[0], this.posY - result[1])
                                        && result[2] > predicted[2]
                                        && FixedMath.abs(predicted[2] - result[2]) < bestDiff) {
                                    reachedDist = FixedMath.distance(predicted[0] - this.posX, predicted[1] - this.posY);
                                    aiAngle = FixedMath.distance(result[0] - this.posX, result[1] - this.posY);
                                    cutoff = step;
                                    overshoot = true;
                                    bestDiff = FixedMath.abs(predicted[2] - result[2]);
                                }
                            }

                            if (index < cutoff) {
                                this.diveAngle = diveAngle;
                                if (reachedDist != -1) {
                                    this.diveScale = (aiAngle << 8) / reachedDist;
                                }
                                this.diveOvershoot = overshoot;
                                this.diveSide = diveSide;
                                this.divePlanned = true;
                            }
                        }
                    }
                }
            }


            // A planned move waits (15 - skills[5]) >> 2 extra ticks past lastTouchTick. Example:
            // skills[5] 3 waits 3 ticks.
            if (this.divePlanned && GameCanvas.paintCount >= (lastTouchTick + (15 - this.skills[5] >> 2))) {
                if (this.diveOvershoot) {
                    if (this.diveSide) {
                        startMove(38, 33, 38);
                    } else {
                        startMove(38, 32, 38);
                    }
                } else {
                    if (this.diveSide) {
                        startMove(38, 34, 38);
                    } else {
                        startMove(38, 35, 38);
                    }
                }
                this.divePlanned = false;
                return true;
            }
            Car rival;
            if ((rival = GameState.lastKicker) != null
                    && rival.side != this.side
                    && (rival.ballReach & 2) != 0) {
                boolean reacted = false;
                if (RaceCourse.posZ <= 142
                        && RaceCourse.posY <= 5161
                        && RaceCourse.posY >= -5161
                        && (RaceCourse.posX <= -9216 || RaceCourse.posX >= 9216)
                        && this.posY <= 3753
                        && this.posY >= -3753
                        && ((this.side != 0 || this.posX <= -10624)
                        && (this.side != 1 || this.posX >= 10624))) {
                    int leadX = RaceCourse.posX + 6 * rival.velX - this.posX;
                    int leadY = RaceCourse.posY + 6 * rival.velY - this.posY;
                    if (leadX * FixedMath.cos(this.heading) + leadY * FixedMath.sin(this.heading) >= 0) {
                        // closest approach of the predicted path over the next steps
                        int nearest = 8388607;
                        for (int step = 0; step <= 6; step++) {
                            int dx;
                            int dy;
                            if (step == 6) {
                                dx = leadX;
                                dy = leadY;
                            } else {
                                dx = (RaceCourse.posX + (step * rival.velX)) - this.posX;
                                dy = (RaceCourse.posY + (step * rival.velY)) - this.posY;
                            }

                            int dist;
                            if ((dist = FixedMath.distance(dx, dy)) < nearest) {
                                nearest = dist;
                            }
                        }
                        if (nearest <= 816) {

                            this.startMove(38, 13, 38);
                            reacted = true;
                        }
                    }
                }

                if (reacted) {

                    return true;
                }
            }
        }
        if (GameState.inputFlags != 0) {
            return false;
        }

        if (passToBest(1100, 581, 2, 32)) {
            return true;
        }

        if (GameState.interceptors[1 - this.side] != null
                && GameState.interceptors[this.side] != null
                && GameState.lastToucher != null
                && GameState.lastToucher.side == this.side
                && GameState.intercepts[1 - this.side][3] - GameState.intercepts[this.side][3] < 15
                && kickIntoSpace(32, true)) {

            return true;
        }

        if (((this.side == 0 && this.posX > -10624)
                || (this.side == 1 && this.posX < 10624)
                || this.posY > 4649
                || this.posY < -4649)
                && kickIntoSpace(32, false)) {

            return true;
        }

        return tryDribble();
    }

    private final boolean rollSkill(int part) {
        // skills[part] from 0 to 15 gives a 1 in 4 down to a 1 in 1 chance of true.
        return 0 == FixedMath.random(4 - (this.skills[part] >> 2));
    }

    private final void changeStamina(int delta) {
        int step = delta * GameState.clockScale;

        this.stamina += step;
        this.stamina += FixedMath.abs(step) * GameState.sideThresholds[this.side][this.form] >> 8;

        // stamina is clamped to 0..65536.
        if (this.stamina < 0) {
            this.stamina = 0;
            return;
        }

        if (this.stamina > 65536) {
            this.stamina = 65536;
        }
    }

    public static final void restoreStamina(int delta) {

        Car unit;
        int boost;
        int idx = GameState.allUnits.length;
        while (idx-- > 0) {
            unit = GameState.allUnits[idx];
            boost = (delta << 2) * (256 + GameState.sideThresholds[unit.side][unit.form]);
            unit.stamina = FixedMath.min(65536, unit.stamina + boost);
        }
    }

    public final void draw(int x, int y) {
        for (int layer = 1; layer < 4; layer++) {
            this.sprite.draw(x, y, layer, true);
        }
        // updateHeldBall also moves the held ball to match the current frame, and layer 4 is drawn
        // only while this car still holds it.
        if (updateHeldBall(true)) {
            this.sprite.draw(x, y, 4, true);
        }
        this.sprite.draw(x, y, 5, true);
        this.sprite.draw(x, y, 6, true);
        if (!GameState.paused) {
            this.sprite.nextFrame();
        }
        // marker shown above the active unit or the player's own target
        int markerFrame;
        if (GameState.showActiveUnit && this == GameState.activeUnit) {
            markerFrame = 0;
        } else {
            // When neither marker applies, nothing more is drawn. The player marker uses frame 5
            // or 10 by the low bit of lineFlags.
            if (!GameState.showPassTarget || this != GameState.passTargets[GameCanvas.playerIndex]) {
                return;
            }
            if ((lineFlags & 1) == 0) {
                markerFrame = 5;
            } else {
                markerFrame = 10;
            }
        }
        GameCanvas.drawRegionTransformed(GameCanvas.graphics, GameState.cursorImage, 0, markerFrame, 8, 5, 0, x, y - 32, Graphics.TOP | Graphics.HCENTER);
    }

    public final void flush() {
        updateHeldBall(false);
        if (!GameState.paused) {
            this.sprite.nextFrame();
        }
    }

    private final boolean updateHeldBall(boolean render) {
        if (RaceCourse.holder != this) {
            return false;
        }
        if (sprite.getWidth(4) == 0) {
            RaceCourse.holder = null;
            if (render) {
                GameState.projectPoint(RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, GameState.mirrored);
                RaceCourse.drawBall(GameState.projectedX, GameState.projectedY);
            }
            return false;
        }
        int n = (sprite.getOffsetX(4) << 1) + sprite.getWidth(4);
        int n2 = (sprite.getOffsetY(4) << 1) + sprite.getHeight(4);
        int n3 = ((RaceCourse.posZ) * 3672 >> 8) + (n2 << 7);
        n2 = (n3 * -38101 / (62199664 + n3 * 209 >> 8));
        n3 = ((n2 * 209 - -9753856) * n / 840536);
        if (GameState.mirrored) {
            RaceCourse.posX = this.posX - n3;
        } else {
            RaceCourse.posX = this.posX + n3;
        }
        RaceCourse.posY = this.posY + n2;
        return true;
    }

    public final void drawFrame(int x, int y) {
        this.sprite.updateOffset(this.facing);
        this.sprite.draw(x, y, 0, true);
    }

    public final void chooseAnimation() {
        int cos = FixedMath.cos(this.heading);
        int sin = FixedMath.sin(this.heading);
        // bit set of the sprite's current sequence, tested against groups of sequences
        long sequenceBit = 1L << (this.sprite.sequenceIndex >> 1);
        boolean down = ((0x1fe980b800000000L & sequenceBit) != 0L);
        boolean forward = ((0x8e0c0c00000000L & sequenceBit) != 0L);
        boolean right = ((0xc0400c00000L & sequenceBit) != 0L);
        int absCos = FixedMath.abs(cos);
        if (sin >= 0) {
            if (sin >= (absCos >> 1) && !forward || right) {
                if (sin >= (absCos << 1) && !down || forward) {
                    this.facing = 4;
                    if ((0x3c3f378000L & sequenceBit) == 0L) {
                        this.sprite.flags = 0;
                        return;
                    }
                } else {
                    this.facing = 3;
                }
            } else {
                this.facing = 2;
            }
        } else if (sin <= -(absCos >> 1) && !forward || right) {
            if (sin <= -(absCos << 1) && !down || forward) {
                this.facing = 0;
                if ((0x3c3f378000L & sequenceBit) == 0L) {
                    this.sprite.flags = 0;
                    return;
                }
            } else {
                this.facing = 1;
            }
        } else {
            this.facing = 2;
        }
        this.sprite.flags = ((cos >= 0) ^ GameState.mirrored) ? 0 : 2;
    }

    public final void initSprite() {
        int kitIndex;
        byte[] frameData;
        short[] frameValues;
        if ((this.flags & 1) != 0) {
            kitIndex = 2;
            if (keeperFrameData == null && keeperFrameTable == null) {
                keeperFrameData = GameState.loadBytes(47113, 15540);
                keeperFrameTable = GameState.loadShorts(62653, 244);
            }
            frameData = keeperFrameData;
            frameValues = keeperFrameTable;
        } else {
            kitIndex = this.side;
            if (outfieldFrameData == null) {
                outfieldFrameData = GameState.loadBytes(15317, 31612);
                outfieldFrameTable = GameState.loadShorts(46929, 184);
            }
            frameData = outfieldFrameData;
            frameValues = outfieldFrameTable;
        }
        this.sprite = new AnimatedSprite(7, frameData, frameValues);
        this.sprite.anchor = Graphics.BOTTOM | Graphics.HCENTER;
        int digitSet
                = (this.attributes & 12) >> 2;
        int frameSet
                = (this.attributes & 3);
        if (frameSet >= 1) frameSet = 0;

        // Image layers and regionData share indices 0 to 6. Layer 4 carries the ball, and layers 5
        // and 6 use the same frame image.
        this.sprite.setImages(0, GameState.numberImages);
        this.sprite.setImages(1, GameState.iconImages[this.side]);
        this.sprite.setImages(2, GameState.iconImages[kitIndex]);
        this.sprite.setImages(3, GameState.digitImages[digitSet]);
        this.sprite.setImages(4, RaceCourse.ballImages);
        this.sprite.setImages(5, GameState.frameImages[frameSet]);
        this.sprite.setImages(6, GameState.frameImages[frameSet]);
        this.sprite.regionData[0] = GameState.loadedBytes;
        this.sprite.regionData[1] = GameState.iconBytes[this.side];
        this.sprite.regionData[2] = GameState.iconBytes[kitIndex];
        this.sprite.regionData[3] = GameState.digitBytes;
        this.sprite.regionData[4] = RaceCourse.frameData;
        this.sprite.regionData[5] = GameState.frameBytes;
        this.sprite.regionData[6] = GameState.frameBytes;
    }

    private final void placeBehind() {
        this.blockedForces = 96;
        this.velX = 0;
        this.velY = 0;
        if ((GameState.inputFlags & 16) != 0) {
            angle = 80;
        } else {
            angle = 48;
        }
        if ((GameState.inputFlags & 64) != 0) {
            angle = -angle;
        }
        angle &= 0xFF;
        this.posX = RaceCourse.posX - (512 * FixedMath.cos(angle) >> 8);
        this.posY = RaceCourse.posY - (512 * FixedMath.sin(angle) >> 8);
        updateBallInfo();
    }

    private final void placeSide() {
        this.velX = 0;
        this.velY = 0;
        if ((GameState.inputFlags & 16) != 0) {
            this.posX = RaceCourse.posX - 960;
            angle = 0;
        } else {
            this.posX = RaceCourse.posX + 960;
            angle = 128;
        }
        this.posY = RaceCourse.posY;
        updateBallInfo();
    }

    private final void placeStart() {
        this.blockedForces = -1;
        this.velX = 0;
        this.velY = 0;
        if (side == 0) {
            this.posX = -160;
            this.heading = 0;
        } else {
            this.posX = 160;
            this.heading = 128;
        }
        this.posY = 0;
        updateBallInfo();
    }

    private final void placeAhead() {
        this.blockedForces = -1;
        this.velX = 0;
        this.velY = 0;
        this.posX = RaceCourse.posX;
        this.posY = RaceCourse.posY;
        updateBallInfo();
        RaceCourse.holder = this;
        RaceCourse.posZ = 512;
        if ((GameState.inputFlags & 2) != 0) {
            this.heading = 64;
        } else {
            this.heading = -64;
        }
        if ((GameState.inputFlags & 2) != 0) {
            setWaypoint(this.posX, this.posY + 256);
        } else {
            setWaypoint(this.posX, this.posY - 256);
        }
    }

    public final void offsetPosition(int offset, int depth) {
        this.posX = RaceCourse.posX + offset;
        this.posY = RaceCourse.posY;
        if (this.posY < 0) {
            this.posY += depth;
        } else {
            this.posY -= depth;
        }
        updateBallInfo();
    }

    private final void chooseAiAction() {
        if (GameState.activeUnit == this) {
            setState(0, true);
            return;
        }
        if (GameState.lastToucher != this) {
            if (GameState.side == side) {
                setState(16, true);
                return;
            }
            setState(17, true);
            return;
        }
        if (GameState.actionState == 3) {
            runSpeed = 0;
            return;
        }
        if (GameState.actionState == 9) {
            return;
        }

        // While stateTicks is below 8388607 the car is warm. Setting it to 8388607 further down
        // makes the next increment reach 8388608, which ends the warm phase.
        stateTicks++;
        int attackFlags = computeAttackFlags();
        boolean hasAutoTarget = GameState.passTargets[side] != null && GameState.passTargets[side] != this;

        if ((stateTicks >= 0 || (attackFlags & 0x100) != 0) && side != GameCanvas.playerIndex) {
            boolean warm = stateTicks < 8388607;
            int orbitMode;
            if (warm) {
                orbitMode = 2;
            } else {
                orbitMode = 1;
            }
            // While warm, moving needs flag 0x100, bl2 is off when 0x20 is set, and useLast needs
            // 0x40. Once not warm, all three are true.
            boolean allowMove = !(warm && (attackFlags & 0x100) == 0);
            boolean bl2 = !(warm && (attackFlags & 0x20) != 0);
            boolean useLast = !(warm && (attackFlags & 0x40) == 0);

            if ((attackFlags & 1) != 0) {
                if (allowMove && kickIntoSpace(16, false)) return;
                if (hasAutoTarget && (passTo(GameState.passTargets[side], 0, 651, warm, 16) || passIntoSpace(GameState.passTargets[side], true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && (passTo(t, 0, 651, warm, 16) || passIntoSpace(t, true, 16))) return;
            } else if ((attackFlags & 2) != 0) {
                if (hasAutoTarget && (passIntoSpace(GameState.passTargets[side], true, 16) || passTo(GameState.passTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null) {
                    if (passIntoSpace(t, true, 16)) return;
                    if (useLast && oneTwoPass(t, true, 16)) return;
                }
                if (passToBest(0, 651, 2, 16)) return;
                if (useLast && passToBest(1100, 651, orbitMode, 16)) return;
                if (bl2 && this.currentSpeed >= 90 && ((side == 1) ^ (this.velX < 0)) && passToBest(1100, 651, 1, 16)) {
                    return;
                }
            } else if ((attackFlags & 4) != 0) {
                if (GameState.crossTargets[side] != null && GameState.crossTargets[side] != this && kickLong(16)) return;
                if (hasAutoTarget && (passIntoSpace(GameState.passTargets[side], true, 16) || passTo(GameState.passTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null) {
                    if (passIntoSpace(t, true, 16)) return;
                    if (useLast && oneTwoPass(t, true, 16)) return;
                }
                if (passToBest(0, 651, 2, 16)) return;
                if (useLast && passToBest(1100, 651, orbitMode, 16)) return;
            } else if ((attackFlags & 8) != 0) {
                if (hasAutoTarget && (passIntoSpace(GameState.passTargets[side], true, 16) || passTo(GameState.passTargets[side], 0, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && (passIntoSpace(t, true, 16) || oneTwoPass(t, true, 16))) return;
                if (passToBest(0, 651, 2, 16)) return;
                if (bl2 && passToBest(1100, 651, orbitMode, 16)) return;
                if (useLast && skills[3] >= 12 && tryShotAtGoal(true, 1024, 16)) return;
            } else if ((attackFlags & 16) != 0) {
                if (tryShotAtGoal(true, 0, 16)) return;
                if (useLast) {
                    // feint only when far enough from the own end and facing away from it
                    boolean feinted;
                    // No feint below skill 10, nor for side 0 beyond x 12032 or side 1 below
                    // -12032.
                    if (skills[0] < 10) {
                        feinted = false;
                    } else if (side == 0 && posX > 12032 || side == 1 && posX < -12032) {
                        feinted = false;
                    } else {
                        int dx = FixedMath.cos(heading);
                        int dy = FixedMath.sin(heading);
                        feinted = !((side == 1) ^ (dx < 0)) && FixedMath.abs(dy) < FixedMath.abs(dx << 1) && tryFeint(15);
                    }
                    if (feinted) return;
                }
                if (hasAutoTarget && (passIntoSpace(GameState.passTargets[side], true, 16) || passTo(GameState.passTargets[side], 1100, 651, true, 16))) return;
                Car t = findPassTarget(0, 651, true, true);
                if (t != null && passIntoSpace(t, true, 16)) return;
                if ((bl2 || FixedMath.abs(this.posX) > 10624 && FixedMath.abs(this.posY) < 2345) && tryShotAtGoal(true, -1, 16)) return;
            }
        }

        if (FixedMath.abs(this.posX + 9 * FixedMath.cos(this.heading)) <= 13440
                && FixedMath.abs(this.posY + 9 * FixedMath.sin(this.heading)) <= 8704 && (attackFlags & 64) == 0) {
            runSpeed = 181;
        } else {
            runSpeed = 136;
        }
        if (tryDribble()) return;

        if ((ballReach & 4) != 0) {
            runSpeed = 0;
            if ((attackFlags & 16) != 0) {
                if (side == 0) {
                    setWaypoint(13440, 0);
                } else {
                    setWaypoint(-13440, 0);
                }
            } else if (hasAutoTarget) {
                setChaseTarget(GameState.passTargets[side]);
            } else {
                setChaseTarget(findPassTarget(1100, 651, false, false));
            }
            this.stateTicks = 8388607;
            return;
        }

        steerMode = 2;
        if (GameState.interceptors[side] == this) {
            setGoal(GameState.intercepts[side][0] - posX, GameState.intercepts[side][1] - posY, false, false);
            return;
        }
        setGoal(ballDx, ballDy, false, false);
    }

    private final void chaseBall() {
        if ((this.flags & 1) != 0) {
            setState(32, true);
        } else if (GameState.activeUnit == this) {
            setState(2, true);
        } else if (completeOneTwo()) {
            return;
        } else if (!tryTrapBall(13)) {
            if (GameState.interceptors[side] != this) {
                if (GameState.side == side) {
                    setState(16, true);
                } else {
                    setState(17, true);
                }
            } else if (tryOneTwoRun()) {
                return;
            } else {
                // Waits with no new state while an opposing backup unit exists and lastTouchTick plus
                // carIndexGroups[side][9] is still above GameCanvas.paintCount.
                if (GameState.lastKicker != null && GameState.lastKicker.side != side && (lastTouchTick + GameState.sideParams[side][9]) > GameCanvas.paintCount) {
                    return;
                }

                if (GameState.lastToucher != null && GameState.lastToucher.side != side && !GameState.lastToucher.finished && (GameState.lastToucher.ballReach & 2) != 0) {
                    setState(14, true);
                } else {
                    if (side != GameCanvas.playerIndex) {
                        int attackFlags = computeAttackFlags();
                        // The shot uses requireClear -1 for flag 16, otherwise 0 when the ball is at
                        // height 142 or more with flag 8.
                        if ((attackFlags & 16) != 0 || RaceCourse.posZ >= 142 && (attackFlags & 8) != 0) {
                            int requireClear;
                            if ((attackFlags & 16) != 0) {
                                requireClear = -1;
                            } else {
                                requireClear = 0;
                            }
                            if (tryShotAtGoal(true, requireClear, 16)) return;
                        }
                        if ((attackFlags & 256) != 0 && kickIntoSpace(16, false)) return;
                        if (RaceCourse.posZ > 428 && passToBest(RaceCourse.posZ + 256, 418, 1, 16)) return;
                    }
                    setGoal(GameState.intercepts[side][0], GameState.intercepts[side][1], true, true);
                    this.steerMode = 2;
                    this.runSpeed = 181;
                }
            }
        }
    }

    private final void takeSupportPosition() {
        if (GameState.activeUnit == this) {
            setState(2, true);
        } else if (GameState.interceptors[side] == this) {
            setState(15, true);
        } else if (GameState.side != side) {
            setState(17, true);
        } else if (!tryOneTwoRun()) {
            int startLane = GameState.offsideColumns[this.side];
            // pitchCell packs a lane in its low five bits and a row in the rest, in steps of 32,
            // so lane 5 of row 2 is 69.
            int lane = this.pitchCell & 0x1f;
            int rowBase = this.pitchCell & ~0x1f;
            // Slot 0 targets the lane one below startLane, other slots the lane one above.
            int laneStep = this.slot == 0 ? -1 : 1;
            if (this.side == 0 && this.posX > GameState.offsideLines[this.side] || this.side == 1 && this.posX < GameState.offsideLines[this.side]) {
                setGoalToCell(rowBase + startLane + laneStep, false);
                this.runSpeed = 181;
                this.forceFlags = 1;
            } else if (GameState.supportUnits[0] != this && GameState.supportUnits[1] != this) {
                if ((this.flags & 192) != 0 && GameState.lastToucher != null) {
                    if (this.pitchCell == -1) return;
                    int bestCell = this.pitchCell;
                    boolean useCellY = false;
                    int segment = this.slot == 0 ? 1 : -1;
                    if (lane != startLane + laneStep) {
                        int endCell = this.side == 0 ? (rowBase + 32) - 1 : rowBase;
                        int xLimit = GameState.crossTargets[this.side] != null ? 12032 : 10624;
                        for (int cell = this.pitchCell; endCell != cell; cell += segment) {
                            // Lane to x: lane 0 is -14336, lane 16 is 0 and lane 31 is 13440. Side
                            // 0 skips cells above xLimit and side 1 skips cells below its
                            // negative.
                            int pos = (cell & 0x1f) * 896 - 14336;
                            if (cell != this.pitchCell && GameState.occupancy[cell] <= 0 && (pos <= xLimit || this.side != 0) && (pos >= -xLimit || this.side != 1)) {
                                short lineDotProd;
                                short cmpTemp;
                                int compare1;
                                int compare2;
                                if (this.side == 0) {
                                    lineDotProd = GameState.zoneValues[cell];
                                    cmpTemp = GameState.zoneValues[this.pitchCell];
                                    compare1 = cell & 0x1f;
                                    compare2 = startLane - 4;
                                } else {
                                    lineDotProd = GameState.zoneValues[this.pitchCell];
                                    cmpTemp = GameState.zoneValues[cell];
                                    compare1 = startLane + 4;
                                    compare2 = cell & 0x1f;
                                }
                                if (lineDotProd > cmpTemp && compare1 > compare2) {
                                    bestCell = cell;
                                    useCellY = false;
                                    break;
                                }
                            }
                        }
                    }
                    int firstCell;
                    int endCell;
                    // (slot + lineupIndex) << 1 picks the byte, so slot 1 with lineupIndex 2 reads formationBytes[7].
                    // A positive byte scans rows 1 to 7 of this lane, otherwise rows 8 to 14.
                    if (formationBytes[1 + (this.slot + this.lineupIndex << 1)] > 0) {
                        firstCell = lane + 32;
                        endCell = lane + 256;
                    } else {
                        firstCell = lane + 256;
                        endCell = lane + 512 - 32;
                    }
                    for (int cell = firstCell; endCell != cell; cell += 32) {
                        // A free cell is taken only if its zoneValues entry differs from the current
                        // pick: higher for side 0, lower for side 1. The pick from the lane scan
                        // is the baseline.
                        if (cell != this.pitchCell && GameState.occupancy[cell] <= 0 && GameState.zoneValues[cell] != GameState.zoneValues[bestCell]
                                && ((GameState.zoneValues[cell] > GameState.zoneValues[bestCell]) ^ (this.side != 0))) {
                            bestCell = cell;
                            useCellY = true;
                            break;
                        }
                    }
                    if (bestCell != this.pitchCell) {
                        // useCellY is true only when the row scan chose the cell.
                        setGoalToCell(bestCell, useCellY);
                        this.forceFlags = 1;
                    } else {
                        this.forceFlags = 4;
                    }
                    if (GameState.crossTargets[this.side] == null && (this.side != 0 || this.posX >= GameState.offsideLines[this.side] - 1280)
                            && (this.side != 1 || this.posX <= GameState.offsideLines[this.side] + 1280)) {
                        this.runSpeed = 136;
                    } else {
                        this.runSpeed = 181;
                    }
                } else {
                    int goalX;
                    if ((this.flags & 4) != 0) {
                        goalX = GameState.lanes[this.side][1];
                    } else if ((this.flags & 16) != 0) {
                        goalX = GameState.lanes[this.side][2];
                    } else {
                        goalX = homeX;
                    }
                    setGoal(goalX, homeY, true, true);
                    if (FixedMath.distance(goalX - this.posX, homeY - this.posY) < 1280) {
                        this.forceFlags = 9;
                        this.runSpeed = 54;
                    } else {
                        this.forceFlags = 1;
                        this.runSpeed = 136;
                    }
                }
            } else {
                int trackIndex;
                // A backup target heads for its side's last selected cell and waits there with
                // forceFlags 4.
                if (GameState.supportUnits[0] == this) {
                    trackIndex = GameState.supportCells[0];
                } else {
                    trackIndex = GameState.supportCells[1];
                }
                if (this.pitchCell != trackIndex) {
                    setGoalToCell(trackIndex, true);
                    if (FixedMath.distance(GameState.cellCenterX - this.posX, GameState.cellCenterY - this.posY) < 1280 && GameState.crossTargets[this.side] == null && GameState.passerUnit.runSpeed != 181) {
                        this.runSpeed = 136;
                    } else {
                        this.runSpeed = 181;
                    }
                    this.forceFlags = 1;
                } else {
                    this.runSpeed = 54;
                    this.forceFlags = 4;
                }
            }
        }
    }

    private final void trackOpponent() {
        if (GameState.activeUnit == this) {
            setState(1, true);
        } else if (GameState.interceptors[side] == this) {
            setState(14, true);
        } else if (GameState.side == side) {
            setState(16, true);
        } else {
            if (markPartner != null) {
                // Only acts when the two low bits of paintCount are zero, one value in four.
                if ((GameCanvas.paintCount & 3) == 0) {
                    int refX, refY;
                    if (markPartner == GameState.interceptors[1 - side]) {
                        refX = GameState.intercepts[1 - side][0];
                        refY = GameState.intercepts[1 - side][1];
                        runSpeed = GameState.sideParams[side][4];
                    } else {
                        refX = markPartner.posX;
                        refY = markPartner.posY;
                        if (GameState.crossTargets[1 - side] == null
                                && !((side == 1) ^ (posX >= markPartner.posX))) {
                            runSpeed = FixedMath.min(FixedMath.max(markPartner.currentSpeed, 54), GameState.sideParams[side][4]);
                        } else {
                            runSpeed = GameState.sideParams[side][4];
                        }
                    }
                    // The goal lies offset units from the reference point along the line toward
                    // (±13440, 0). Each step of skills[2] pulls it 32 units closer; at 4 the
                    // offset is 512 - 128 = 384 plus the group value.
                    int goalLineX = side == 0 ? -13440 : 13440;
                    int toGoalX = goalLineX - refX;
                    int toGoalY = 0 - refY;
                    int goalDist = FixedMath.distance(toGoalX, toGoalY);
                    int offset;
                    if (GameState.actionState == 10 || GameState.actionState == 6
                            || GameState.actionState == 9) {
                        offset = (this.flags & 6) != 0 ? 768
                                : (this.flags & 0x38) != 0 ? 768
                                        : (this.flags & 0xc0) != 0 ? 768 : 0;
                    } else if ((this.flags & 6) != 0) {
                        offset = GameState.sideParams[this.side][1] + (512 - (skills[2] << 5));
                    } else if ((this.flags & 0x38) != 0) {
                        offset = GameState.sideParams[this.side][2] + (512 - (skills[2] << 5));
                    } else if ((this.flags & 0xc0) != 0) {
                        offset = GameState.sideParams[this.side][3] + (512 - (skills[2] << 5));
                    } else {
                        offset = 0;
                    }
                    setGoal(refX + toGoalX * offset / goalDist, refY + toGoalY * offset / goalDist, true, true);
                    forceFlags = 1;
                }
            } else {
                if (GameState.actionState == 6) {
                    setState(30, true);
                    return;
                }
                setGoal(homeX, homeY, true, true);
                if (GameState.crossTargets[1 - side] == null
                        && FixedMath.distance(homeX - posX, homeY - posY) <= 2560
                        && RaceCourse.posX != GameState.offsideLines[1 - side]) {
                    runSpeed = 54;
                    forceFlags = 9;
                } else {
                    runSpeed = GameState.sideParams[side][4];
                    forceFlags = 1;
                }
            }
            int clampedX = targetX;
            if (side == 0 && clampedX < -12032) {
                clampedX = -12032;
                forceFlags = 1;
            } else if (side == 1 && clampedX > 12032) {
                clampedX = 12032;
                forceFlags = 1;
            }
            setGoal(clampedX, targetY, true, true);
        }
    }

    private final void waitAtCenter() {
        int goalY, goalX;
        if (GameState.actionState == 2) {
            setState(16, true);
        } else {
            if (GameState.throwInReceiver == null) {
                setGoal(0, 0, false, false);
                return;
            }
            int newX = this.posX;
            goalY = this.posY;
            int moved = 0;
            if ((GameState.throwInReceiver.posX > RaceCourse.posX) ^ (this.posX < RaceCourse.posX)) {
                if (this.posX < RaceCourse.posX) {
                    moved = 1;
                    newX = RaceCourse.posX + 768;
                } else if (this.posX > RaceCourse.posX) {
                    moved = 1;
                    newX = RaceCourse.posX - 768;
                }
            }
            goalX = newX;
            if (RaceCourse.posY > 0) {
                if ((GameState.throwInReceiver.posY > RaceCourse.posY - 2560)
                        ^ (this.posY < RaceCourse.posY - 2560)) {
                    if (this.posY > RaceCourse.posY - 2560) {
                        moved = 1;
                        goalY = RaceCourse.posY - 3840;
                    } else if (this.posY < RaceCourse.posY - 2560) {
                        moved = 1;
                        goalY = RaceCourse.posY - 1280;
                    }
                }
            } else if ((GameState.throwInReceiver.posY > RaceCourse.posY + 2560)
                    ^ (this.posY < RaceCourse.posY + 2560)) {
                if (this.posY < RaceCourse.posY + 2560) {
                    moved = 1;
                    goalY = RaceCourse.posY + 3840;
                } else if (this.posY > RaceCourse.posY + 2560) {
                    moved = 1;
                    goalY = RaceCourse.posY + 1280;
                }
            }
            if (moved != 0) {
                setGoal(goalX, goalY, true, true);
            }
            if (side == GameCanvas.playerIndex) {
                if (stateTicks != 0) {
                    stateTicks--;
                    return;
                } else {
                    if ((GameCanvas.keyState[4] & 393216) != 0) {
                        GameState.activeUnit.setState(26, false);
                        GameState.activeUnit = this;
                        setState(6, true);
                    }
                    return;
                }
            }
        }
    }

    private final void attackNearest() {
        if (RaceCourse.velY != 0) {
            setState(16, true);
        } else if (GameState.lastToucher != null) {
            GameState.lastToucher.aimAt(posX, posY, 0, 528, 325, false);
            if (GameState.lastToucher.isClearPath(0)) {
                runSpeed = 0;
                setGoal(0, 0, false, false);
            } else {
                int carrierCell = GameState.cellAt(GameState.lastToucher.posX, GameState.lastToucher.posY);
                int rowSign = RaceCourse.posY > 0 ? 1 : -1;
                int xSign = side == 0 ? 1 : -1;
                for (int i = 0; i < GameState.bounceOffsets.length; i += 2) {
                    GameState.setCellCenter(carrierCell + xSign * GameState.bounceOffsets[i]
                            + (rowSign * GameState.bounceOffsets[i + 1] << 5));
                    if (FixedMath.abs(GameState.cellCenterX) < 13440) {
                        // aimAt changes GameState.lastToucher's aim on every try, so after a failed search
                        // it stays aimed at the last candidate.
                        GameState.lastToucher.aimAt(GameState.cellCenterX, GameState.cellCenterY, 0, 528, 325, false);
                        if (GameState.lastToucher.isClearPath(0)) {
                            runSpeed = 136;
                            setGoal(GameState.cellCenterX, GameState.cellCenterY, true, true);
                            break;
                        }
                    }
                }
            }
        }
    }

    private final void pauseBriefly() {
        if (stateTicks != 0) {
            stateTicks--;
            return;
        }
        alarmed = true;
        setPlan(6);
    }

    private final void standBy() {
        if (GameState.lastToucher == null) {
            return;
        }
        if ((flags & 1) == 0 && (GameState.mode == 4 || GameState.mode == 5)) {
            return;
        }
        if (GameState.actionState == 6 && (flags & 1) == 0 && GameState.interceptors[side] != this) {
            return;
        }
        if (GameCanvas.screenMode == 32) {
            return;
        }
        // stateTicks only counts down while action 9 or 10 is current or last.
        if (stateTicks != 0) {
            if (GameState.lastAction == 9 || GameState.actionState == 9 || GameState.lastAction == 10
                    || GameState.actionState == 10) {
                stateTicks--;
                return;
            }
        }
        if ((flags & 1) != 0) {
            setState(32, true);
        } else if (GameState.side == side) {
            setState(16, true);
        } else {
            setState(17, true);
        }
    }

    private final void circle() {
        boolean hold;
        switch (GameState.actionState) {
            case 6:
                hold = (RaceCourse.posX > -10624 && RaceCourse.posX < 10624) || GameState.interceptors[side] == this;
                break;
            case 10:
                hold = GameState.lastKicker != null;
                break;
            default:
                hold = true;
                break;
        }
        if (hold) {
            setState(16, false);
        } else if ((circleStep & 1) == 0) {
            setGoal(posX + circleOffsets[circleStep],
                    posY + circleOffsets[circleStep + 1], true, true);
            circleStep++;
        } else if (targetDist < 256) {
            if (stateTicks != 0) {
                stateTicks--;
                return;
            }
            stateTicks = FixedMath.random(11);
            circleStep = (circleStep + 1) % circleOffsets.length;
        }
    }

    private final void waitForRally() {
        if (stateTicks != 0) {
            stateTicks--;
        } else if (GameState.stateStep < 3) {
            return;
        } else {
            setPlan(10);
        }
    }

    private final void approachTarget() {
        if (RaceCourse.contactState != 0) {
            runSpeed = 0;
            return;
        }
        if (chooseAction()) {
            return;
        }
        if ((ballReach & 4) != 0) {
            if (stateTicks < 2) {
                stateTicks++;
                return;
            }
            stateTicks = 0;
            setChaseTarget(findPassTarget(1100, 581, false, false));
            return;
        }
        int goalX, goalY;
        if (GameState.interceptors[side] == this) {
            goalX = GameState.intercepts[side][0];
            goalY = GameState.intercepts[side][1];
            if ((goalX - posX) * FixedMath.cos(heading) + (goalY - posY) * FixedMath.sin(heading)
                    > FixedMath.distance(goalX - posX, goalY - posY) * frontCosine) {
                runSpeed = GameState.sideParams[side][14];
            } else {
                runSpeed = GameState.sideParams[side][13];
            }
        } else if (GameState.interceptors[1 - side] != null) {
            goalX = GameState.intercepts[1 - side][0];
            goalY = GameState.intercepts[1 - side][1];
            runSpeed = GameState.sideParams[side][14];
        } else {
            goalX = RaceCourse.posX;
            goalY = RaceCourse.posY;
            runSpeed = GameState.sideParams[side][14];
        }
        setGoal(goalX, goalY, true, false);
        if (!shouldRetreat()) {
            setState(32, true);
        }
    }

    private final void flankTarget() {
        int goalLineX, refX, refY;
        if (RaceCourse.contactState != 0) {
            runSpeed = 0;
            steerMode = 2;
            return;
        }
        if (chooseAction()) {
            return;
        }
        goalLineX = side == 0 ? -13440 : 13440;
        if (GameState.interceptors[side] != null
                && (GameState.interceptors[1 - side] == null
                        || GameState.intercepts[side][3] < GameState.intercepts[1 - side][3]
                        || GameState.intercepts[side][3] == 40
                                && GameState.intercepts[side][4] < GameState.intercepts[1 - side][4])) {
            refX = GameState.interceptors[side].posX;
            refY = GameState.interceptors[side].posY;
        } else if (GameState.interceptors[1 - side] != null) {
            refX = GameState.interceptors[1 - side].posX;
            refY = GameState.interceptors[1 - side].posY;
        } else {
            refX = RaceCourse.posX;
            refY = RaceCourse.posY;
        }
        int dx = refX - goalLineX;
        setWaypoint(posX + dx, posY + refY);
        if (this.velX * goalLineX > 0) {
            runSpeed = 136;
        } else {
            runSpeed = GameState.sideParams[side][13];
        }
        if (FixedMath.abs(dx) < 256 && FixedMath.abs(refY) < 256) {
            setGoal(ballDx, ballDy, false, false);
            return;
        }
        int speed;
        if (((side == 0 && RaceCourse.posX < GameState.offsideLines[1] + 256)
                || (side == 1 && RaceCourse.posX > GameState.offsideLines[0] - 256))
                && GameState.interceptors[1 - side] != null
                && (GameState.interceptors[1 - side].ballReach & 2) != 0) {
            speed = GameState.sideParams[side][15];
        } else if ((side == 0 && GameState.offsideLines[1] > -2560)
                || (side == 1 && GameState.offsideLines[0] < 2560)) {
            speed = 3072;
        } else if ((side == 0 && GameState.offsideLines[1] < -7680)
                || (side == 1 && GameState.offsideLines[0] > 7680)) {
            speed = GameCanvas.screenMode == 32 ? 384 : 768;
        } else {
            // Blends linearly between 3072 at a lane limit of ±2560 and 768 at ±7680. blend runs
            // from 0 to 256: for a limit of -5120 on side 0, (2560 - 5120) * 256 / -5120 = 128, so
            // speed = 3072 - 1152 = 1920. Unlike the branch above, this one ignores screen mode
            // 32.
            int scaled;
            int blend;
            if (side == 0) {
                blend = 2560 + GameState.offsideLines[1];
                scaled = blend << 8;
                blend = scaled / -5120;
            } else {
                blend = 2560 - GameState.offsideLines[0];
                scaled = blend << 8;
                blend = scaled / -5120;
            }
            speed = 3072 + (blend * -2304 >> 8);
        }
        // Scale the offset to the goal to a length of about speed, in 1/16 units.
        int stepX = dx >> 4;
        int stepY = refY >> 4;
        int weightedX = stepX << 10 >> 8;
        int weightedY = stepY * speed >> 8;
        // The sum under the root is never zero here: the early return above leaves |dx| or |refY| at
        // least 256, so stepX or stepY is at least 16 in size. stepY times any speed chosen below (384
        // or more) stays nonzero after the shift.
        int factor = (speed << 10) / FixedMath.sqrt(weightedX * weightedX + weightedY * weightedY);
        setGoal((factor * stepX >> 8) + goalLineX, factor * stepY >> 8, true, true);
        // The wait grows as skills[5] falls: at 3 it is (15 - 3) >> 2 = 3 past lastTouchTick.
        if (GameCanvas.paintCount >= lastTouchTick + (15 - skills[5] >> 2)
                && shouldRetreat()) {
            setState(33, true);
        }
    }

    private final void idleWait() {
        if (stateTicks != 0) {
            stateTicks--;
        } else if (beyondLineMask == 0) {
            setPlan(2);
        }
    }

    private final void enterField() {
        blockedForces = -1;
        velX = 0;
        velY = 0;
        setWaypoint(0, posY);
        forceFlags = 1;
        runSpeed = 90;
        if (side == 0) {
            setGoal(-12288, posY, true, true);
        } else {
            setGoal(12288, posY, true, true);
        }
        RaceCourse.holder = this;
        RaceCourse.posZ = 35;
        // stateTicks carries over only when the prior event was 10.
        if (previousAction != 10) {
            stateTicks = 0;
        }
        if (GameState.actionState == 2 || GameState.actionState == 6) {
            GameState.setActiveSide(side, false);
            GameState.setState(8);
        }
    }

    private final void scanTurn() {
        stateTicks++;
        int cosHeading = FixedMath.cos(heading);
        if (side == 0 && cosHeading <= FixedMath.cos(32) || side == 1 && cosHeading >= -FixedMath.cos(32)) {
            return;
        }
        if (side == 0 && posX > -11776 || side == 1 && posX < 11776) {
            blockedForces = -2;
        } else if (stateTicks > 33) {
            if (GameState.actionState == 2) {
                setState(32, true);
            } else if (GameState.actionState == 8
                    && (FixedMath.random(4) != 0 || !passToBest(RaceCourse.posZ, 325, 2, 32))) {
                kickIntoSpace(32, false);
            }
        } else {
            if (GameState.activeUnit == this) {
                setState(10, true);
            }
        }
    }

    private final void disengage() {
        if (pendingAction != 10 && pendingAction != 35) {
            steerMode = 2;
            blockedForces = 0;
            if (GameState.actionState == 8) {
                GameState.setState(2);
            }
        }
    }

    private final void evade() {
        if (alarmed) {
            blockedForces = -2;
            if (side == 0) {
                setGoal(-13184, 0, true, true);
            } else {
                setGoal(13184, 0, true, true);
            }
        }
        if (GameState.lastToucher == null) {
            return;
        }
        if (aiChoice == 0) {
            if (stateTicks != 0) {
                stateTicks--;
                tryKeeperCatch();
                return;
            }
            setState(32, true);
            return;
        }
        if ((aiChoice == 1 || aiChoice == 2) ^ (side == 0)) {
            diveAngle = heading - 64 & 255;
        } else {
            diveAngle = heading + 64 & 255;
        }
        diveScale = 256;
        switch (aiChoice) {
            case 1:
                startMove(38, 34, 38);
                break;
            case 2:
                startMove(38, 33, 38);
                break;
            case 3:
                startMove(38, 35, 38);
                break;
            case 4:
                startMove(38, 32, 38);
                break;
            default:
                break;
        }
    }

    /**
     * Events 38 and 19 are never stored here. While 38 is current, an unforced event is only
     * parked in resumeAction.
     */
    public final void setState(int event, boolean force) {
        if (event != 38 && event != 19) {
            if (pendingAction == 38 && !force) {
                resumeAction = event;
            } else {
                pendingAction = event;
                // In screen mode 16, from level 7 on, events 17 and 13 for the human side become
                // 30 while that side is GameState.side.
                if (GameCanvas.screenMode == 16 && 7 <= GameState.levelIndex && side == GameCanvas.playerIndex
                        && GameCanvas.playerIndex == GameState.side && (17 == event || 13 == event)) {
                    pendingAction = 30;
                    return;
                }
            }
        }
    }

    public final void pickStyle(boolean fullRange) {
        if (fullRange) {
            int roll;
            if ((roll = FixedMath.random(6)) < 2) {
                if (roll == 0) {
                    style = 0;
                    return;
                }
                style = 1;
                return;
            }
            if (roll >= 4) {
                style = 5;
                return;
            }
        } else if (FixedMath.random(5) == 0) {
            style = 1;
            return;
        }
        style = 3;
    }

    private final void updateMove() {
        if (blockedForces == -1) {
            return;
        }
        if (GameState.actionState != 16 && groupLeader != null && groupLeader != this) {
            if (targetDist > runSpeed || groupLeader.blockedForces != -1) {
                // Followers are staggered by 0, 64, 128 or 192 in y from squadIndex, flipped when
                // groupGoalY is positive.
                int offset = (squadIndex & 3) << 6;
                if (groupGoalY > 0) {
                    offset = -offset;
                }
                setGoal(targetX, groupLeader.posY + offset, true, true);
                return;
            }
        } else if (targetDist > runSpeed) {
            return;
        }
        blockedForces = -1;
        velX = 0;
        velY = 0;
    }

    private final void setPlan(int newPlan) {
        pendingAction = 19;
        plan = newPlan;
    }

    private final void executePlan() {
        if ((blockedForces & 1) != 0) {
            if (GameCanvas.countdown != 0 || GameState.labels != null) {
                return;
            }
            blockedForces = -2;
        }
        int fallback;
        if (GameState.mode != 4 && GameState.mode != 5) {
            if ((flags & 1) != 0) {
                fallback = 32;
            } else {
                fallback = 16;
            }
        } else {
            fallback = 29;
        }
        updateKeyCounters();
        switch (plan) {
            case 0:
                {
                    passToBest(0, 581, 0, fallback);
                    return;
                }
            case 1:
                {
                    int height;
                    int power;
                    // The power jumps to 2000 once controlState[3] reaches 101. At 100 the height is
                    // 418 + 163 = 581, which is not above 581; at 101 it is 418 + 165 = 583.
                    if ((height = 418 + (controlState[3] * 419 >> 8)) > 581) {
                        power = 2000;
                    } else {
                        power = 1100;
                    }
                    loftToTeammate(power, height, fallback);
                    return;
                }
            case 2:
                {
                    // random(4) is tried first, so passToBest runs only on a 0 roll; if it fails,
                    // kickIntoSpace takes over.
                    if (FixedMath.random(4) == 0 && passToBest(0, 581, 2, fallback)) {
                        break;
                    }
                    kickIntoSpace(fallback, false);
                    return;
                }
            case 3:
                {
                    // heading is borrowed for kickForward and must be restored afterwards. The ±25
                    // sign comes from which diagonal quadrant the unit is in.
                    int savedHeading = this.heading;
                    this.heading = angle;
                    if ((posX < 0) ^ (posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    kickForward(1400, 418 + (controlState[3] * 419 >> 8), fallback);
                    this.heading = savedHeading;
                    return;
                }
            case 4:
                {
                    int savedHeading = this.heading;
                    if ((posX < 0) ^ (posY > 0)) {
                        this.heading -= 25;
                    } else {
                        this.heading += 25;
                    }
                    passToBest(1400, 837, 0, fallback);
                    this.heading = savedHeading;
                    return;
                }
            case 5:
                {
                    tryChargedShot(fallback);
                    return;
                }
            case 6:
                {
                    tryShotAtGoal(false, -1, fallback);
                    return;
                }
            case 7:
                {
                    if (canPlayBall()) {
                        int range;
                        if (controlState[3] < 153) {
                            range = 581 + (controlState[3] * 195 >> 8);
                        } else {
                            range = 698;
                        }
                        int lift;
                        if (controlState[3] <= 153) {
                            lift = 28 + (controlState[3] * 47 >> 8);
                        } else {
                            lift = 66 + ((controlState[3] - 153) * 69 >> 8);
                        }
                        kickVx = FixedMath.cos(heading);
                        kickVy = FixedMath.sin(heading);
                        kickVz = lift;
                        // Scale the aim vector to a length of range.
                        int length;
                        if ((length = FixedMath.length3(kickVx, kickVy, kickVz)) != 0) {
                            int factor = (range << 8) / length;
                            kickVx = kickVx * factor >> 8;
                            kickVy = kickVy * factor >> 8;
                            kickVz = kickVz * factor >> 8;
                            kickSpeed = range;
                            performKick(fallback);
                        }
                    }
                    return;
                }
            case 8:
                {
                    passToBest(0, 581, 0, fallback);
                    return;
                }
            case 9:
                {
                    loftToTeammate(1100, 418 + (controlState[3] * 233 >> 8), fallback);
                    return;
                }
            case 10:
                // Short-circuit: tryShotAtGoal runs only past x = 4480 on the unit's side. When it
                // returns true the switch just breaks.
                if (side == 0 && posX < 4480 || side == 1 && posX > -4480 || !tryShotAtGoal(true, 0, fallback)) {
                    passToBest(1100, 581, 0, fallback);
                    return;
                }
                break;
            default:
                setState(fallback, true);
                break;
        }
    }

    // Reads the move offsets from resource 866 as big-endian shorts: table count, then per table its row count, column count and cells.
    public static final void loadMoveOffsets() {
        GameCanvas.loadData(0, 866);
        int pos = 0;
        short count = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
        moveOffsets = new short[count][][];
        for (int table = 0; table < count; table++) {
            short rows = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
            moveOffsets[table] = new short[rows][];
            short cols = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
            for (int row = 0; row != rows; row++) {
                moveOffsets[table][row] = new short[cols];
                for (int col = 0; col < cols; col++) {
                    moveOffsets[table][row][col] = (short) ((GameCanvas.resourceBytes[pos++] & 0xff) << 8 | GameCanvas.resourceBytes[pos++] & 0xff);
                }
            }
        }
    }

   //======================================================================================
   // Advances the current action by one animation frame.
   //======================================================================================
   private final void updateMode() {
      boolean  isFinished = sprite.isFinished();
      int      state      = 0,
               elapsed    = sprite.elapsed;
      Car      car;
      boolean  launched  = false;

      switch (actionSubtype) {
         case 1: {
            if (isFinished && RaceCourse.holder == this) {
               pendingVx = velX >> 1;
               pendingVy = velY >> 1;
               pendingVz = 0;
               RaceCourse.kick(this, false);
            }
            updateControlState(-1);

            break;
         }
         case 4:
         case 5: {
            if (elapsed == 3) {
               if ((ballReach & 4) != 0) {
                  RaceCourse.kick(this, true);
                  // The camera pan is recorded on the launch frame, but only when ballReach bit 4 is
                  // set.
                  lastTouchTick = GameCanvas.paintCount;
               }
               launched = true;
            } else if (elapsed == 12)
               sprite.setFrameDelay(2, true);
            break;
         }
         case 6: {
            if (elapsed == 4) {
               if ((ballReach & 4) != 0) {
                  RaceCourse.kick(this, true);
                  lastTouchTick = GameCanvas.paintCount;
               }
               launched = true;
            }
            break;
         }
         case 7: {
            if (elapsed == 4) {
               if ((ballReach & 4) != 0) {
                  RaceCourse.kick(this, true);
                  lastTouchTick = GameCanvas.paintCount;
               }
               launched = true;
            }
            break;
         }
         case 8: {
            if (elapsed == 5) {
               if ((ballReach & 4) != 0) {
                  RaceCourse.kick(this, true);
                  lastTouchTick = GameCanvas.paintCount;
               }
               launched = true;
            }
            break;
         }
         case 9: {
            if (elapsed <= 1) {
               updateLaunch();
               if (elapsed == 1) {
                  if ((ballReach & 4) != 0) {
                     RaceCourse.kick(this, true);
                     lastTouchTick = GameCanvas.paintCount;
                  }
                  launched = true;
               }
            }
            break;
         }
         case 10: {
            if (elapsed == 12)
               sprite.setFrameDelay(1, true);
            break;
         }
         case 11: {
            if (elapsed == 14 && RaceCourse.holder == this) {
               RaceCourse.kick(this, true);
            }
            break;
         }
         case 12: {
            if (elapsed == 13) {
               if (RaceCourse.holder == this)
                  RaceCourse.kick(this, false);
            }
            break;
         }
         case 13: {
            for (int idx = GameState.allUnits.length; idx-- > 0; ) {
               car = GameState.allUnits[idx];
               if (car != this && (car.flags & 1) == 0 && (car.action != 38 || (car.actionSubtype != 14 && car.actionSubtype != 10))) {
                  if (FixedMath.distance(posX - car.posX, posY - car.posY) < 480) {
                     // A teammate within 480 always gets subtype 10. An opponent gets 14 only if
                     // it is in subtype 20 and this car isn't RaceCourse.holder.
                     if (car.side == side)
                        car.startMove(38, 10, 18);
                     else if (RaceCourse.holder != this && car.action == 38 && car.actionSubtype == 20) {
                        GameState.callFoul(this, posX, posY, 1);
                        car.startMove(38, 14, 18);
                     } else {
                        car.startMove(38, 10, 18);
                     }
                  }
               }
            }
            ballReach |= 8;
            // The object is claimed and its velocity zeroed when it is low (posZ < 142) and
            // ballDistance is under 480.
            if (ballDistance < 480 && RaceCourse.posZ < 142) {
               RaceCourse.holder = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;
            }
            if (isFinished) {
               if (RaceCourse.holder != this)
                  startMove(38, 29, 32);
               else
                  startMove(38, 29, 35);
               return;
            }
            break;
         }
         case 14: {
            if (isFinished) {
               startMove(38, 29, resumeAction);
               return;
            }
            if (elapsed < 12) {
               posX += velX;
               posY += velY;
            } else if (elapsed == 15)
               sprite.setFrameDelay(11, true);
            break;
         }
         case 15: {
            if (elapsed <= 1) {
               updateLaunch();
               if (elapsed == 1) {
                  if ((ballReach & 4) != 0) {
                     RaceCourse.kick(this, true);
                     lastTouchTick = GameCanvas.paintCount;
                  }
                  launched = true;
               }
            }
            break;
         }
         case 16: {
            if (elapsed <= 3) {
               updateLaunch();
               ballReach |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ >= 428 && RaceCourse.posZ <= 481 && ballDistance <= 240) {
                     RaceCourse.kick(this, true);
                     lastTouchTick = GameCanvas.paintCount;
                  }
                  launched = true;
               }
            }
            break;
         }
         case 17: {
            if (elapsed <= 3) {
               updateLaunch();
               ballReach |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ > 428 && RaceCourse.posZ <= 552 && ballDistance <= 240) {
                     RaceCourse.kick(this, true);
                     lastTouchTick = GameCanvas.paintCount;
                  }
                  launched = true;
               }
            }
            break;
         }
         case 18: {
            if (elapsed <= 3) {
               ballReach |= 8;
               if (elapsed == 3) {
                  if (RaceCourse.posZ > 0 && RaceCourse.posZ <= 428 && ballDistance <= 240) {
                     RaceCourse.kick(this, true);
                     lastTouchTick = GameCanvas.paintCount;
                  }
                  launched = true;
               }
            }
            break;
         }
         case 19: {
            ballReach |= 8;

            if (isFinished) {
               startMove(38, 29, resumeAction);
               return;
            } else if (elapsed == 6) {
               if (RaceCourse.posZ > 428 && RaceCourse.posZ < 481 && ballDistance <= 240 && FixedMath.random(4) != 0) {
                  RaceCourse.kick(this, true);
                  lastTouchTick = GameCanvas.paintCount;
               }
               launched = true;
            }
            break;
         }
         case 20: {
            if (elapsed == 4) {
               if ((sprite.sequenceIndex >> 1 == 36) ^ (FixedMath.cos(heading) < 0)) {
                  velX = (((FixedMath.cos(heading) - FixedMath.sin(heading)) >> 1) * 181) >> 8;
                  velY = (((FixedMath.sin(heading) + FixedMath.cos(heading)) >> 1) * 181) >> 8;
               } else {
                  velX = (((FixedMath.cos(heading) + FixedMath.sin(heading)) >> 1) * 181) >> 8;
                  velY = (((FixedMath.sin(heading) - FixedMath.cos(heading)) >> 1) * 181) >> 8;
               }
               lastTouchTick = GameCanvas.paintCount;
               if ((ballReach & 4) != 0) {
                  markThreatenedEnemies(17);
                  RaceCourse.holder = this;
                  RaceCourse.posZ = 36;
               }
               launched = true;
            }
            if (elapsed < 2 || elapsed >= 6) {
               posX += velX;
               posY += velY;
            }
            if (elapsed > 4)
               updateControlState(-1);
            if (isFinished && RaceCourse.holder == this) {
               // skills[1] is signed, so small or negative values clamp to shift 0. For
               // example, 12 gives shift 2, so the handed-over velocity is 1.25 times velX. Values
               // below 8 double it.
               state = (skills[1] >> 2) - 1;
               if (state < 0)
                  state = 0;
               pendingVx = velX + (velX >> state);
               pendingVy = velY + (velY >> state);
               pendingVz = 0;
               RaceCourse.kick(this, true);
            }
            break;
         }
         case 22: {
            if (elapsed >= 1 && ballDistance <= 276 && RaceCourse.posZ <= 72 && rollSkill(2)) {
               if (GameState.lastToucher != null && GameState.lastToucher != this) {
                  state = FixedMath.distance(posX - GameState.lastToucher.posX, posY - GameState.lastToucher.posY);
                  if (state <= 640) {
                     if (FixedMath.cos(heading) * FixedMath.cos(GameState.lastToucher.heading) + FixedMath.sin(heading) * FixedMath.sin(GameState.lastToucher.heading) > 0 && GameState.difficultyParams[GameState.difficultyRow][12] > 0 && FixedMath.random(GameState.difficultyParams[GameState.difficultyRow][12]) == 0)
                        GameState.callFoul(this, posX, posY, 0);
                     GameState.lastToucher.startMove(38, 10, 18);
                  }
               }
               pendingVx = (FixedMath.cos(heading) * 186) >> 8;
               pendingVy = (FixedMath.sin(heading) * 186) >> 8;
               // After this flip pendingVx is never negative for side 0 and never positive for side
               // 1, whichever way the car faces.
               if ((side == 0 && FixedMath.cos(heading) < 0) || (side == 1 && FixedMath.cos(heading) > 0)) {
                  pendingVx = -pendingVx;
                  pendingVy = -pendingVy;
               }
               pendingVz = 0;
               RaceCourse.kick(this, true);

               lastTouchTick = GameCanvas.paintCount;
            }
            break;
         }
         case 23: {
            posX += velX;
            posY += velY;
            int dashX = posX + ((FixedMath.cos(heading) * 160) >> 8);
            int dashY = posY + ((FixedMath.sin(heading) * 160) >> 8);

            if (elapsed >= 1 && elapsed <= 6) {
               state = FixedMath.distance(dashX - RaceCourse.posX, dashY - RaceCourse.posY);
               if (RaceCourse.holder == null && state <= 196 && RaceCourse.posZ <= 72) {
                  pendingVx = 0;
                  pendingVy = 0;
                  if (currentSpeed > 0) {
                     // The speed target grows with currentSpeed. For example, currentSpeed = 256 gives 46 +
                     // 353 = 399. Dividing by currentSpeed keeps the direction of (velX, velY), and the
                     // currentSpeed > 0 test guards the division.
                     state = 46 + ((currentSpeed * 353) >> 8);
                     pendingVx = ((velX * state) / currentSpeed);
                     pendingVy = ((velY * state) / currentSpeed);
                  }
                  pendingVz = 0;
                  RaceCourse.kick(this, true);
               }
            }
            if (elapsed <= 6)
               tryEngageNearby(dashX, dashY);

            if (currentSpeed > 0){
               state = currentSpeed;
               currentSpeed -= decayRate / 6;
               if ( currentSpeed < 0) {
                  currentSpeed = 0;
                  velX = 0;
                  velY = 0;
               } else {
                  state = (currentSpeed << 8) / state;

                  velX = (velX * state) >> 8;
                  velY = (velY * state) >> 8;
               }
            }
            break;
         }
         case 24:
         case 25: {
            posX += velX;
            posY += velY;
            state = (elapsed < 5) ? elapsed * 12 : 60;
            if (actionSubtype == 24)
               state += heading;
            else
               state = heading - state;
            int dashX = posX + ((FixedMath.cos(state) * 160) >> 8);
            int dashY = posY + ((FixedMath.sin(state) * 160) >> 8);
            state = FixedMath.distance(dashX - RaceCourse.posX, dashY - RaceCourse.posY);
            if (elapsed >= 2 && elapsed <= 5)
            {
               if (RaceCourse.holder == null && state <= 196 && RaceCourse.posZ <= 72) {
                  RaceCourse.setPosition(dashX, dashY, 36, false);
                  pendingVx = 0;
                  pendingVy = 0;
                  pendingVz = 0;
                  RaceCourse.kick(this, true);
               }
               tryEngageNearby(dashX, dashY);
            }
            if (elapsed <= 5){
               state = currentSpeed;
               currentSpeed -= decayRate / 5;
               if (currentSpeed <= 0){
                  currentSpeed = 0;
                  velX = 0;
                  velY = 0;
               } else {
                  // This is reached only while currentSpeed stays positive after the decay. Zero or
                  // below takes the branch above and skips the division.
                  state = (currentSpeed << 8) / state;

                  velX = (velX * state) >> 8;
                  velY = (velY * state) >> 8;
               }
            }
            break;
         }
         case 26: {
            if (elapsed == 3) {
               ballReach |= 8;
               RaceCourse.kick(this, false);
            }
            break;
         }
         case 32:
         case 33:
         case 34:
         case 35: {
            ballReach |= 8;
            int cx = FixedMath.cos(diveAngle);
            int cy = FixedMath.sin(diveAngle);
            int absCx = cx < 0 ? -cx : cx;
            int dirRow;
            if (cy >= 0) {
               dirRow = cy < (absCx >> 1) ? 2 : 3;
            } else {
               dirRow = cy > -(absCx >> 1) ? 2 : 1;
            }
            dirRow--;
            if (actionSubtype == 33 ||
                actionSubtype == 32) {
               state = elapsed + dirRow * 20;
            } else {
               state = elapsed + 60 + (dirRow << 4);
            }
            // This is two successive scalings by a factor over 256. For example, a byte of 128
            // with diveScale 256 and a group factor of 128 gives 64.
            state = ((((GameState.boardBytes[state] * diveScale) >> 8) * GameState.sideParams[side][17]) >> 8);
            posX += (state * cx) >> 8;
            posY += (state * cy) >> 8;
            // Catching or deflecting is tried only while the course object moves against this
            // car's heading (negative dot product), and never for GameState.lastKicker.
            if (FixedMath.cos(heading) * RaceCourse.velX + FixedMath.sin(heading) * RaceCourse.velY < 0 && GameState.lastKicker != this) {
               int swingFrame = elapsed;
               state = this.sprite.frame;
               // This maps facing to a row: 0 and 1 give 0, 2 gives 1, and 3 and 4 both give 2.
               // Values from 4 up subtract 2.
               int row    = this.facing == 0 ? this.facing :
                              this.facing < 4 ? this.facing - 1 : this.facing - 2;
               int faceVert = 0;
               if (this.sprite.sequenceIndex >> 1 == 58) {
                  faceVert = 288 + (row * 60) + (state * 6);
               } else if (this.sprite.sequenceIndex >> 1 == 57) {
                  faceVert = 108 + (row * 60) + (state * 6);
               } else if (this.sprite.sequenceIndex >> 1 == 59) {
                  faceVert = 612 + (row * 48) + (state * 6);
               } else if (this.sprite.sequenceIndex >> 1 == 56) {
                  faceVert = 468 + (row * 48) + (state * 6);
               }

               int topLeftOff = faceVert + 3;
               int tlRightX = GameState.boardBytes[topLeftOff];
               int tlRightY = GameState.boardBytes[topLeftOff + 1];
               int tlRightZ = GameState.boardBytes[topLeftOff + 2];
               int botLeftOff = faceVert + 0;
               int blRightX = GameState.boardBytes[botLeftOff];
               int blRightY = GameState.boardBytes[botLeftOff + 1];
               int blRightZ = GameState.boardBytes[botLeftOff + 2];
               if (this.side == 1) {
                  tlRightX = -tlRightX;
                  blRightX = -blRightX;
               }
               tlRightZ = (tlRightZ << 16) / 3672;
               tlRightY = this.posY + (tlRightY * -38101 << 8) / (tlRightY * 209 + 62199664 >> 8);
               // This uses tlRightY after it has been converted on the line above, already
               // including this.posY, so Y must be converted before X.
               tlRightX = this.posX + (tlRightX * (tlRightY * 209 + 9753856) / 420268);
               blRightZ = (blRightZ << 16) / 3672;
               blRightY = this.posY + (blRightY * -38101 << 8) / (blRightY * 209 + 62199664 >> 8);
               blRightX = this.posX + (blRightX * (blRightY * 209 + 9753856) / 420268);

               RaceCourse.predictedX = blRightX + tlRightX >> 1;
               RaceCourse.predictedY = blRightY + tlRightY >> 1;
               RaceCourse.predictedZ = blRightZ + tlRightZ >> 1;
               // The point must project between both ends of the segment and lie close to it.
               if ((RaceCourse.posX - blRightX) * (tlRightX - blRightX) +
                   (RaceCourse.posY - blRightY) * (tlRightY - blRightY) +
                   (RaceCourse.posZ - blRightZ) * (tlRightZ - blRightZ) > 0 &&
                   (RaceCourse.posX - tlRightX) * (blRightX - tlRightX) +
                   (RaceCourse.posY - tlRightY) * (blRightY - tlRightY) +
                   (RaceCourse.posZ - tlRightZ) * (blRightZ - tlRightZ) > 0 &&
                   FixedMath.isNearSegment(blRightX, blRightY, blRightZ, tlRightX, tlRightY, tlRightZ, RaceCourse.posX, RaceCourse.posY, RaceCourse.posZ, GameState.sideParams[this.side][16])) {
                  if ((this.actionSubtype != 33 && this.actionSubtype != 32 || swingFrame >= 11) && FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ) <= 418) {
                     RaceCourse.holder = this;
                     RaceCourse.velX = 0;
                     RaceCourse.velY = 0;
                     RaceCourse.velZ = 0;
                     RaceCourse.posX = RaceCourse.predictedX;
                     RaceCourse.posY = RaceCourse.predictedY;
                     RaceCourse.posZ = RaceCourse.predictedZ;
                  } else {
                     int edgeX = tlRightX - blRightX;
                     int edgeY = tlRightY - blRightY;

                     state = FixedMath.distance(RaceCourse.velX, RaceCourse.velY);
                     int edgeAngle = FixedMath.atan2(edgeX, edgeY);
                     if ((this.sprite.sequenceIndex >> 1 == 58 || this.sprite.sequenceIndex >> 1 == 59) ^ (this.side == 1)) {
                        edgeAngle -= 32;
                     } else {
                        edgeAngle += 32;
                     }
                     RaceCourse.velX = (FixedMath.cos(edgeAngle) * (state >> 1)) >> 8;
                     RaceCourse.velY = (FixedMath.sin(edgeAngle) * (state >> 1)) >> 8;

                     GameState.onBallTouch(this);
                     GameState.autoFocus = false;
                  }
               }
            }
            if (isFinished) {
               if (RaceCourse.holder == this && GameState.inputFlags == 0) {
                  startMove(38, 29, 35);
                  return;
               } else {
                  startMove(38, 29, 33);
                  return;
               }
            }
            break;
         }
            
         case 30: {
            if (elapsed == 2) {
               // Contact is tested on one frame only, and only within that height window and with
               // ballDistance under 240.
               if (RaceCourse.posZ > 300 && RaceCourse.posZ < 699 && ballDistance < 240) {
                  RaceCourse.handleCarContact(this);
               }
            } else if (isFinished) {
               if (RaceCourse.holder != this) {
                  resumeAction = 32;
               } else {
                  resumeAction = 35;
               }
            }
            break;
         }
         case 31: {
            if (elapsed == 6) {
               if (RaceCourse.posZ > 443 && RaceCourse.posZ < 713 && ballDistance < 240) {
                  RaceCourse.handleCarContact(this);
               }
            } else if (isFinished) {
               if (RaceCourse.holder != this) {
                  resumeAction = 32;
               } else {
                  resumeAction = 35;
               }
            }
            break;
         }
         case 27: {
            if (RaceCourse.posZ < 270 && ballDistance < 240) {
               RaceCourse.holder = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;
            }

            if (isFinished) {
               if (RaceCourse.holder != this) {
                  resumeAction = 32;
               } else {
                  resumeAction = 35;
               }
            }
            break;
         }
         case 28: {
            if (RaceCourse.holder != this && elapsed >= 2 && RaceCourse.posZ > 14 && RaceCourse.posZ < 556 && ballDistance < 240) {
               RaceCourse.holder = this;
               RaceCourse.velX = 0;
               RaceCourse.velY = 0;
               RaceCourse.velZ = 0;

            }
            if (isFinished) {
               if (RaceCourse.holder != this) {
                  resumeAction = 32;
               } else {
                  resumeAction = 35;
               }
            }
            break;
         }
      }
      // Subtypes up to 13 add a per-frame offset from moveOffsets, rotated from the car's frame by
      // the heading. actionSubtype must be 0 or more and elapsed must index a row that exists.
      if (actionSubtype <= 13) {
         int x, y;
         x = moveOffsets[actionSubtype][elapsed][0];
         y = moveOffsets[actionSubtype][elapsed][1];
         state = FixedMath.cos(heading);
         int sin = FixedMath.sin(heading);
         posX += (state * x - sin * y) >> 8;
         posY += (sin * x + state * y) >> 8;
         isFinished = elapsed == moveOffsets[actionSubtype].length - 1;
      }
      // launched is set on the launch frame. The reset runs only when this car is GameState.activeUnit.
      if (launched && GameState.activeUnit == this) {
         resetControlState();
      }
      if (isFinished) {
         // resumeAction starts at -1. Subtypes 27, 28, 30 and 31 set it to 32 or 35 when they
         // finish.
         setState(resumeAction, true);
         return;
      }
   }

   //======================================================================================
   // Applies the end state of the current action and clears it.
   //======================================================================================
   private final void finishMode() {
      switch (actionSubtype) {
         case 6:
         case 8:
            heading = FixedMath.atan2(pendingVx, pendingVy);
            velX = 0;
            velY = 0;
            currentSpeed = 0;
            break;
         case 1:
            heading = FixedMath.atan2(velX, velY);
            break;
         // Snaps the heading to one of two fixed angles by the sign of its cosine.
         case 19:
            if (FixedMath.cos(heading) >= 0) {
               heading = 0x80;
            } else {
               heading = 0x00;
            }
            velX = 0;
            velY = 0;
            currentSpeed = 0;
            break;
         case 24:
            heading = FixedMath.atan2(-FixedMath.sin(heading), FixedMath.cos(heading));
            break;
         case 25:
            heading = FixedMath.atan2(FixedMath.sin(heading), -FixedMath.cos(heading));
            break;
         case 14:
         case 22:
         case 27:
         case 28:
         case 29:
            velX = 0;
            velY = 0;
            currentSpeed = 0;
            break;
         case 10:
            velX = 0;
            velY = 0;
            currentSpeed = 0;
            break;
         case 20:
            heading = FixedMath.atan2(velX, velY);
            if (GameState.lastToucher == this) {
               if (GameState.activeUnit == this) {
                  setState(2, true);
               } else {
                  setState(15, true);
               }
            }
            break;
      }
      actionSubtype = -1;
   }

	/**
	 * Starts the scripted mode (action 38) with the given sub mode and its
	 * animation. The action to return to afterwards is taken from the last
	 * argument, or from the current action if that is not already 38.
	 */
	public final void startMove(int source, int subAction, int returnAction) {
		if (action == 38 && subAction == actionSubtype)
			return;
		switch (subAction) {
		case 1:
			if (!sprite.startSequence(8, 0)) {
				heading = FixedMath.atan2(velX, velY);
				return;
			}
			sprite.setFrameDelay(1, true);
			if ((ballReach & 4) != 0) {
				RaceCourse.holder = this;
				RaceCourse.posZ = 36;
				lastTouchTick = GameCanvas.paintCount;
			}
			break;
		case 4:
		case 5:
			sprite.startSequence(11, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 6:
			// The cross product sign tells which side of the heading the point (kickVx, kickVy) lies
			// on. XOR with a negative cosine swaps the choice when the car faces negative x.
			if ((FixedMath.cos(heading) * kickVy > FixedMath.sin(heading) * kickVx) ^ (FixedMath.cos(heading) < 0))
				sprite.startSequence(17, 0);
			else
				sprite.startSequence(18, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 7:
			sprite.startSequence(19, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 8:
			if ((FixedMath.cos(heading) * kickVy > FixedMath.sin(heading) * kickVx) ^ (FixedMath.cos(heading) < 0))
				sprite.startSequence(20, 0);
			else
				sprite.startSequence(21, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 9:
			sprite.startSequence(10, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 10:
			if (!sprite.startSequence(13, 0))
				return;
			sprite.setFrameDelay(2, true);
			break;
		case 11:
			sprite.startSequence(49, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 12:
			sprite.startSequence(50, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 13:
			sprite.startSequence(60, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 14:
			if (!sprite.startSequence(14, 0))
				return;
			sprite.setFrameDelay(2, true);
			if (currentSpeed < 54)
				currentSpeed = 54;
			else if (currentSpeed > 136)
				currentSpeed = 136;
			// currentSpeed is clamped to 54..136 and then scaled by 11/18 with truncation, so 54 gives
			// 33 and 136 gives 83.
			currentSpeed = currentSpeed * 11 / 18;
			velX = (FixedMath.cos(heading) * currentSpeed) >> 8;
			velY = (FixedMath.sin(heading) * currentSpeed) >> 8;
			break;
		case 15:
			sprite.startSequence(9, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 16:
			if ((FixedMath.cos(heading) >= 0) ^ (pendingVx < 0))
				sprite.startSequence(25, 0);
			else
				sprite.startSequence(26, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 17:
			if ((FixedMath.cos(heading) >= 0) ^ (pendingVx < 0))
				sprite.startSequence(24, 0);
			else
				sprite.startSequence(27, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 18:
			sprite.startSequence(34, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 19:
			sprite.startSequence(35, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 20: {
			sprite.startSequence(36, 0);
			int dirX = FixedMath.cos(heading);
			int dirY = FixedMath.sin(heading);
			Car closestToMe = null;
			int smallestDistance = 8388607;
			// Find the closest car of the other side that lies ahead.
			for (int c = 11 - slot, endCount = c + 11; c != endCount; c++) {
				Car other = GameState.allUnits[c];
				final int relDirX = other.posX - posX, relDirY = other.posY - posY;
				if (dirX * relDirX + dirY * relDirY > 0) {
					final int newDist = FixedMath.distance(relDirX, relDirY);
					if (closestToMe == null || newDist < smallestDistance) {
						closestToMe = other;
						smallestDistance = newDist;
					}
				}
			}
			boolean onRight;
			if (closestToMe == null) {
				onRight = posY < 0;
			} else {
				onRight = (closestToMe.posX - posX) * -dirY + (closestToMe.posY - posY) * dirX < 0;
			}
			if (onRight ^ (FixedMath.cos(heading) < 0))
				sprite.startSequence(36, 0);
			else
				sprite.startSequence(37, 0);
			sprite.setFrameDelay(1, true);
			break;
		}
		case 21:
			if (!sprite.startSequence(33, 0))
				return;
			sprite.setFrameDelay(0, true);
			break;
		case 22:
			sprite.startSequence(32, 0);
			sprite.setFrameDelay(1, true);
			if (currentSpeed != 0 && ballDistance >= 240) {
				// At currentSpeed 180, step is 256 and the car moves exactly one velocity. Slower cars
				// move further, so the jump is scaled to the speed.
				int step = 46080 / currentSpeed;
				posX += (velX * step) >> 8;
				posY += (velY * step) >> 8;
				updateBallInfo();
			}
			break;
		case 23:
			sprite.startSequence(12, 0);
			sprite.setFrameDelay(1, true);
			if (currentSpeed > 136)
				currentSpeed = 136;
			// With currentSpeed capped at 136, decayRate ranges from 111 (speed 0) to 235 (136 * 235 >>
			// 8 = 124, plus 111).
			decayRate = 111 + ((currentSpeed * 235) >> 8);
			currentSpeed = decayRate;
			velX = (FixedMath.cos(heading) * currentSpeed) >> 8;
			velY = (FixedMath.sin(heading) * currentSpeed) >> 8;
			lastTouchTick = GameCanvas.paintCount;
			break;
		case 24:
		case 25:
			if (currentSpeed > 136)
				currentSpeed = 136;
			decayRate = 111 + ((currentSpeed * 235) >> 8);
			currentSpeed = decayRate;
			velX = (FixedMath.cos(heading) * currentSpeed) >> 8;
			velY = (FixedMath.sin(heading) * currentSpeed) >> 8;
			if ((subAction == 24) ^ (FixedMath.cos(heading) < 0))
				sprite.startSequence(15, 0);
			else
				sprite.startSequence(16, 0);
			sprite.setFrameDelay(1, true);
			lastTouchTick = GameCanvas.paintCount;
			break;
		case 26:
			sprite.startSequence(23, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 27:
			sprite.startSequence(47, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 28:
			sprite.startSequence(48, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 29:
			if ((flags & 1) == 0) {
				sprite.startSequence(31, 0);
				sprite.setFrameDelay(2, true);
				break;
			}
			sprite.startSequence(55, 0);
			sprite.setFrameDelay(1, true);
			if (RaceCourse.holder == this)
				RaceCourse.posZ = 249;
			break;
		case 30:
			sprite.startSequence(53, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 31:
			sprite.startSequence(54, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 32:
			sprite.startSequence(57, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 33:
			sprite.startSequence(58, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 34:
			sprite.startSequence(59, 0);
			sprite.setFrameDelay(1, true);
			break;
		case 35:
			sprite.startSequence(56, 0);
			sprite.setFrameDelay(1, true);
			break;
		default:
			return;
		}

		// The old scripted sub mode is closed before the new one is recorded. Re-entering 38 with
		// returnAction 38 keeps the earlier return action in resumeAction.
		if (action == 38)
			finishMode();
		pendingAction = 38;
		actionSubtype = subAction;
		if (returnAction != 38)
			resumeAction = returnAction;
		else if (action != 38)
			resumeAction = action;
		updateMode();
	}

	private final void setForceFlags(int forceFlags) {
		this.forceFlags = forceFlags;
	}

	public final void setBlockedForces(int blockedForces) {
		this.blockedForces = blockedForces;
	}

	public static final void setSideForces(int mask, int player) {
		sideForces[player] = mask;
	}

	public final void resetSteerMode() {
		steerMode = 2;
	}

	private final void setChaseTarget(Car target) {
		if (target != null && target != this) {
			this.target = target;
			steerMode = 1;
		}
	}

	private final void setWaypoint(int x, int y) {
		waypointX = x;
		waypointY = y;
		steerMode = 4;
	}

	// Turns the heading one step towards the given direction if that brings it closer.
	private final void turnToward(int dx, int dy) {
		int cross = FixedMath.cos(heading) * dy - FixedMath.sin(heading) * dx;
		int newHeading = heading;
		if (cross > 0)
			newHeading += 16;
		else
			newHeading -= 16;
		int newCross = FixedMath.cos(newHeading) * dy - FixedMath.sin(newHeading) * dx;
		if ((cross > 0 && ((newCross > 0) || (-newCross < cross))) || (cross <= 0 && ((newCross < 0) || (newCross < -cross)))) {
			// it's closer
			heading = newHeading;
		}
	}

	private final void steerTowardTarget() {
		if (steerMode == 1) {
			turnToward(target.posX - posX, target.posY - posY);
			return;
		}
		if (steerMode == 4) {
			turnToward(waypointX - posX, waypointY - posY);
			return;
		}
		// When steerMode is neither 1 nor 4, the fields ballDx and ballDy are used, not a target point.
		turnToward(ballDx, ballDy);
	}

	private final void setRunSpeed(int runSpeed) {
		this.runSpeed = runSpeed;
	}

	public static final void setSpeedCap(int cap) {
		speedCap = cap;
	}

	private final void setGoal(int x, int y, boolean absolute, boolean arrive) {
		this.targetX = x;
		this.targetY = y;
		this.absoluteGoal = absolute;
		this.arriving = arrive;
		targetDist = 8388607;
	}

	private final void setGoalToCell(int cell, boolean useCellY) {
		GameState.setCellCenter(cell);
		targetX = GameState.cellCenterX;
		if (useCellY)
			targetY = GameState.cellCenterY;
		else
			targetY = homeY;
		absoluteGoal = true;
		arriving = true;
		targetDist = 8388607;
	}

	/**
	 * Computes the push and avoidance forces between all pairs of cars that are
	 * close to each other.
	 */
	public static final void separatePlayers() {
		for (int numUnits = 22; numUnits-- > 0;) {
			Car unit = GameState.allUnits[numUnits];
			unit.pushX = 0;
			unit.pushY = 0;
			unit.avoidX = 0;
			unit.avoidY = 0;
			if (unit.cooldown < 0) {
				unit.cooldown = 0;
			} else if (unit.cooldown > 0) {
				unit.cooldown--;
			} else {
				unit.cooldown = 2;
			}
		}
		final boolean anySideAvoids = ((sideForces[0] | sideForces[1]) & 4) != 0;
		for (int i = 22; i-- > 1;) {
			Car unit = GameState.allUnits[i];
			if (unit.finished)
				continue;
			final boolean aggressor = unit.action == 0 || unit.action == 13;
			for (int j = 0; j < i; j++) {
				Car other = GameState.allUnits[j];
				if (other.finished || (unit.cooldown > 0 && other.cooldown > 0))
					continue;
				final int offX = other.posX - unit.posX, offY = other.posY - unit.posY;
				final int dist = FixedMath.distance(offX, offY);
				if (dist == 0)
					continue;
				if (dist <= 1600) {
					unit.cooldown = -1;
					other.cooldown = -1;
					if (dist <= 400) {
						int mag = 23168 / dist;
						int dx = (offX * mag) >> 8, dy = (offY * mag) >> 8;
						unit.pushX -= dx;
						unit.pushY -= dy;
						other.pushX += dx;
						other.pushY += dy;
					}
				}
				if (unit.side != other.side) {
					if (anySideAvoids || ((unit.forceFlags | other.forceFlags) & 4) != 0) {
						int mag;
						if (dist <= 1024) {
							mag = 34816 / dist;
						} else {
							mag = 139264 / ((dist * dist) >> 8);
						}
						if (mag != 0) {
							int dx = (offX * mag) >> 8, dy = (offY * mag) >> 8;
							unit.avoidX -= dx;
							unit.avoidY -= dy;
							other.avoidX += dx;
							other.avoidY += dy;
							unit.cooldown = -1;
							other.cooldown = -1;
						}
					}
				} else if (dist <= 2048 && ((unit.flags | other.flags) & 1) == 0) {
					final boolean otherAggressor = other.action == 0 || other.action == 13;
					if (aggressor != otherAggressor) {
						int mag = 46336 / dist;
						int dx = (offX * mag) >> 8, dy = (offY * mag) >> 8;
						if (aggressor) {
							other.pushX += dx;
							other.pushY += dy;
						} else {
							unit.pushX -= dx;
							unit.pushY -= dy;
						}
						unit.cooldown = -1;
						other.cooldown = -1;
					}
				}
			}
		}
	}

	/**
	 * Loads the formation of the given side into formationBytes and stores
	 * its bounds.
	 */
	public static final void loadFormation(int side) {
		int first;
		if (side == 0) {
			first = 0;
			GameState.allUnits[0].homeX = -12032;
		} else {
			first = 11;
			GameState.allUnits[11].homeX = 12032;
		}
		GameState.allUnits[first].homeY = 0;
		GameState.allUnits[first].flags = 1;
		// formationBytes holds one (x, y) byte pair per unit index. The first car of each side gets
		// the fixed pair (-47, 0).
		int ix = first << 1;
		formationBytes[ix++] = -47;
		formationBytes[ix++] = 0;

		int formation = GameCanvas.teamData[side][2];
		int packedOffset = GameCanvas.formationIndex(formation) << 5;
		int txWidth = GameCanvas.formationPositions[packedOffset + 27] - GameCanvas.formationPositions[packedOffset];
		int minX = 8388607, maxX = -8388607, minY = 8388607, maxY = -8388607;
		for (int n = 1; n < 11; n++) {
			int x = GameCanvas.formationPositions[packedOffset++] * 40 / txWidth;
			int y = GameCanvas.formationPositions[packedOffset++] * 68 / 254;
			GameState.allUnits[n + first].flags = 1 << GameCanvas.formationPositions[packedOffset++];
			if (side == 1 ^ GameState.mirrored)
				y = -y;
			if (maxX < x)
				maxX = x;
			if (minX > x)
				minX = x;
			if (maxY < y)
				maxY = y;
			if (minY > y)
				minY = y;
			formationBytes[ix++] = (byte) x;
			formationBytes[ix++] = (byte) y;
		}
		formationBounds[side][0] = maxX - minX;
		formationBounds[side][1] = minX;
		formationBounds[side][2] = maxY - minY;
		formationBounds[side][3] = minY;
		formationIds[side] = formation;
	}

	public static final void mirrorFormation() {
		// i steps over every y byte while numUnits walks the units. Only cars with flag bit 1 have
		// homeY negated.
		for (int i = 1, numUnits = GameState.allUnits.length; numUnits-- > 0; i += 2) {
			formationBytes[i] = (byte) (-formationBytes[i]);
			Car unit = GameState.allUnits[numUnits];
			if ((unit.flags & 1) != 0)
				unit.homeY = -unit.homeY;
		}
		formationBounds[0][3] = -(formationBounds[0][2] + formationBounds[0][3]);
		formationBounds[1][3] = -(formationBounds[1][2] + formationBounds[1][3]);
	}

	public static final void placeFormation(int side, int startX, int endX, int startY, int endY) {
		int[] track = formationBounds[side];
		int xScale;
		int xOffset;
		if (side == 0) {
			xScale = (endX - startX) / track[0];
			xOffset = startX - xScale * track[1];
		} else {
			xScale = (startX - endX) / track[0];
			xOffset = endX - xScale * track[1];
		}
		int yScale = (endY - startY) / track[2];
		int yOffset = startY - yScale * track[3];
		int first;
		if (side == 0)
			first = 0;
		else
			first = 11;
		for (int count = first + 11; count-- > first;) {
			Car unit = GameState.allUnits[count];
			if ((unit.flags & 1) == 0) {
				// A car's lineupIndex picks its formation entry inside its side's range. Only cars
				// without flag bit 1 are placed.
				int ix = (first + unit.lineupIndex) << 1;
				unit.homeX = xOffset + formationBytes[ix] * xScale;
				unit.homeY = yOffset + formationBytes[ix + 1] * yScale;
			}
		}
	}

	public static final void resetPositions() {
		for (int numUnits = GameState.allUnits.length; numUnits-- > 0;) {
			Car unit = GameState.allUnits[numUnits];
			if (!unit.finished) {
				unit.posX = unit.homeX;
				unit.posY = unit.homeY;
				unit.posX += FixedMath.random(128) - 64;
				unit.posY += FixedMath.random(128) - 64;
				unit.velX = 0;
				unit.velY = 0;
				unit.heading = FixedMath.atan2(RaceCourse.posX - unit.posX, RaceCourse.posY - unit.posY);
			}
		}
	}

	/**
	 * Stores the start point and the direction, scaled to 256, of the segment
	 * for the given side and marks all eleven cars of that side.
	 */
	public static final void setSideLine(int x, int y, int dx, int dy, int signature) {
		if (signature == 0)
			beyondLineMask |= 0x7ff;
		else
			beyondLineMask |= 0x3ff800;
		sideLines[signature][0] = x;
		sideLines[signature][1] = y;
		dx -= x;
		dy -= y;
		int hyp = FixedMath.distance(dx, dy);
		sideLines[signature][2] = (dx << 8) / hyp;
		sideLines[signature][3] = (dy << 8) / hyp;
	}

	public static final void setKeepAway(int length, int signature) {
		if (signature == 0)
			tooCloseMask |= 0x7ff;
		else
			tooCloseMask |= 0x3ff800;
		keepAwayDistance[signature] = length;
	}

	/**
	 * Builds the velocity from the force bits in (forceFlags | sideForces[side]) & ~blockedForces,
	 * limits it, then picks the animation sequence and the steering from how the motion lines up
	 * with the heading.
	 */
	private final void updateMotion() {
		boolean coasting = (this.ballReach & 4) != 0;
		int oldVelX = this.velX;
		int oldVelY = this.velY;
		this.velX = 0;
		this.velY = 0;
		int forces;
		// bit 1: seek towards the target point
		if (((forces = (this.forceFlags | sideForces[this.side]) & ~this.blockedForces) & 1) != 0) {
			if (this.runSpeed != 0) {
				int dx;
				int dy;
				if (this.absoluteGoal) {
					dx = this.targetX - this.posX;
					dy = this.targetY - this.posY;
				} else {
					dx = this.targetX;
					dy = this.targetY;
				}

				this.targetDist = FixedMath.distance(dx, dy);
				int factor;
				if (!this.absoluteGoal) {
					if (this.targetDist != 0) {
						// The factor is 8.8 fixed point and scales (dx, dy) to length runSpeed.
						// For example, runSpeed 40 and distance 160 give factor 64, so dx 160
						// becomes 40.
						factor = (this.runSpeed << 8) / this.targetDist;
						this.velX += factor * dx >> 8;
						this.velY += factor * dy >> 8;
					}
				} else if (!this.arriving) {
					// When not arriving, no seek is added once the target is closer than one
					// runSpeed step.
					if (this.targetDist >= this.runSpeed) {
						factor = (this.runSpeed << 8) / this.targetDist;
						this.velX += factor * dx >> 8;
						this.velY += factor * dy >> 8;
					}
				} else if (this.targetDist >= 54) {
					int scaled;
					if ((scaled = this.targetDist * 76) > this.runSpeed * this.runSpeed) {
						factor = (this.runSpeed << 8) / this.targetDist;
					} else {
						factor = (FixedMath.sqrt(scaled) << 8) / this.targetDist;
					}

					this.velX += factor * dx >> 8;
					this.velY += factor * dy >> 8;
				}
			}
		}

		if ((forces & 2) != 0) {
			this.velX += this.pushX;
			this.velY += this.pushY;
		}

		if ((forces & 4) != 0) {
			this.velX += this.avoidX;
			this.velY += this.avoidY;
		}

		// bit 0x10: keep behind the side's line
		if ((forces & 16) != 0) {
			int relX = this.posX - sideLines[this.side][0];
			int relY = this.posY - sideLines[this.side][1];
			int depth;
			boolean beyond;
			if ((depth = relX * sideLines[this.side][3] - relY * sideLines[this.side][2]) > 0) {
				this.velX -= depth * sideLines[this.side][3] >> 8;
				this.velY += depth * sideLines[this.side][2] >> 8;
				beyond = depth > 209;
			} else {
				beyond = false;
			}

			if (beyond) {
				// Each car owns bit lineupIndex+slot in the shared static masks. Every path sets or
				// clears that bit, so no stale bit stays behind when a force is off.
				beyondLineMask |= 1 << this.lineupIndex + this.slot;
			} else {
				beyondLineMask &= ~(1 << this.lineupIndex + this.slot);
			}
		} else {
			beyondLineMask &= ~(1 << this.lineupIndex + this.slot);
		}

		// bit 0x20: keep the minimum distance
		if ((forces & 32) != 0) {
			boolean tooClose;
			// A zero ballDistance is excluded because it is the divisor below.
			if (this.ballDistance < keepAwayDistance[this.side] && this.ballDistance != 0) {
				int factor = (keepAwayDistance[this.side] - this.ballDistance << 8) / this.ballDistance;
				this.velX -= factor * this.ballDx >> 8;
				this.velY -= factor * this.ballDy >> 8;
				tooClose = this.ballDistance < keepAwayDistance[this.side] - 209;
			} else {
				tooClose = false;
			}

			if (tooClose) {
				tooCloseMask |= 1 << this.lineupIndex + this.slot;
			} else {
				tooCloseMask &= ~(1 << this.lineupIndex + this.slot);
			}
		} else {
			tooCloseMask &= ~(1 << this.lineupIndex + this.slot);
		}

		// bit 0x40: stay inside the field bounds
		if ((forces & 64) != 0) {
			boolean outside = false;
			if (this.posX < -13440) {
				this.velX = FixedMath.max(-13440 - this.posX, this.velX);
				outside = this.posX < -13649;
			} else if (this.posX > 13440) {
				this.velX = FixedMath.min(13440 - this.posX, this.velX);
				outside = this.posX > 13649;
			}

			if (this.posY < -8704) {
				this.velY = FixedMath.max(-8704 - this.posY, this.velY);
				outside |= this.posY < -8913;
			} else if (this.posY > 8704) {
				this.velY = FixedMath.min(8704 - this.posY, this.velY);
				outside |= this.posY > 8913;
			}

			if (outside) {
				boundsMask |= 1 << this.lineupIndex + this.slot;
			} else {
				boundsMask &= ~(1 << this.lineupIndex + this.slot);
			}
		} else {
			boundsMask &= ~(1 << this.lineupIndex + this.slot);
		}

		if (!coasting) {
			// limit the change of velocity per step
			int deltaX = this.velX - oldVelX;
			int deltaY = this.velY - oldVelY;
			int delta;
			if ((delta = FixedMath.distance(deltaX, deltaY)) > 38) {
				int cut = (delta - 38 << 8) / delta;
				this.velX -= deltaX * cut >> 8;
				this.velY -= deltaY * cut >> 8;
			}
		} else {
			this.velX -= this.velX >> 2;
			this.velY -= this.velY >> 2;
		}

		this.currentSpeed = FixedMath.distance(this.velX, this.velY);
		if (this.currentSpeed != 0) {
			int limit;
			// The limit is min(currentSpeed, 227 * (49 + skills[4]) >> 6, speedCap), then scaled by
			// (768 + stamina >> 8) / 1024. With skills[4] = 0 and stamina 0, the cap is 173 and
			// newSpeed is three quarters of it. The ratio rescales the vector to newSpeed.
			if ((limit = 227 * (48 + (1 + this.skills[4])) >> 6) > this.currentSpeed) {
				limit = this.currentSpeed;
			}

			if (limit > speedCap) {
				limit = speedCap;
			}

			int newSpeed;
			int ratio = ((newSpeed = limit * (768 + (this.stamina >> 8)) >> 10) << 8) / this.currentSpeed;
			this.velX = this.velX * ratio >> 8;
			this.velY = this.velY * ratio >> 8;
			this.currentSpeed = newSpeed;
		}

		if (this.currentSpeed > 136) {
			this.changeStamina(-20);
		} else if (this.currentSpeed < 54) {
			this.changeStamina(4);
		}

		if (this.currentSpeed == 0) {
			if (this.action == 5 || this.action == 25) {
				this.sprite.startSequence(22, 0);
				this.sprite.setFrameDelay(0, true);
			} else if (this.action != 35 && this.action != 10) {
				if (this.action == 37) {
					boolean ownTurn;
					if (GameState.actionState == 16) {
						ownTurn = this.side == (GameState.matchFlags & 3);
					} else if (GameState.mode == 4 || GameState.mode == 5) {
						ownTurn = this.side == GameState.side && (GameState.inputFlags & 12) != 0;
					} else {
						ownTurn = (this.side == 0) ^ (GameState.inputFlags & 4) != 0;
					}

					boolean started;
					if (ownTurn) {
						if (this.sprite.sequenceIndex >> 1 == 39) {
							return;
						}

						if (this.sprite.sequenceIndex >> 1 == 38) {
							started = true;
						} else {
							started = this.sprite.startSequence(38, 0);
							this.sprite.setFrameDelay(1, true);
						}
					} else {
						if (this.sprite.sequenceIndex >> 1 == 44
								|| this.sprite.sequenceIndex >> 1 == 45) {
							started = true;
						} else {
							if (GameState.actionState == 16 && FixedMath.random(2) == 0) {
								started = this.sprite.startSequence(45, 0);
							} else {
								started = this.sprite.startSequence(44, 0);
							}

							this.sprite.setFrameDelay(1, true);
						}
					}

					if (!started) {
						this.sprite.startSequence(0, 0);
					}
				} else if (!coasting || FixedMath.distance(RaceCourse.velX, RaceCourse.velY) >= 46
						|| !this.sprite.startSequence(30, 1)) {
					if (this.ballDistance < 2560) {
						this.sprite.startSequence(1, 1);
						this.sprite.setFrameDelay(0, false);
					} else {
						this.sprite.startSequence(0, 1);
						this.sprite.setFrameDelay(0, false);
					}
				} else {
					this.sprite.setFrameDelay(0, false);
					RaceCourse.holder = this;
					RaceCourse.velX = 0;
					RaceCourse.velY = 0;
					RaceCourse.velZ = 0;
					RaceCourse.posZ = 36;
				}
			} else {
				this.sprite.startSequence(46, 0);
				this.sprite.setFrameDelay(0, true);
			}

			this.steerTowardTarget();
		} else {
			// compare the movement direction with the heading
			int dot = FixedMath.cos(this.heading) * this.velX + FixedMath.sin(this.heading) * this.velY;
			int threshold = frontCosine * this.currentSpeed;
			int delay;
			int sequence;
			int startMode;
			if (dot >= threshold) {
				if ((this.flags & 1) != 0) {
					if (GameState.actionState != 15 && GameState.actionState != 14) {
						if (this.action != 10 && this.action != 35) {
							if (this.sprite.sequenceIndex >> 1 != 3 && this.currentSpeed >= 60
									|| this.sprite.sequenceIndex >> 1 == 3 && this.currentSpeed >= 47) {
								delay = 1;
								sequence = 3;
								startMode = 1;
							} else if (this.sprite.sequenceIndex >> 1 != 2 && this.currentSpeed >= 42
									|| this.sprite.sequenceIndex >> 1 == 2) {
								delay = 1;
								sequence = 2;
								startMode = 1;
							} else {
								delay = 0;
								sequence = 1;
								startMode = 1;
							}
						} else {
							delay = 1;
							sequence = 52;
							startMode = 1;
						}
					} else {
						delay = 1;
						sequence = 5;
						startMode = 1;
					}

					if (this.action == 12) {
						this.turnToward(this.velX, this.velY);
					} else {
						this.steerTowardTarget();
					}
				} else if (this.action == 37 && (this.side == (GameState.matchFlags & 3)
						|| (this.side == 0) ^ (GameState.inputFlags & 4) != 0)) {
					if (this.style == 1 && this.targetDist < 1280 && (groupLeader == null || groupLeader == this
							|| groupLeader.blockedForces == -1)) {
						delay = 1;
						sequence = 39;
						startMode = 0;
					} else {
						if (this.sprite.sequenceIndex >> 1 >= 40 && this.sprite.sequenceIndex >> 1 <= 43) {
							if (this.sprite.isFinished()) {
								delay = 1;
								sequence = (this.sprite.sequenceIndex >> 1) + 1;
								startMode = 1;
							} else {
								delay = 1;
								sequence = this.sprite.sequenceIndex >> 1;
								startMode = 1;
							}
						} else {
							if (this.style != 5) {
								sequence = 40;
							} else {
								sequence = 42;
							}

							delay = 1;
							startMode = 0;
						}

						this.turnToward(this.velX, this.velY);
					}
				} else if (this.sprite.sequenceIndex >> 1 != 4 && this.currentSpeed >= 153
						|| this.sprite.sequenceIndex >> 1 == 4 && this.currentSpeed >= 127) {
					delay = 1;
					sequence = 4;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else if (this.sprite.sequenceIndex >> 1 != 3 && this.currentSpeed >= 60
						|| this.sprite.sequenceIndex >> 1 == 3 && this.currentSpeed >= 47) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else if (this.sprite.sequenceIndex >> 1 != 2 && this.currentSpeed >= 42
						|| this.sprite.sequenceIndex >> 1 == 2) {
					delay = 1;
					sequence = 2;
					startMode = 1;
					this.steerTowardTarget();
				} else {
					delay = 0;
					sequence = 1;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if (dot > -threshold) {
				if ((this.flags & 1) == 0) {
					if (this.currentSpeed < 119 && !coasting) {
						delay = 1;
						sequence = 5;
						startMode = 1;
						this.steerTowardTarget();
					} else {
						delay = 1;
						sequence = 3;
						startMode = 1;
						this.turnToward(this.velX, this.velY);
					}
				} else if (this.action == 12) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else {
					delay = 1;
					sequence = 5;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if ((this.flags & 1) == 0) {
				if (coasting) {
					// Coasting backwards hands over to startMove and returns before the position
					// is advanced.
					this.startMove(38, 1, this.action);
					return;
				}

				if (this.currentSpeed >= 119) {
					delay = 1;
					sequence = 3;
					startMode = 1;
					this.turnToward(this.velX, this.velY);
				} else {
					delay = 1;
					sequence = 7;
					startMode = 1;
					this.steerTowardTarget();
				}
			} else if (this.action != 35 && this.action != 10) {
				delay = 1;
				sequence = 7;
				startMode = 1;
				this.steerTowardTarget();
			} else {
				delay = 1;
				sequence = 51;
				startMode = 1;
				this.steerTowardTarget();
			}

			this.posX += this.velX;
			this.posY += this.velY;
			if (sequence != this.sprite.sequenceIndex >> 1) {
				if (this.sprite.startSequence(sequence, startMode)) {
					this.sprite.setFrameDelay(delay, false);
					return;
				}

				if (sequence == 2) {
					this.sprite.startSequence(3, 1);
					this.sprite.setFrameDelay(1, false);
					return;
				}
			} else if (delay != this.sprite.frameDelay) {
				this.sprite.setFrameDelay(delay, false);
			}
		}
	}

    // The required alignment grows linearly with distance between 349 and 581.
    private static boolean isAlignedEnough(int distance) {
        if (distance < 279) {
            return true;
        }
        int threshold;
        if (distance > 581) {
            threshold = ALIGN_TIGHT;
        } else {
            threshold = ALIGN_LOOSE;
            if (distance > 349) {
                threshold += (distance - 349) * ALIGN_SLOPE >> 8;
            }
        }
        if (kickAlignment >= threshold) {
            return true;
        }
        return false;
    }

    private final boolean performKick(int followUp) {
        int kickType;
        if (action != 5 && action != 25) {
            if (action != 35 && action != 10) {
                int cos = FixedMath.cos(heading);
                int sin = FixedMath.sin(heading);
                int volley;
                // A volley needs all of these: the player outside |posX| < 4480, skill 35, skills 0
                // and 1 summing to at least 28, speed above 581, kickVx opposing the heading's x
                // sign, and the ball at height 428 to 481 six steps ahead.
                if (this.posX > -4480 && this.posX < 4480) {
                    volley = 0;
                } else if (!sprite.hasFrames(35)) {
                    volley = 0;
                } else if (skills[0] + skills[1] >= 28 && kickSpeed > 581 && ((cos >= 0 ? 1 : 0) ^ (kickVx < 0 ? 1 : 0)) == 0) {
                    RaceCourse.samplePath(6);
                    volley = RaceCourse.predictedZ >= 428 && RaceCourse.predictedZ <= 481 ? 1 : 0;
                } else {
                    volley = 0;
                }
                int steps;
                if (volley != 0) {
                    steps = 6;
                    kickType = 19;
                } else {
                    int header;
                    if (sprite.hasFrames(25) && sprite.hasFrames(26)) {
                        // Headers only meet a ball that is not moving along the heading direction.
                        if (cos * RaceCourse.velX + sin * RaceCourse.velY > 0) {
                            header = 0;
                        } else {
                            RaceCourse.samplePath(3);
                            if (RaceCourse.predictedZ >= 428 && RaceCourse.predictedZ <= 481) {
                                // Header power is capped at the incoming ball's speed plus 116
                                // when pendingVx points against the heading's x sign and |sin| <
                                // 2|cos|, plus 232 otherwise. The cap never exceeds 581.
                                int limit = FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ);
                                if (((cos >= 0 ? 1 : 0) ^ (pendingVx < 0 ? 1 : 0)) == 0 && FixedMath.abs(sin) < FixedMath.abs(cos << 1)) {
                                    limit += 116;
                                } else {
                                    limit += 232;
                                }
                                if (limit > 581) {
                                    limit = 581;
                                }
                                if (kickSpeed > limit) {
                                    int scale = (limit << 8) / kickSpeed;
                                    kickVx = kickVx * scale >> 8;
                                    kickVy = kickVy * scale >> 8;
                                    kickVz = kickVz * scale >> 8;
                                    kickSpeed = limit;
                                }
                                header = 1;
                            } else {
                                header = 0;
                            }
                        }
                    } else {
                        header = 0;
                    }
                    if (header != 0) {
                        steps = 3;
                        kickType = 16;
                    } else {
                        int highHeader;
                        if (sprite.hasFrames(24) && sprite.hasFrames(27)) {
                            if (cos * RaceCourse.velX + sin * RaceCourse.velY > 0) {
                                highHeader = 0;
                            } else {
                                RaceCourse.samplePath(3);
                                if (RaceCourse.predictedZ >= 481 && RaceCourse.predictedZ <= 552) {
                                    int limit = FixedMath.length3(RaceCourse.velX, RaceCourse.velY, RaceCourse.velZ);
                                    if (((cos >= 0 ? 1 : 0) ^ (pendingVx < 0 ? 1 : 0)) == 0 && FixedMath.abs(sin) < FixedMath.abs(cos << 1)) {
                                        limit += 116;
                                    } else {
                                        limit += 232;
                                    }
                                    if (limit > 581) {
                                        limit = 581;
                                    }
                                    if (kickSpeed > limit) {
                                        int scale = (limit << 8) / kickSpeed;
                                        kickVx = kickVx * scale >> 8;
                                        kickVy = kickVy * scale >> 8;
                                        kickVz = kickVz * scale >> 8;
                                        kickSpeed = limit;
                                    }
                                    highHeader = 1;
                                } else {
                                    highHeader = 0;
                                }
                            }
                        } else {
                            highHeader = 0;
                        }
                        if (highHeader != 0) {
                            steps = 3;
                            kickType = 17;
                        } else {
                            int backwardKick;
                            // Kind 18 needs speed above 581 with kickVx along the heading's x sign,
                            // skill 34, and the ball at height 142 to 321 three steps ahead.
                            if (kickSpeed > 581 && ((cos >= 0 ? 1 : 0) ^ (kickVx > 0 ? 1 : 0)) == 0) {
                                if (!sprite.hasFrames(34)) {
                                    backwardKick = 0;
                                } else {
                                    RaceCourse.samplePath(3);
                                    backwardKick = RaceCourse.predictedZ >= 142 && RaceCourse.predictedZ <= 321 ? 1 : 0;
                                }
                            } else {
                                backwardKick = 0;
                            }
                            if (backwardKick != 0) {
                                steps = 3;
                                kickType = 18;
                            } else {
                                // Lifted kicks inside the ALIGN_TIGHT cone of the heading go
                                // forward as kind 7 or 5. Those pointing back past the mirrored
                                // cone are refused, and anything else becomes a side kick of kind
                                // 8 or 6.
                                if (kickVz > 69) {
                                    int forward = kickVx * cos + kickVy * sin;
                                    int flat = FixedMath.distance(kickVx, kickVy);
                                    if (forward > flat * ALIGN_TIGHT) {
                                        if (kickSpeed < 581 && sprite.hasFrames(19)) {
                                            steps = 4;
                                            kickType = 7;
                                        } else {
                                            if (!sprite.hasFrames(11)) {
                                                return false;
                                            }
                                            steps = 3;
                                            kickType = 5;
                                        }
                                    } else {
                                        if (forward < -flat * ALIGN_TIGHT) {
                                            return false;
                                        }
                                        if (kickSpeed < 581 && FixedMath.abs(sin) < FixedMath.abs(cos >> 1) && sprite.hasFrames(20) && sprite.hasFrames(21)) {
                                            steps = 5;
                                            kickType = 8;
                                        } else {
                                            if (!sprite.hasFrames(17) || !sprite.hasFrames(18)) {
                                                return false;
                                            }
                                            steps = 4;
                                            kickType = 6;
                                        }
                                    }
                                } else if (currentSpeed > 54 && sprite.hasFrames(10)) {
                                    steps = 1;
                                    kickType = 9;
                                } else {
                                    if (!sprite.hasFrames(9)) {
                                        return false;
                                    }
                                    steps = 1;
                                    kickType = 15;
                                }
                                RaceCourse.samplePath(steps);
                                if (RaceCourse.predictedZ > 142) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                // Where the foot will be once the kick animation has played its steps
                int kickX = this.posX;
                int kickY = this.posY;
                // Only kinds up to 13 have stepping offsets; kinds 15 to 19 strike from the
                // current spot. The offsets are local sums rotated by heading, and cos and sin
                // carry 8 fractional bits, hence the >> 8.
                if (kickType <= 13) {
                    int offsetX = 0;
                    int offsetY = 0;
                    short[][] offsets = moveOffsets[kickType];
                    for (int step = 0; step < steps; step++) {
                        offsetX += offsets[step][0];
                        offsetY += offsets[step][1];
                    }
                    kickX += cos * offsetX - sin * offsetY >> 8;
                    kickY += sin * offsetX + cos * offsetY >> 8;
                }
                int dx = RaceCourse.posX - kickX;
                int dy = RaceCourse.posY - kickY;
                int reach;
                if (dx * cos + dy * sin < 0) {
                    reach = 120;
                } else {
                    reach = 240;
                }
                int distance;
                if ((distance = FixedMath.distance(dx, dy)) > reach - 20) {
                    if (distance > reach + 150) {
                        return false;
                    }
                    int scale = (distance - reach + 20 << 8) / distance;
                    this.posX += dx * scale >> 8;
                    this.posY += dy * scale >> 8;
                    updateBallInfo();
                }
            } else if (kickSpeed <= 581 && kickVz <= 69) {
                kickType = 12;
            } else {
                kickType = 11;
            }
        } else {
            kickType = 26;
        }
        pendingVx = kickVx;
        pendingVy = kickVy;
        pendingVz = kickVz;
        startMove(38, kickType, followUp);
        return true;
    }

    public final Car findPassTarget(int arc, int maxSpeed, boolean strict, boolean precise) {
        Car best = null;
        int bestDistance = 8388607;
        boolean bestClear = false;
        int bestVx = 0;
        int bestVy = 0;
        int bestVz = 0;
        int bestSpeed = 0;
        byte[] lineup = GameState.rankedUnits[side];
        for (int slot = 0; slot < 11; slot++) {
            Car mate;
            // A strict pass stops at the passer's own slot, so only earlier slots are tried. The
            // first finished mate ends the scan.
            if ((mate = GameState.allUnits[lineup[slot]]) == this) {
                if (strict) {
                    break;
                }
            } else {
                if (mate.finished) {
                    break;
                }
                if (mate.action != 29 && (!strict || (mate.flags & 1) == 0) && mate.aheadX <= 13440 && mate.aheadX >= -13440 && mate.aheadY <= 8704
                        && mate.aheadY >= -8704) {
                    int result;
                    if ((result = aimAt(mate.aheadX, mate.aheadY, 0, arc, maxSpeed, precise)) == 0) {
                        boolean clear;
                        if ((clear = isClearPath(1024)) && (strict || kickAlignment > ALIGN_PASS)) {
                            return mate;
                        }
                        if (!bestClear && (clear || !strict && kickDistance < bestDistance)) {
                            best = mate;
                            bestDistance = kickDistance;
                            bestClear = clear;
                            bestVx = kickVx;
                            bestVy = kickVy;
                            bestVz = kickVz;
                            bestSpeed = kickSpeed;
                        }
                    } else if (result == 3 && !bestClear && !strict && kickDistance < bestDistance) {
                        best = mate;
                        bestDistance = kickDistance;
                        int scale = (maxSpeed << 8) / kickSpeed;
                        bestVx = kickVx * scale >> 8;
                        bestVy = kickVy * scale >> 8;
                        bestVz = kickVz * scale >> 8;
                        bestSpeed = maxSpeed;
                    }
                }
            }
        }
        // Later aimAt calls overwrote the static fields, so the stored best is written back.
        if (best != null) {
            kickVx = bestVx;
            kickVy = bestVy;
            kickVz = bestVz;
            kickSpeed = bestSpeed;
        }
        return best;
    }

    private final boolean kickWithVelocity(int vx, int vy) {
        if (!canPlayBall()) {
            return false;
        }
        kickVx = vx;
        kickVy = vy;
        kickVz = 0;
        kickSpeed = FixedMath.length3(vx, vy, 0);
        return performKick(24);
    }

    private final boolean kickForward(int apexHeight, int power, int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        int flatSpeed;
        if (apexHeight <= RaceCourse.posZ) {
            flatSpeed = power;
            kickVz = 0;
        } else {
            int rise = (apexHeight - RaceCourse.posZ) * 21 << 1;
            flatSpeed = FixedMath.sqrt(power * power - rise);
            kickVz = FixedMath.sqrt(rise);
        }
        kickVx = flatSpeed * FixedMath.cos(heading) >> 8;
        kickVy = flatSpeed * FixedMath.sin(heading) >> 8;
        kickSpeed = power;
        return performKick(followUp);
    }

    private final boolean kickIntoSpace(int followUp, boolean open) {
        if (!canPlayBall()) {
            return false;
        }
        int apex;
        int power;
        if ((flags & 1) != 0) {
            apex = 2000;
            power = 837;
        } else if (RaceCourse.posZ > 428) {
            apex = 950;
            power = 418;
        } else {
            apex = 1100;
            power = 581;
        }
        int riseTime = FixedMath.sqrt(apex - RaceCourse.posZ << 8);
        int flightTime = (riseTime + FixedMath.sqrt(apex - 499 << 8)) * flightFactor >> 8;
        int liftSpeed = riseTime * liftFactor >> 8;
        int groundSpeed = FixedMath.sqrt(power * power - liftSpeed * liftSpeed);
        int maxDistance = flightTime * groundSpeed >> 8;
        short lowLimit;
        short highLimit;
        short bestColumn;
        int skipA;
        int skipB;
        if (side == 0) {
            lowLimit = -32767;
            highLimit = -32767;
            bestColumn = -32767;
            skipA = 225;
            skipB = 257;
        } else {
            lowLimit = 32767;
            highLimit = 32767;
            bestColumn = 32767;
            skipA = 254;
            skipB = 286;
        }
        int bestDx = 0;
        int bestDy = 0;
        int bestDistance = 0;
        int cos = FixedMath.cos(heading);
        int sin = FixedMath.sin(heading);
        for (int zone = 32; zone < 480; zone++) {
            short column;
            if (zone != skipA && zone != skipB && (column = (short) (zone & 0x1f)) != 0 && column != 31) {
                short value = (short) (GameState.zoneValues[zone] + 512);
                // After a pick, the bar becomes 3/4 of its value for zones at or beyond its column
                // and 4/3 for zones behind it, mirrored for side 1. For example, value 400 gives
                // limits 300 and 533.
                if (side == 0 && (column >= bestColumn && value > lowLimit || column <= bestColumn && value > highLimit)
                        || side == 1 && (column <= bestColumn && value < highLimit || column >= bestColumn && value < lowLimit)) {
                    GameState.setCellCenter(zone);
                    int dx = GameState.cellCenterX - posX;
                    int dy = GameState.cellCenterY - posY;
                    int distance;
                    if ((distance = FixedMath.distance(dx, dy)) < maxDistance) {
                        int minAlignment;
                        if (open) {
                            minAlignment = ALIGN_SPACE;
                        } else {
                            minAlignment = ALIGN_LOOSE;
                        }
                        if (dx * cos + dy * sin > distance * minAlignment) {
                            lowLimit = (short) (value * 3 / 4);
                            highLimit = (short) ((value << 2) / 3);
                            bestColumn = column;
                            bestDx = dx;
                            bestDy = dy;
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        if (bestDistance == 0) {
            return false;
        }
        // When open, aimAt is not called at all. Otherwise aimAt's vector stands when it
        // returns 0, and the straight vector below is used only when it does not.
        if (open || aimAt(posX + bestDx, posY + bestDy, 481, apex, power, false) != 0) {
            int scale = (groundSpeed << 8) / bestDistance;
            kickVx = bestDx * scale >> 8;
            kickVy = bestDy * scale >> 8;
            kickVz = liftSpeed;
            kickSpeed = power;
        }
        return performKick(followUp);
    }

    private final boolean tryTrapBall(int nextAction) {
        if ((ballReach & 4) != 0 && FixedMath.distance(RaceCourse.velX, RaceCourse.velY) <= 418) {
            runSpeed = 0;
            pendingVx = 0;
            pendingVy = 0;
            pendingVz = 0;
            RaceCourse.kick(this, false);
            setState(nextAction, true);
            return true;
        }
        return false;
    }

    private final boolean passTo(Car target, int arc, int maxSpeed, boolean strict, int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        if (target != null && target != this) {
            int result;
            if ((result = aimAt(target.aheadX, target.aheadY, 0, arc, maxSpeed, true)) == 0) {
                if (strict && !isClearPath(1024) || !performKick(followUp)) {
                    return false;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                int scale = (maxSpeed << 8) / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = maxSpeed;
                return performKick(followUp);
            }
        } else if (strict) {
            return false;
        }
        return kickForward(0, 418, followUp);
    }

    private final boolean passIntoSpace(Car receiver, boolean strict, int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        int anchorX;
        int anchorY;
        if (receiver != null && receiver != this) {
            anchorX = receiver.posX;
            anchorY = receiver.posY;
        } else {
            if (strict) {
                return false;
            }
            anchorX = this.posX;
            anchorY = this.posY;
        }
        int spotX;
        if (side == 0) {
            spotX = anchorX + 1792;
        } else {
            spotX = anchorX - 1792;
        }
        int startY = anchorY + 1536;
        int bestX = 0;
        int bestY = 0;
        int bestScore = -8388607;
        // Try a 3 x 5 grid of spots ahead of the receiver
        for (int row = 0; row < 3; row++) {
            int spotY = startY;
            for (int col = 0; col < 5; col++) {
                if (side == 0 && spotX > 11904) {
                    spotX = 11904;
                } else if (side == 1 && spotX < -11904) {
                    spotX = -11904;
                }
                if (spotY > 7168) {
                    spotY = 7168;
                } else if (spotY < -7168) {
                    spotY = -7168;
                }
                int selfDistance = FixedMath.distance(spotX - this.posX, spotY - this.posY);
                int receiverDistance = FixedMath.distance(spotX - anchorX, spotY - anchorY);
                // Only spots farther from the passer than from the receiver, and that aimAt
                // accepts with result 0, are scored.
                if (selfDistance > receiverDistance && aimAt(spotX, spotY, 0, 0, 418, true) == 0) {
                    // Earliest time an opponent can reach the spot or cut the ball off
                    int minTime = 8388607;
                    int drag = kickSpeed * kickSpeed - 32761 >> 8;
                    int opponent;
                    // Opponents fill the 11 player slots starting at 11 - slot.
                    int end = (opponent = 11 - this.slot) + 11;
                    for (; opponent != end; opponent++) {
                        Car other;
                        if (!(other = GameState.allUnits[opponent]).finished) {
                            int time;
                            if ((time = FixedMath.distance(spotX - other.posX, spotY - other.posY) / 181) < minTime) {
                                minTime = time;
                            }
                            int dx = other.posX - this.posX;
                            int dy = other.posY - this.posY;
                            int approach;
                            if ((approach = dx * kickVx + dy * kickVy + 43440 >> 8) >= 0 || drag <= 0) {
                                int gap = dx * dx + dy * dy - 57600 >> 8;
                                int interceptTime;
                                if (drag == 0) {
                                    if (approach == 0) {
                                        continue;
                                    }
                                    interceptTime = gap / (approach << 1);
                                } else {
                                    int discriminant;
                                    if ((discriminant = approach * approach - drag * gap) < 0) {
                                        continue;
                                    }
                                    interceptTime = (approach - FixedMath.sqrt(discriminant)) / drag;
                                }
                                if (interceptTime > 0 && interceptTime < minTime) {
                                    minTime = interceptTime;
                                }
                            }
                        }
                    }
                    int score;
                    if ((score = minTime - FixedMath.max(receiverDistance / 136, kickDistance / kickSpeed)) >= bestScore) {
                        bestScore = score;
                        bestX = spotX;
                        bestY = spotY;
                    }
                }
                spotY -= 768;
            }
            if (side == 0) {
                spotX += 768;
            } else {
                spotX -= 768;
            }
        }
        if (strict && bestScore <= 0) {
            return false;
        }
        if (bestScore != -8388607) {
            int result;
            if ((result = aimAt(bestX, bestY, 0, 0, 418, true)) == 0) {
                if (!performKick(followUp)) {
                    return false;
                }
                if (receiver != null) {
                    runSpot[0] = bestX;
                    runSpot[1] = bestY;
                    runner = receiver;
                }
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                int scale = 107008 / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = 418;
                return performKick(followUp);
            }
        }
        return passTo(receiver, 0, 418, strict, followUp);
    }

    private final boolean passToBest(int arc, int maxSpeed, int mode, int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        if (findPassTarget(arc, maxSpeed, mode == 2, true) != null) {
            return performKick(followUp);
        }
        if (mode != 0) {
            return false;
        }
        return kickForward(0, 418, followUp);
    }

    private final boolean kickLong(int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        int result;
        if (GameState.crossTargets[side] != null && GameState.crossTargets[side] != this) {
            result = aimAt(GameState.crossTargets[side].aheadX, GameState.crossTargets[side].aheadY, 499, 900, 651, false);
        } else {
            int targetX;
            if (side == 0) {
                targetX = 10624;
            } else {
                targetX = -10624;
            }
            result = aimAt(targetX, 0, 499, 900, 651, false);
        }
        if (result == 3) {
            int scale = 166656 / kickSpeed;
            kickVx = kickVx * scale >> 8;
            kickVy = kickVy * scale >> 8;
            kickVz = kickVz * scale >> 8;
            kickSpeed = 651;
        } else if (kickAlignment < -ALIGN_TIGHT && GameState.lastToucher == this) {
            return kickForward(900, 651, followUp);
        }
        return performKick(followUp);
    }

    private final boolean loftToTeammate(int apex, int power, int followUp) {
        if (!canPlayBall()) {
            return false;
        }
        int riseTime = FixedMath.sqrt(apex - RaceCourse.posZ << 8);
        int flightTime = (riseTime + FixedMath.sqrt(apex - 481 << 8)) * flightFactor >> 8;
        kickVz = riseTime * liftFactor >> 8;
        kickSpeed = power;
        int groundSpeed = FixedMath.sqrt(power * power - kickVz * kickVz);
        int reach = flightTime * groundSpeed >> 8;
        int cos = FixedMath.cos(heading);
        int sin = FixedMath.sin(heading);
        byte[] lineup = GameState.rankedUnits[side];
        Car mate;
        for (int slot = 0; slot < 11 && !(mate = GameState.allUnits[lineup[slot]]).finished; slot++) {
            kickVx = mate.posX - posX;
            kickVy = mate.posY - posY;
            // Takes the first teammate whose distance is within 512 of the lofted reach and inside
            // the ALIGN_TIGHT cone. The passer has distance 0 and is skipped, and the first
            // finished mate ends the search.
            if ((kickDistance = FixedMath.distance(kickVx, kickVy)) != 0 && FixedMath.abs(kickDistance - reach) <= 512 && kickVx * cos + kickVy * sin >= kickDistance * ALIGN_TIGHT) {
                int scale;
                kickVx = (scale = (groundSpeed << 8) / kickDistance) * kickVx >> 8;
                kickVy = scale * kickVy >> 8;
                return performKick(followUp);
            }
        }
        kickVx = groundSpeed * cos >> 8;
        kickVy = groundSpeed * sin >> 8;
        return performKick(followUp);
    }

    private final boolean oneTwoPass(Car partner, boolean strict, int followUp) {
        if (side != GameCanvas.playerIndex && !rollSkill(0)) {
            return false;
        }
        if (!canPlayBall()) {
            return false;
        }
        if (partner != null && partner != this) {
            int result;
            if ((result = aimAt(partner.aheadX, partner.aheadY, 0, 0, 581, true)) == 0) {
                if (strict && !isClearPath(1024) || !performKick(followUp)) {
                    return false;
                }
                planOneTwoRun(partner);
                return true;
            }
            if (strict) {
                return false;
            }
            if (result == 3) {
                int scale = 148736 / kickSpeed;
                kickVx = kickVx * scale >> 8;
                kickVy = kickVy * scale >> 8;
                kickVz = kickVz * scale >> 8;
                kickSpeed = 581;
                return performKick(followUp);
            }
        }
        if (strict) {
            return false;
        }
        return kickForward(0, 418, followUp);
    }

    // After passing, the passer runs forward past the partner to receive the return ball
    private final boolean planOneTwoRun(Car partner) {
        if (partner != null && partner != this) {
            oneTwoPasser = this;
            // A side value other than 0 or 1 leaves runSpot[0] as it was.
            if (side == 0) {
                runSpot[0] = posX + 3840;
                if (runSpot[0] > GameState.offsideLines[side]) {
                    runSpot[0] = GameState.offsideLines[side];
                }
            } else if (side == 1) {
                runSpot[0] = posX - 3840;
                if (runSpot[0] < GameState.offsideLines[side]) {
                    runSpot[0] = GameState.offsideLines[side];
                }
            }
            if (partner.posY - posY >= 0) {
                runSpot[1] = partner.posY - 2560;
            } else {
                runSpot[1] = partner.posY + 2560;
            }
            if (runSpot[1] > 8704) {
                runSpot[1] = 8704;
            } else if (runSpot[1] < -8704) {
                runSpot[1] = -8704;
            }
            runner = this;
            return true;
        }
        return false;
    }

    private final boolean completeOneTwo() {
        if (oneTwoPasser != null && oneTwoPasser.side == side && oneTwoPasser != this) {
            if (passIntoSpace(oneTwoPasser, false, 16)) {
                oneTwoPasser = null;
                return true;
            }
            runSpeed = 181;
            if (GameState.interceptors[side] == this) {
                setGoal(GameState.intercepts[side][0], GameState.intercepts[side][1], true, true);
            } else {
                setGoal(RaceCourse.posX, RaceCourse.posY, true, true);
            }
        }
        return false;
    }
}
