import java.util.Random;

/**
 * Fixed-point math and the one random generator. Angles use 256 units a turn (64 is a quarter
 * turn) and any int is masked with 255; sin and cos are 8.8 fixed point, -256 to 256. Roots and
 * lengths are plain floor integers. The tables are built when the class loads, because other
 * classes' static initialisers call cos and sqrt before initialize runs.
 */
public final class FixedMath {
    private static final short[] sinTable = new short[256];
    private static final double[] tableLength = new double[256];
    private static final Random random = new Random();
    /**
     * intersection returns this array and each call overwrites it, so a caller has to copy the
     * pair before calling again.
     */
    private static final int[] crossing = new int[2];

    static {
        for (int i = 0; i < 256; i++) {
            // Angle i is i * 2π / 256 radians, scaled by 256 and rounded to nearest. For example,
            // entry 64 is 256 and entry 32 is round(181.02) = 181.
            sinTable[i] = (short) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        for (int i = 0; i < 256; i++) {
            // Rounding leaves each table vector only near 256 long; entry 32 is (181, 181), of
            // length √65522 ≈ 255.97. atan2 divides by this so that no direction wins by being
            // longer.
            tableLength[i] = Math.sqrt(cos(i) * cos(i) + sin(i) * sin(i));
        }
    }

    // The tables are ready when the class loads; the mode is not used.
    public static void initialize(int mode) {
    }

    public static int sin(int angle) {
        return sinTable[angle & 255];
    }

    public static int cos(int angle) {
        return sinTable[angle + 64 & 255];
    }

    /**
     * The heading of the vector (x, y), 0 to 255: the table entry that points closest to it, so
     * that atan2(cos h, sin h) is h. (0, 0) gives 0.
     */
    public static int atan2(int x, int y) {
        // For (0, 0) every dot is 0, and the strict > keeps the first entry, so the result is 0.
        double best = -Double.MAX_VALUE;
        int heading = 0;
        for (int a = 0; a < 256; a++) {
            // The products are taken in double so that a large x or y times 256 cannot overflow an
            // int.
            double dot = ((double) x * cos(a) + (double) y * sin(a)) / tableLength[a];
            if (dot > best) {
                best = dot;
                heading = a;
            }
        }
        return heading;
    }

    // value is a sine times 256; the result is -64 to 64
    public static int asin(int value) {
        if (value >= 256)
            return 64;
        if (value <= -256)
            return -64;
        int a = 0;
        int v = value < 0 ? -value : value;
        // This stops at the largest a in 0..64 with sinTable[a] <= v. For value 128, entries 21
        // and 22 are 126 and 132, so a is 21.
        while (a < 64 && sinTable[a + 1] <= v)
            a++;
        // Round to the nearer entry, keeping the lower one on a tie. 128 is 2 from 126 and 4 from
        // 132, so asin(128) is 21.
        if (a < 64 && v - sinTable[a] > sinTable[a + 1] - v)
            a++;
        return value < 0 ? -a : a;
    }

    public static int acos(int value) {
        // 256 gives 0, 0 gives 64 (a quarter turn), and -256 gives 128.
        return 64 - asin(value);
    }

    public static int sqrt(int n) {
        return (int) sqrt((long) n);
    }

    public static long sqrt(long n) {
        if (n <= 0)
            return 0;
        // The double root can be off by one for large longs; the two loops correct it to the exact
        // floor.
        long r = (long) Math.sqrt(n);
        // 3037000499 is the largest root whose square fits in a long
        while (r > 3037000499L || r * r > n)
            r--;
        while (r < 3037000499L && (r + 1) * (r + 1) <= n)
            r++;
        return r;
    }

    public static int distance(int x, int y) {
        // The squares are taken in long, because an int square overflows above 46340.
        return (int) sqrt((long) x * x + (long) y * y);
    }

    public static int length3(int x, int y, int z) {
        return (int) sqrt((long) x * x + (long) y * y + (long) z * z);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }

    // 0 to n - 1; n must be above 0
    public static int random(int n) {
        // Random.nextInt throws for an n of 0 or below.
        return random.nextInt(n);
    }

    public static void setSeed(long seed) {
        // The same seed repeats the same sequence of results from random.
        random.setSeed(seed);
    }

    // Sign of the cross product (b - a) x (p - a)
    private static int side(int ax, int ay, int bx, int by, int px, int py) {
        // Positive when P lies counter-clockwise of B as seen from A, negative when clockwise, 0
        // when on the line.
        long c = (long) (bx - ax) * (py - ay) - (long) (by - ay) * (px - ax);
        return c > 0 ? 1 : c < 0 ? -1 : 0;
    }

    // Does the segment A-B cross the segment P-Q (touching counts)
    public static boolean segmentsCross(int ax, int ay, int bx, int by, int px, int py, int qx, int qy) {
        // A product of 0 means an endpoint lies on the other line, so touching counts as crossing.
        return side(ax, ay, bx, by, px, py) * side(ax, ay, bx, by, qx, qy) <= 0
                && side(px, py, qx, qy, ax, ay) * side(px, py, qx, qy, bx, by) <= 0;
    }

    // The crossing point of the line A-B and the line P-Q, in a shared array
    public static int[] intersection(int ax, int ay, int bx, int by, int px, int py, int qx, int qy) {
        long dx1 = bx - ax, dy1 = by - ay, dx2 = qx - px, dy2 = qy - py;
        long den = dx1 * dy2 - dy1 * dx2;
        // Parallel or degenerate lines have no single crossing; A is returned.
        if (den == 0) {
            crossing[0] = ax;
            crossing[1] = ay;
        } else {
            long num = (long) (px - ax) * dy2 - (long) (py - ay) * dx2;
            // num / den is A-B's parameter at the crossing; multiplying first keeps precision.
            // A(0,0) B(10,0) P(5,-5) Q(5,5): den 100, num 50, giving (5, 0).
            crossing[0] = (int) (ax + dx1 * num / den);
            crossing[1] = (int) (ay + dy1 * num / den);
        }
        return crossing;
    }

    // Does the segment A-B cross the line through P with direction D
    public static boolean intersects(int ax, int ay, int bx, int by, int px, int py, int dx, int dy) {
        // The line runs through P and P + D; an endpoint on the line counts.
        return side(px, py, px + dx, py + dy, ax, ay) * side(px, py, px + dx, py + dy, bx, by) <= 0;
    }

    // Is the point C within r of the segment P1-P2
    public static boolean passesNear(int cx, int cy, int x1, int y1, int x2, int y2, int r) {
        long sx = x2 - x1, sy = y2 - y1;
        long lenSq = sx * sx + sy * sy;
        // t is the projection scaled by lenSq, so it clamps to the ends without a division. A
        // zero-length segment uses P1.
        long t = lenSq == 0 ? 0 : ((long) (cx - x1) * sx + (long) (cy - y1) * sy);
        long nx, ny;
        if (t <= 0 || lenSq == 0) {
            nx = x1;
            ny = y1;
        } else if (t >= lenSq) {
            nx = x2;
            ny = y2;
        } else {
            // The integer division truncates the nearest point toward P1.
            nx = x1 + sx * t / lenSq;
            ny = y1 + sy * t / lenSq;
        }
        // Squared distances are compared, so no root is needed.
        return (cx - nx) * (cx - nx) + (cy - ny) * (cy - ny) <= (long) r * r;
    }

    // Is the point P within r of the line through A and B
    public static boolean isNearSegment(int ax, int ay, int az, int bx, int by, int bz, int px, int py, int pz, int r) {
        long ux = bx - ax, uy = by - ay, uz = bz - az;
        long vx = px - ax, vy = py - ay, vz = pz - az;
        // |u × v|² / |u|² is the squared distance from P to the whole line, not clamped to A-B.
        long cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
        long lenSq = ux * ux + uy * uy + uz * uz;
        // When A and B coincide there is no direction, so the distance to A is used.
        if (lenSq == 0)
            return vx * vx + vy * vy + vz * vz <= (long) r * r;
        return (double) (cx * cx + cy * cy + cz * cz) / lenSq <= (double) r * r;
    }
}
