/*
 * Checks the game's FixedMath helpers against exact values: table trigonometry and its inverses,
 * floor square roots and distances, segment and line tests, and the seeded random source. Every
 * call is static, and the random test relies on FixedMath's shared generator, so setSeed must come
 * before each sequence it compares.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedMathTest {
    @Test
    public void anglesWrapAndKeepTheirSign() {
        // A full turn is 256 units and results are scaled by 256. So a quarter turn (64) gives sin
        // 256, and cos(32) is 256·cos 45° ≈ 181.
        assertEquals(256, FixedMath.cos(0));
        assertEquals(256, FixedMath.sin(64));
        assertEquals(181, FixedMath.cos(32));
        assertEquals(-98, FixedMath.cos(80));
        assertEquals(245, FixedMath.cos(12));
        // Angles wrap modulo 256: -64 and 192 are one direction, 384 is half a turn, and 300 − 256
        // = 44.
        assertEquals(FixedMath.cos(192), FixedMath.cos(-64));
        assertEquals(-256, FixedMath.cos(384));
        assertEquals(-FixedMath.sin(20), FixedMath.sin(-20));
        assertEquals(FixedMath.sin(300), FixedMath.sin(44));
    }

    @Test
    public void atan2InvertsTheTableInEveryQuadrant() {
        for (int h = 0; h < 256; h++) {
            // atan2 takes x first, then y. Scaling both by 40 keeps the angle, and turning (x, y)
            // into (-y, x) adds a quarter turn, masked so 192 + 64 wraps to 0.
            assertEquals(h, FixedMath.atan2(FixedMath.cos(h), FixedMath.sin(h)));
            assertEquals(h, FixedMath.atan2(FixedMath.cos(h) * 40, FixedMath.sin(h) * 40));
            assertEquals(h + 64 & 255, FixedMath.atan2(-FixedMath.sin(h), FixedMath.cos(h)));
        }
        assertEquals(0, FixedMath.atan2(1000, 0));
        assertEquals(128, FixedMath.atan2(-1000, 0));
        assertEquals(192, FixedMath.atan2(0, -1000));
        // 204/256 ≈ 0.797, whose arcsine is about 52.8°, or 37.5 units, so either rounding passes.
        int a = FixedMath.asin(204);
        assertTrue(a == 37 || a == 38);
        assertEquals(-a, FixedMath.asin(-204));
        assertEquals(64 - a, FixedMath.acos(204));
    }

    @Test
    public void rootsAreFloorsNearPerfectSquares() {
        assertEquals(103, FixedMath.sqrt(10752));
        assertEquals(1264, FixedMath.sqrt(1597830));
        assertEquals(194, FixedMath.sqrt(37800));
        // 999² + 1998 is 1000² − 1, so the floor root is 999.
        assertEquals(999, FixedMath.sqrt(999 * 999 + 1998));
        assertEquals(1000, FixedMath.sqrt(1000 * 1000));
        assertEquals(999, FixedMath.sqrt(1000 * 1000 - 1));
        assertEquals(0, FixedMath.sqrt(-5));
        assertEquals(3037000499L, FixedMath.sqrt(Long.MAX_VALUE));
        assertEquals(1000, FixedMath.distance(0, 1000));
        // 26880·√2 ≈ 38014.06, floored to 38014.
        assertEquals(38014, FixedMath.distance(26880, 26880));
        assertEquals(13, FixedMath.length3(3, 4, 12));
    }

    @Test
    public void segmentTestsTellCrossingFromMissing() {
        // the goal-line net at y 9640 against the ball's move
        assertTrue(FixedMath.segmentsCross(9640, -256, 9640, 286, 9600, 0, 9700, 10));
        assertFalse(FixedMath.segmentsCross(9640, -256, 9640, 286, 9600, 300, 9700, 400));
        assertFalse(FixedMath.segmentsCross(9640, -256, 9640, 286, 9500, 0, 9600, 10));
        // The line through the first two points meets y 0 at 14950 − 400·7100/14850 ≈ 14758.75,
        // hence the tolerance of 1.
        int x = FixedMath.intersection(14950, 7100, 14550, -7750, 14000, 0, 15000, 0)[0];
        assertTrue(Math.abs(x - 14759) <= 1);
        // a line, not a ray: a segment behind the point counts
        assertTrue(FixedMath.intersects(-100, -50, -100, 50, 0, 0, 10, 0));
        assertFalse(FixedMath.intersects(-100, 10, 100, 50, 0, 0, 10, 0));
        assertTrue(FixedMath.passesNear(13440, 1093, 13400, 1000, 13480, 1200, 62));
        assertFalse(FixedMath.passesNear(13440, 1093, 13000, 1000, 13100, 1200, 62));
        // beyond the end of the segment the end point counts
        assertFalse(FixedMath.passesNear(0, 0, 100, 0, 200, 0, 62));
        assertTrue(FixedMath.isNearSegment(0, 0, 0, 1000, 0, 0, 500, 30, 40, 50));
        assertFalse(FixedMath.isNearSegment(0, 0, 0, 1000, 0, 0, 500, 30, 41, 50));
    }

    @Test
    public void randomStaysInRangeAndRepeatsAfterTheSameSeed() {
        FixedMath.setSeed(5);
        int[] first = new int[50];
        for (int i = 0; i < first.length; i++) {
            first[i] = FixedMath.random(8);
            assertTrue(first[i] >= 0 && first[i] < 8);
        }
        FixedMath.setSeed(5);
        for (int i = 0; i < first.length; i++)
            assertEquals(first[i], FixedMath.random(8));
        // After the same seed, the first draw equals java.util.Random's nextInt(1000).
        assertEquals(new java.util.Random(5).nextInt(1000), seeded(5));
    }

    private static int seeded(long seed) {
        FixedMath.setSeed(seed);
        return FixedMath.random(1000);
    }
}
