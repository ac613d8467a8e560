public final class Car {

    private static int liftFactor;

    private static int flightFactor;
    private static final int ALIGN_LOOSE;

    private static final int ALIGN_SPACE;

    private static final int ALIGN_TIGHT;

    // change per step, in 1/256 units, across 232 steps from ALIGN_LOOSE to ALIGN_TIGHT
    private static final int ALIGN_SLOPE;

    private static final int ALIGN_PASS;

    private static final int sinLimit;

    private static final int frontCosine;
    public int side;
    public int slot;
    public int armor;
    public int speed;
    public final int sampleRate;
    public byte[] statusBytes = new byte[6];
    public int attributes;
    public int speed2;
    public byte ammoType;
    public byte curSample;
    public Car attacker;
    public String label;
    public static int frameIndex;
    public static int counter;
    public int flags;
    public int posX;
    public int posY;
    public int delayA;
    public int delayB;
    public int velX;
    public int velY;
    public int speed3;
    public int heading;
    public int lastIndex;
    private static int instanceCount;
    private int aimX;
    private int aimY;
    public int bitsLeft;
    private static int cooldown2;
    public Car linkedUnit;
    public byte mode;
    public boolean finished;
    public int distanceTravelled;
    public static final int[] scratchIntPair;

    public static byte[] buffer;
    public static final int[][] ammoTable;
    public int targetX2;
    public int targetY2;
    private int aimAngle;
    private int aimRange;
    private boolean blocked;
    private boolean aiming;
    private boolean blocked2;
    private static int aiChoice;
    private static boolean alarmed;
    public static int frame;
    public static int frameCounter;
    public static int checkpointCount;
    public static int rangeTrim;
    public int abilities;

    public static final int[] aiState2;
    private static int lastTick;
    private static Car cachedVehicle;
    private static boolean initialized;
    private static int kickVx;
    private static int kickVy;
    private static int kickVz;
    private static int kickSpeed;
    private static int kickDistance;
    private static int kickAlignment;
    public int pendingVx;
    public int pendingVy;
    public int pendingVz;
    private static Car oneTwoPasser;
    private static Car runner;
    private static int[] runSpot;
    public byte mixType;
    public int scale;
    public boolean enabled;
    public AnimatedSprite abilities2;
    private int aiState = 2;
    private static byte[] cmdBuffer;
    private static byte[] shapeB;
    private static short[] angleCosTable;
    private static short[] angleSinTable;
    public int indexG = -1;
    public int action = -1;
    public int currentEvent = -1;
    private int lastChecked = -1;
    private int pendingCount;
    public int circleStep;
    private static final int[] circleOffsets;
    public static Car activeUnit;
    public int extraK;

    public static int cameraX;

    public static int cameraY;
    public static int counterN;


    public static final int[] laneOrder;
    private static final int[][] bandTable;
    private static int aiPhase;
    private static int angle;
    public int actionSubtype;
    private static short[][][] blockTable;
    private int decayRate;
    private int extraFlags;
    private int clearFlags;
    private static int[] dirMask;
    private Car target;
    private int waypointX;
    private int waypointY;
    private int animStep;
    private int animFrame;
    private static int cameraId;
    private int targetX;
    private int targetY;
    private boolean aggressive;
    private boolean arriving;
    private int targetDist;
    private int cooldown;
    private int pushX;
    private int pushY;
    private int avoidX;
    private int avoidY;
    private static final int[][] dirVectors;
    private static int countdownA;
    private static final int[] counts;
    private static int blockMask;
    private static int boundsMask;
    // Card and marking state, read and written by GameState.updateState.
    public int markState;
    public int cardFlags;
    public int foulState;
    public int pathLength;
    // Set by GameCanvas.loadPlayers: the overall index 0 to 31 (sampleRate holds index & 0xf),
    // the role bit, the position nibble and the number byte.
    public int index;
    public int roleMask;
    public int position;
    public int number;

    /**
     * scale always starts at 65536; no other field is set here.
     */
    public Car(int sampleRate) {
        this.sampleRate = sampleRate;
        scale = 65536;
    }

    public final void setLineupSlot(int value) {
        // Values below 11, including negatives, are kept as they are, and 11 or more has 11
        // subtracted, so 3 and 14 both give armor 3.
        if (value < 0xB)
            armor = value;
        else
            armor = value - 11;
        // Bit 0 of flags is only set, never cleared here, so a later nonzero mode leaves it on.
        if (armor == 0)
            flags |= 1;
        initSprite();
        posX = 14592;
        posY = 10200;
        // -1 means no index yet, so the next valid index always counts as a change.
        lastIndex = -1;
        velX = 0;
        velY = 0;
        animStep = 2;
    }

    /**
     * Only static references are dropped; the final static arrays stay allocated, and the Car
     * instances keep their own fields.
     */
    public static final void releaseResources() {
        cachedVehicle = null;
        oneTwoPasser = null;
        runner = null;
        activeUnit = null;
        cmdBuffer = null;
        angleCosTable = null;
        shapeB = null;
        angleSinTable = null;
        buffer = null;
        blockTable = null;
    }

    static {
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
        scratchIntPair = new int[2];
        ammoTable = new int[2][4];
        aiState2 = new int[6];
        runSpot = new int[2];
        // Four x,y steps whose x and y values each sum to zero (1024 - 512 + 0 - 512 and 0 + 512 -
        // 1024 + 512), so one full pass returns to the starting point.
        circleOffsets = (new int[] {
            1024, 0, -512, 512, 0, -1024, -512, 512
        });
        // A permutation of 0 to 10: 9 down to 0, then 10 last.
        laneOrder = (new int[] {
            9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 10
        });
        // The rows differ in length (16 and 12 values), so indexing must use each row's own
        // length.
        bandTable = (new int[][] {
            new int[] {
                16500, 14700, 17200, 14700, 16000, 13300, 16700, 13300, 15500, 11500, 16200, 11500, 14200, 9000, 14700, 8500
            }, {
                -650, 14700, 650, 14700, -650, 13450, 650, 13450, -650, 8022, 650, 8022
            }
        });
        dirMask = new int[2];
        dirVectors = new int[2][4];
        counts = new int[2];
    }
}
