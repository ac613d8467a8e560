import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** The competition rules of GameCanvas, called in the test JVM. */
public class CompetitionRulesTest {
    @Test
    public void leagueTableOrdersOnPointsThenGoalDifferenceThenGoals() throws Exception {
        start(256, 0);
        result(3, 4, 1, 0);
        result(5, 6, 3, 2);
        result(7, 8, 2, 0);
        result(9, 10, 0, 0);
        result(11, 12, 4, 4);
        call("sortStandings", 0, 16);
        // Teams 7, 5 and 3 each have 3 points; 7 leads on difference (+2), and 5 beats 3 on goals
        // (3 to 1). Equal records keep team order: 11 before 12, 9 before 10, and unplayed 0, 1,
        // 2, 13, 14, 15.
        assertArrayEquals(new byte[] {7, 5, 3, 11, 12, 9, 10, 0, 1, 2, 13, 14, 15, 6, 4, 8}, (byte[]) get("teamOrder"));
        // won, drawn, lost, goals for and against of the winner on goals
        short[] table = (short[]) get("teamTallies");
        // Row layout: points, won, drawn, lost, for, against, difference; team 5 won 3-2.
        assertEquals(3, table[5 * 7]);
        assertArrayEquals(new short[] {1, 0, 0, 3, 2, 1}, java.util.Arrays.copyOfRange(table, 5 * 7 + 1, 5 * 7 + 7));
    }

    @Test
    public void leagueRoundsPairEveryTwoTeamsOnceAtEachGround() throws Exception {
        // 20 teams over 38 rounds; the result screen flips bit 8 every round of this league
        start(256, 6);
        boolean[][] met = new boolean[20][20];
        for (int round = 0; round < 38; round++) {
            set("currentLevel", round);
            set("competitionFlags", (byte) (4 | (round & 1) << 3));
            byte[] fixtures = (byte[]) call("buildRoundRobinOrder", 10);
            for (int i = 0; i < 20; i += 2) {
                // met is indexed [home][away]. 38 rounds of 10 fill all 20 × 19 = 380 ordered
                // pairs, so no repeat means each pair meets once at each ground.
                assertFalse(met[fixtures[i]][fixtures[i + 1]]);
                met[fixtures[i]][fixtures[i + 1]] = true;
            }
        }
    }

    @Test
    public void groupsPlaceOnTheMutualResultsAtTheLastGroupRound() throws Exception {
        // the big tournament's groups of four, with mutual records
        start(2048, 4);
        // group A: 0 and 1 level on points; 0 won their games against each other, 1 has the
        // better goal difference
        result(0, 1, 1, 0);
        result(1, 0, 0, 0);
        result(1, 2, 5, 0);
        result(3, 0, 4, 0);
        // group B: 4 and 5 level on points and on their mutual goals; 5 scored the away goal
        result(4, 5, 2, 1);
        result(5, 4, 1, 0);
        result(4, 6, 3, 0);
        result(5, 7, 1, 0);
        set("currentLevel", 0);
        call("sortStandings", 0, 4);
        // Before the last group round the plain table rules: 0 and 1 have 4 points each, and 1 is
        // +4 to 0's -3.
        assertArrayEquals(new byte[] {1, 0, 3, 2}, first(4));
        set("currentLevel", (Integer) get("groupRounds") - 1);
        // At the last group round 0 goes above 1 on their mutual record (a win and a draw). 5 goes
        // above 4 on the away goal, though 4's difference is better (+3 to +1).
        call("sortStandings", 0, 4);
        call("sortStandings", 4, 8);
        assertArrayEquals(new byte[] {0, 1, 3, 2, 5, 4, 7, 6}, first(8));
    }

    @Test
    public void twoLeggedTiesGoOnAggregateThenAwayGoals() throws Exception {
        // rows of three: ties won, goals at home, goals away; the second leg is played at row 0
        set("competitionFlags", (byte) 14);
        // 14 and 6 differ only in bit 3.
        assertTrue((Boolean) call("decidesByAggregate"));
        set("competitionFlags", (byte) 6);
        assertFalse((Boolean) call("decidesByAggregate"));
        // first leg at row 3's ground, then the second leg's score for row 0 and row 3
        assertEquals(0, tie(1, 2, 1, 0, false));
        assertEquals(1, tie(3, 0, 1, 2, false));
        // Level on 2-2, row 0 wins on its one away goal; bit 0x20 marks an away-goals win.
        assertEquals(0x20, tie(2, 1, 1, 0, false));
        // Level on 1-1, row 3's away goal wins: 0x20 with bit 0 for row 3.
        assertEquals(0x21, tie(0, 0, 1, 1, false));
        // Level on aggregate and on away goals gives -1.
        assertEquals(-1, tie(1, 1, 1, 1, false));
        // a simulated second leg is already in the rows
        assertEquals(0x20, tie(2, 1, 1, 0, true));
    }

    @Test
    public void knockoutRoundsEndAtTheFinal() throws Exception {
        // a cup of 16, single legs: the final is round 3 of 4, and winning it reaches roundCount
        start(512, 6);
        // 16 teams halve to 1 in four rounds, numbered 0 to 3.
        assertEquals(4, get("roundCount"));
        set("currentLevel", 2);
        ((int[]) get("cursorState"))[12] = 0;
        call("advanceRound", false);
        assertEquals(3, get("currentLevel"));
        // Reaching the final sets cursorState[12] to 1.
        assertEquals(1, ((int[]) get("cursorState"))[12]);
        call("advanceRound", false);
        assertEquals(4, get("currentLevel"));
        // in two-legged rounds only the second leg moves the cup on
        start(2048, 4);
        set("competitionFlags", (byte) 0x36);
        set("currentLevel", 6);
        // The first leg sets bit 3 (0x36 to 0x3e) and leaves the round as it was.
        call("advanceRound", false);
        assertEquals(6, get("currentLevel"));
        assertEquals(0x3e, (byte) get("competitionFlags"));
        call("advanceRound", false);
        assertEquals(7, get("currentLevel"));
        // The second leg clears bit 3 again and moves the round on.
        assertEquals(0x36, (byte) get("competitionFlags"));
    }

    // A knockout tie: the first leg home - away at row 3's ground, then row 0's and row 3's goals
    // in the second leg at row 0's, passed along or, when simulated, added to the rows first.
    private static int tie(int firstHome, int firstAway, int secondHome, int secondAway, boolean simulated)
            throws Exception {
        short[] rows = new short[6];
        // Rows are three shorts a team: ties won, home goals, away goals.
        rows[3 + 1] = (short) firstHome;
        rows[0 + 2] = (short) firstAway;
        int[] second = new int[] {secondHome, secondAway};
        if (simulated) {
            rows[0 + 1] = (short) secondHome;
            rows[3 + 2] = (short) secondAway;
            second = null;
        }
        set("teamTallies", rows);
        return (Integer) call("compareAggregate", 0, 3, second);
    }

    private static void start(int mode, int cup) throws Exception {
        set("screenMode", (short) mode);
        set("cupType", cup);
        set("currentLevel", 0);
        call("initCompetitionTables", (byte) -1);
    }

    // One match: the table rows and, in groups with mutual records, the pair record
    private static void result(int home, int away, int homeGoals, int awayGoals) throws Exception {
        // addResult takes table row offsets, seven shorts a team.
        call("addResult", home * 7, away * 7, (short) homeGoals, (short) awayGoals);
        // Bit 1 of competitionFlags marks groups that keep mutual records.
        if (((Byte) get("competitionFlags") & 2) != 0) {
            call("recordPairResult", home, away, (short) homeGoals, (short) awayGoals);
        }
    }

    private static byte[] first(int n) throws Exception {
        return java.util.Arrays.copyOf((byte[]) get("teamOrder"), n);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set widens but does not narrow, so callers pass (byte) and (short) values for byte
        // and short fields.
        f.set(null, value);
    }

    private static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            // This matches on name and argument count only. Method.invoke does not narrow either,
            // hence the casts in the arguments.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
