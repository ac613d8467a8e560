import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 6 and 7: a competition of each kind is started, the player's match of its first round is
 * played, the other matches are simulated into its tables, and after a restart it continues from
 * the saved round.
 */
public class CompetitionTest {
    /**
     * BACK is the right soft key.
     */
    static final int DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    @Test
    public void leagueRoundIsPlayedSavedAndContinued() throws Exception {
        Emulator e = returningPlayer();
        competitions(e);
        // the league, the first of its variants, the first team of the list
        e.press(DOWN, FIRE);
        assertEquals(27, e.await(27, 100));
        startVariant(e, FIRE);
        assertEquals(37, e.await(37, 300));
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        // Taken before the restart, to show later that round two brings a new pairing.
        int opponent = opponent(e);
        byte[] results = playRound(e, true);

        // the table: every team has played once, the points are those of the results, in order
        e.press(FIRE);
        assertEquals(37, e.await(37, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        short[] table = checkTable(e, results, 16);
        int team = (Integer) e.field("GameCanvas", "playerTeam");
        assertRecord(e, "lg", 1);

        // a restart: the league continues from its table at the second round
        e.toMainMenu();
        competitions(e);
        e.press(DOWN, FIRE);
        // With a save present the menu opens at 28, not 27, and its second item continues the
        // saved competition.
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(37, e.await(37, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        assertEquals(team, e.field("GameCanvas", "playerTeam"));
        assertArrayEquals(table, (short[]) e.field("GameCanvas", "teamTallies"));
        toFixtures(e);
        assertNotEquals(opponent, opponent(e));
    }

    @Test
    public void twoPhaseLeagueKeepsTheOtherDivisionThroughARestart() throws Exception {
        Emulator e = returningPlayer();
        competitions(e);
        e.press(DOWN, DOWN, FIRE);
        assertEquals(27, e.await(27, 100));
        startVariant(e, FIRE);
        assertEquals(37, e.await(37, 300));
        // the 16 teams of the other division wait beside the table
        int[] division = ((int[]) e.field("GameCanvas", "pendingSlots")).clone();
        int[] teams = (int[]) e.field("GameCanvas", "teamEntries");
        for (int i = 0; i < 16; i++)
            for (int j = 0; j < 16; j++)
                assertNotEquals(teams[i * 3], division[j]);
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        byte[] results = playRound(e, true);
        e.press(FIRE);
        assertEquals(37, e.await(37, 100));
        short[] table = checkTable(e, results, 16);
        assertRecord(e, "sc", 4);

        e.toMainMenu();
        competitions(e);
        e.press(DOWN, DOWN, FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(37, e.await(37, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        assertArrayEquals(table, (short[]) e.field("GameCanvas", "teamTallies"));
        assertArrayEquals(division, (int[]) e.field("GameCanvas", "pendingSlots"));
        assertEquals(false, e.field("GameCanvas", "hasLoaded"));
    }

    @Test
    public void bigTournamentGroupsKeepTheirMutualRecordsThroughARestart() throws Exception {
        Emulator e = returningPlayer();
        // the big tournament from the main menu, its first cup, the first group of teams
        e.press(DOWN, FIRE);
        assertEquals(27, e.await(27, 100));
        e.press(FIRE);
        assertEquals(29, e.await(29, 100));
        e.press(FIRE);
        assertEquals(41, e.await(41, 100));
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(FIRE);
        assertEquals(38, e.await(38, 300));
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        byte[] results = playRound(e, true);
        byte[] fixtures = (byte[]) e.field("GameCanvas", "fixtures");
        e.press(FIRE);
        assertEquals(38, e.await(38, 100));
        short[] table = checkTable(e, results, 4);
        // each match's pair record in its group: three points up or down, or none, from the side
        // of the lower team
        byte[] pairs = ((byte[]) e.field("GameCanvas", "bracket")).clone();
        for (int i = 0; i < results.length >> 3; i++) {
            int home = fixtures[i << 1], away = fixtures[(i << 1) + 1];
            int low = Math.min(home, away), high = Math.max(home, away);
            // Each group of four has six pairs of three bytes, 18 in all. The pairs of the group's
            // teams 0, 1 and 2 start at 0, 9 and 15. Teams 5 and 7 give 18 + 9 + 3 = 30.
            int record = (low >> 2) * 18 + new int[] {0, 9, 15}[low & 3] + (high - low - 1) * 3;
            // +3 when the lower-numbered team won, -3 when it lost, 0 for a draw.
            int lead = Integer.signum(results[(i << 3) + 2] - results[(i << 3) + 3]) * (home == low ? 3 : -3);
            assertEquals(lead, pairs[record]);
        }
        assertRecord(e, "uefa", 8);

        e.toMainMenu();
        e.press(DOWN, FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(38, e.await(38, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        assertArrayEquals(table, (short[]) e.field("GameCanvas", "teamTallies"));
        assertArrayEquals(pairs, (byte[]) e.field("GameCanvas", "bracket"));
    }

    @Test
    public void cupTieIsDecidedAndTheBracketContinues() throws Exception {
        Emulator e = returningPlayer();
        competitions(e);
        e.press(FIRE);
        assertEquals(27, e.await(27, 100));
        // the knockout cups, the first of them: 16 teams, single ties
        startVariant(e, DOWN, FIRE, FIRE);
        assertEquals(36, e.await(36, 300));
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        int team = (Integer) e.field("GameCanvas", "playerTeam");
        byte[] results = playRound(e, false);
        byte[] fixtures = (byte[]) e.field("GameCanvas", "fixtures");
        checkTies(results, fixtures);
        // the bracket: the eight winners have one tie won, the losers none
        short[] ties = (short[]) e.field("GameCanvas", "teamTallies");
        for (int i = 0; i < results.length >> 3; i++) {
            // Byte 0 of a match's eight holds the winning team.
            int winner = results[i << 3];
            int loser = fixtures[(i << 1) + (fixtures[i << 1] == winner ? 1 : 0)];
            // Ties won is the first of each team's three shorts.
            assertEquals(1, ties[winner * 3]);
            assertEquals(0, ties[loser * 3]);
        }
        // The player's own tie can go either way, so both outcomes are checked.
        if (ties[team * 3] == 0) {
            // out in the first round: the cup is over and its save gone
            assertEquals(55, e.state());
            // Bit 2 of settings byte 10 is the cup's save.
            assertEquals(0, e.records.openRecordStore("cnf", false).getRecord(1)[10] & 2);
            return;
        }
        assertEquals(39, e.state());
        e.press(FIRE);
        assertEquals(36, e.await(36, 100));
        assertRecord(e, "cup", 2);

        // a restart: the cup continues from its bracket, the winners' ties kept
        e.toMainMenu();
        competitions(e);
        e.press(FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(36, e.await(36, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        assertArrayEquals(ties, (short[]) e.field("GameCanvas", "teamTallies"));
        toFixtures(e);
        // The eight winners make four ties in the second round.
        assertEquals(4, e.field("GameCanvas", "fixtureCount"));
    }

    /**
     * The rules of a competition's last round, with the player's result set where the match sets
     * it: the cup's final won gives the trophy, a league ended below the top is out, and either
     * ends the competition and its save. The other ties of the cup round that end level go to a
     * shoot-out.
     */
    @Test
    public void lastRoundsCrownTheWinnerOrPutThePlayerOut() throws Exception {
        Emulator e = returningPlayer();
        competitions(e);
        e.press(FIRE);
        assertEquals(27, e.await(27, 100));
        startVariant(e, DOWN, FIRE, FIRE);
        assertEquals(36, e.await(36, 300));
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        byte[] fixtures = (byte[]) e.field("GameCanvas", "fixtures");
        // the player's tie is the final (the fourth round), won 1-0
        e.set("GameCanvas", "currentLevel", 3);
        setResult(e, 1, 0);
        // the other ties are simulated with a seed that gives shoot-outs
        ((java.util.Random) e.field("FixedMath", "random")).setSeed(1);
        e.press(FIRE);
        assertEquals(53, e.await(53, 100));
        byte[] results = (byte[]) e.field("GameCanvas", "matchResults");
        checkTies(results, fixtures);
        int shootOuts = 0;
        // 16 in byte 1 marks a shoot-out.
        for (int i = 0; i < results.length; i += 8)
            if (results[i + 1] == 16)
                shootOuts++;
        assertTrue(shootOuts > 0);
        // the trophy of this cup is kept in the settings; the cup's save is gone
        byte[] cnf = e.records.openRecordStore("cnf", false).getRecord(1);
        // Bit 2 of settings byte 20 holds this cup's trophy.
        assertEquals(4, cnf[20] & 4);
        assertEquals(0, cnf[10] & 2);
        assertEquals(true, e.field("GameCanvas", "competitionOver"));
        e.press(FIRE);
        assertEquals(55, e.await(55, 100));

        // the league's last round, won, with another team on top of the table
        e.toMainMenu();
        competitions(e);
        e.press(DOWN, FIRE);
        assertEquals(27, e.await(27, 100));
        startVariant(e, FIRE);
        assertEquals(37, e.await(37, 300));
        e.press(FIRE);
        assertEquals(39, e.await(39, 100));
        int team = (Integer) e.field("GameCanvas", "playerTeam");
        ((short[]) e.field("GameCanvas", "teamTallies"))[(team + 1) % 16 * 7] = 40;
        // Another team gets 40 points, more than one win gives. Round 14 is the last of the 15 in
        // which 16 teams meet once.
        e.set("GameCanvas", "currentLevel", 14);
        setResult(e, 1, 0);
        e.press(FIRE);
        assertEquals(55, e.await(55, 100));
        assertEquals(true, e.field("GameCanvas", "competitionOver"));
        // Bit 0 of settings byte 10, the league's save, is cleared.
        assertEquals(0, e.records.openRecordStore("cnf", false).getRecord(1)[10] & 1);
    }

    // ---- the steps a player takes

    // A returning player (the shortest match length) at the main menu
    static Emulator returningPlayer() throws Exception {
        return new Emulator().returningPlayer(0).toMainMenu();
    }

    // From the main menu to the competitions (9)
    static void competitions(Emulator e) {
        e.press(FIRE);
        assertEquals(6, e.await(6, 100));
        e.press(DOWN, DOWN, FIRE);
        assertEquals(9, e.await(9, 100));
    }

    // From the settings (27): the variant's keys on the variant menus (29 and on), then the first
    // team of the list (42) and the draw (35)
    static void startVariant(Emulator e, int... keys) {
        e.press(FIRE);
        assertEquals(29, e.await(29, 100));
        e.press(keys);
        assertEquals(42, e.await(42, 100));
        e.press(FIRE);
        assertEquals(35, e.await(35, 100));
    }

    // On from a table to the fixtures (39), through the hub (31) once the round has scorers
    static void toFixtures(Emulator e) {
        e.press(FIRE);
        e.frames(5);
        if (e.state() == 31)
            e.press(FIRE);
        assertEquals(39, e.await(39, 100));
    }

    // The opponent of the player's team in the fixtures (39)
    static int opponent(Emulator e) {
        byte[] fixtures = (byte[]) e.field("GameCanvas", "fixtures");
        int match = (Integer) e.field("GameCanvas", "playerMatchIndex");
        int team = (Integer) e.field("GameCanvas", "playerTeam");
        // Fixtures are (home, away) pairs; the team that is not the player's is picked.
        return fixtures[(match << 1) + (fixtures[match << 1] == team ? 1 : 0)];
    }

    /**
     * The player's match from the fixtures (39): kits, kick-off, and the match runs, the player
     * restarting the play where it waits for his side, its clock brought to the end of each
     * period, to the statistics (49) and the result (52). Continue records the round, whose
     * results hold the player's score and one for every other match; they show next (39), unless
     * a lost tie ends a knockout (55), which a table round never does.
     */
    static byte[] playRound(Emulator e, boolean table) {
        e.press(FIRE);
        assertEquals(43, e.await(43, 100));
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        for (int i = 0; i < 1000 && e.state() != 49; i++) {
            int state = (Integer) e.field("GameState", "state");
            // A period ends at countLimit plus extraLimit.
            int end = (Integer) e.field("GameState", "countLimit") + (Integer) e.field("GameState", "extraLimit");
            if (e.state() == 48) {
                e.press(FIRE);
            } else if (state == 2 && (Integer) e.field("GameState", "elapsed") < end) {
                // The clock jumps to the end of the period instead of waiting for it.
                e.set("GameState", "elapsed", end);
            } else if (e.playWaits()) {
                // FIRE is held for 8 frames, long enough to restart the play.
                e.hold(FIRE, 8);
            } else {
                e.frames(5);
            }
        }
        e.press(BACK);
        assertEquals(52, e.await(52, 100));
        int[] score = (int[]) e.field("GameState", "scores");
        int home = score[0], away = score[1];
        e.press(FIRE);
        // The game waits up to 200 frames while screens 52 and 57 pass.
        for (int i = 0; i < 200 && (e.state() == 52 || e.state() == 57); i++)
            e.frames(1);
        // Table rounds always reach the fixtures; a knockout may end at 55.
        if (table)
            assertEquals(39, e.state());
        byte[] results = (byte[]) e.field("GameCanvas", "matchResults");
        int match = (Integer) e.field("GameCanvas", "playerMatchIndex");
        assertEquals(home, results[(match << 3) + 2]);
        assertEquals(away, results[(match << 3) + 3]);
        int fixtures = (Integer) e.field("GameCanvas", "fixtureCount");
        // Each match takes eight bytes in matchResults.
        assertEquals(fixtures << 3, results.length);
        for (int i = 0; i < fixtures; i++)
            assertTrue(results[(i << 3) + 2] >= 0 && results[(i << 3) + 3] >= 0);
        return results;
    }

    /**
     * The table after one round (seven shorts a team: points, won, drawn, lost, goals for and
     * against, difference): each team played once, the points add up to the results', and the
     * places (teamOrder) follow the points within each table of the given size.
     */
    static short[] checkTable(Emulator e, byte[] results, int size) {
        short[] table = (short[]) e.field("GameCanvas", "teamTallies");
        byte[] order = (byte[]) e.field("GameCanvas", "teamOrder");
        int points = 0;
        int expected = 0;
        for (int i = 0; i < results.length; i += 8)
            expected += results[i + 2] == results[i + 3] ? 2 : 3;
        for (int team = 0; team < order.length; team++) {
            int row = team * 7;
            // A team that played once has exactly one of won, drawn or lost.
            assertEquals(1, table[row + 1] + table[row + 2] + table[row + 3]);
            assertEquals(table[row + 1] * 3 + table[row + 2], table[row]);
            points += table[row];
            // The last place of each table is not compared with the first of the next.
            if (team % size != size - 1)
                assertTrue(table[order[team] * 7] >= table[order[team + 1] * 7]);
        }
        assertEquals(expected, points);
        return table;
    }

    // The player's match from the fixtures (39) to its result (52), with the score set
    static void setResult(Emulator e, int own, int other) {
        e.press(FIRE);
        assertEquals(43, e.await(43, 100));
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        // Jumping straight to screen 52 skips the play, so the score can be set directly.
        e.set("GameCanvas", "nextScreen", 52);
        assertEquals(52, e.await(52, 100));
        int side = (Integer) e.field("GameCanvas", "playerIndex");
        int[] scores = (int[]) e.field("GameState", "scores");
        scores[side] = own;
        scores[1 - side] = other;
        // bit 0: the side that won
        e.set("GameState", "matchFlags", own > other ? side : 1 - side);
    }

    /**
     * Every tie of a knockout round has its winner (byte 0 of its eight): the side with more goals,
     * or after a level tie (byte 1 marks the shoot-out) the side that won the shoot-out (bytes 4
     * and 5), which never ends level.
     */
    static void checkTies(byte[] results, byte[] fixtures) {
        for (int i = 0; i < results.length >> 3; i++) {
            int base = i << 3;
            int home = fixtures[i << 1], away = fixtures[(i << 1) + 1];
            int goals = results[base + 2] - results[base + 3];
            // A shoot-out only follows a level score, and then its own score decides.
            if (results[base + 1] == 16) {
                assertEquals(0, goals);
                goals = results[base + 4] - results[base + 5];
            }
            // A shoot-out never ends level.
            assertNotEquals(0, goals);
            assertEquals(goals > 0 ? home : away, results[base]);
        }
    }

    // The competition's record store holds the round reached, and the settings say it is saved
    static void assertRecord(Emulator e, String name, int bit) throws Exception {
        // Byte 1 of the record is 1 after the first round.
        assertEquals(1, e.records.openRecordStore(name, false).getRecord(1)[1]);
        assertEquals(bit, e.records.openRecordStore("cnf", false).getRecord(1)[10] & bit);
    }
}
