import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 10 and 11: the mini-games (shooting challenge, penalties, timed challenge) played to their
 * results, the record tables "fkc" and "fgc", and the shooting challenge saved and continued.
 */
public class MiniGamesTest {
    /**
     * The right soft key is the one that backs out of menus and pauses a match.
     */
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    @Test
    public void shootingChallengeScoresStagesEntersAHighTotalAndContinuesASavedChallenge() throws Exception {
        Emulator e = start(0);
        toMiniGames(e);
        // shooting challenge: the first team of the first group, its last substitute as the
        // shooter (he takes player 10's place), the set-up
        e.press(FIRE);
        assertEquals(41, e.await(41, 100));
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        String[] group = (String[]) e.field("GameCanvas", "defaultLabels");
        e.press(FIRE);
        assertEquals(68, e.await(68, 100));
        // back from the shooter choice shows the own group's teams again, then the shooter choice
        e.press(BACK);
        assertEquals(42, e.await(42, 100));
        e.frames(2);
        assertEquals(344, get(e, "GameCanvas", "titleLabel"));
        assertArrayEquals(group, (String[]) e.field("GameCanvas", "defaultLabels"));
        e.press(FIRE);
        assertEquals(68, e.await(68, 100));
        // Up from the first row wraps round to the last row, the last substitute, who then stands
        // in slot 10.
        e.press(UP, FIRE);
        assertEquals(13, e.await(13, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        // Each mini-game runs in its own screen mode: 32 here, 64 for the timed challenge and 128
        // for penalties.
        assertEquals(32, ((Short) e.field("GameCanvas", "screenMode")).intValue());
        int team = ((int[][]) e.field("GameCanvas", "teamData"))[0][0];

        // a goal from the first spot gives the stage result, scored from distance, angle and time;
        // the next stage follows, and the pause menu saves the challenge there
        scoreStage(e);
        assertEquals(0, get(e, "GameState", "shotIndex"));
        int total = get(e, "GameState", "totalScore");
        assertTrue(total > 0);
        e.press(FIRE);
        assertEquals(63, e.await(63, 100));
        // The pause must come only after the stage index has moved to 1, so the save records the
        // second stage rather than the first; the loop gives up after 100 frames.
        for (int i = 0; i < 100 && get(e, "GameState", "shotIndex") != 1; i++)
            e.frames(1);
        e.frames(20);
        pauseMenuRow(e, 91);
        e.frames(5);
        byte[] saved = e.records.openRecordStore("fkcp", false).getRecord(1);
        assertEquals(1, saved[0]);
        // Byte 0 holds the stage reached and bytes 2 and 3 the total, high byte first; bytes 0x01
        // and 0x2c would read as 300.
        assertEquals(total, (saved[2] & 0xff) << 8 | saved[3] & 0xff);

        // after a restart the challenge goes on at its stage and total, with its shooter
        e.start();
        toMiniGames(e);
        e.press(FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(63, e.await(63, 600));
        assertEquals(1, get(e, "GameState", "shotIndex"));
        assertEquals(total, get(e, "GameState", "totalScore"));
        assertEquals(team, ((int[][]) e.field("GameCanvas", "teamData"))[0][0]);
        assertEquals(10, get(e, "GameState", "takerIndex"));
        // Slot 10 now holds the last substitute, so the shooter survived the restart along with
        // the team.
        assertEquals("Player 16", label(((Object[]) e.field("GameState", "allUnits"))[10]));

        // restarted from the pause menu, it begins at the first stage again; as the last of the
        // twenty stages, a total between the second and third records comes in third, and the
        // fifth record drops out
        pauseMenuRow(e, 68);
        assertEquals(75, e.await(75, 100));
        e.press(DOWN, FIRE);
        assertEquals(13, e.await(13, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        assertEquals(0, get(e, "GameState", "shotIndex"));
        scoreStage(e);
        // These set-ups make this stage the last one and put the total at 14000, which lies
        // between the records 15420 and 13602.
        e.set("GameState", "shotIndex", get(e, "GameState", "stageCount") - 1);
        e.set("GameState", "totalScore", 14000);
        e.press(FIRE);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(73, e.await(73, 100));
        byte[] totals = e.records.openRecordStore("fkc", false).getRecord(1);
        assertArrayEquals(new int[] {21499, 15420, 14000, 13602, 10513}, values(totals));
        // the player's own row (marker 5) with the player's team
        assertEquals(5, totals[10]);
        // The third row starts at byte 10 (2 * 5): its marker comes first, then the team in bytes
        // 11 and 12, high byte first.
        assertEquals(team, (totals[11] & 0xff) << 8 | totals[12] & 0xff);
        e.press(FIRE);
        assertEquals(72, e.await(72, 100));

        // the record stands after a restart
        e.start();
        // The restart must reach the main menu before the table is read, so that a load at
        // start-up is covered too.
        assertEquals(5, toMainMenu(e));
        assertArrayEquals(totals, e.records.openRecordStore("fkc", false).getRecord(1));
    }

    @Test
    public void timedChallengeUnlocksWithAWonMatchAndKeepsOnlyTimesUnderTheFifthRecord() throws Exception {
        // without a won match the timed challenge is locked: up from the first row skips it
        Emulator e = start(0);
        toMiniGames(e);
        e.press(UP);
        // The cursor lands on row 1 and not on row 0's neighbour above, which shows the locked row
        // is skipped.
        assertEquals(1, get(e, "GameCanvas", "cursorIndex"));

        // a player who has won a match (unlock bit 2 in "cnf") finds it open
        e = start(2);
        toMiniGames(e);
        e.press(UP, FIRE);
        assertEquals(41, e.await(41, 100));
        assertEquals(64, ((Short) e.field("GameCanvas", "screenMode")).intValue());
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));

        // a goal after 300 ticks comes in third of the times, and the fifth drops out
        goalAfter(e, 300);
        assertEquals(70, e.await(70, 200));
        e.press(FIRE);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(74, e.await(74, 100));
        byte[] times = e.records.openRecordStore("fgc", false).getRecord(1);
        int[] values = values(times);
        assertEquals(5, times[10]);
        // The clock may pass 300 by a few ticks before the goal counts, but the time must stay
        // under the old third record, 349.
        assertTrue(values[2] >= 300 && values[2] < 349);
        // The old fifth record has dropped out; the old third and fourth records have each moved
        // down one row.
        assertArrayEquals(new int[] {134, 243, values[2], 349, 507}, values);
        e.press(FIRE);
        assertEquals(72, e.await(72, 100));

        // again, with a goal slower than the fifth time: the result, then straight to the menu's
        // table, which is unchanged
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        goalAfter(e, 800);
        assertEquals(70, e.await(70, 200));
        e.press(FIRE);
        assertEquals(74, e.await(74, 100));
        // The table is compared byte for byte, so a time slower than the fifth record changes
        // neither the values nor the markers.
        assertArrayEquals(times, e.records.openRecordStore("fgc", false).getRecord(1));
    }

    @Test
    public void penaltiesArePlayedToTheResult() throws Exception {
        Emulator e = start(0);
        toMiniGames(e);
        // penalties: own team and opponent, kits, set-up
        e.press(DOWN, FIRE);
        assertEquals(41, e.await(41, 100));
        assertEquals(128, ((Short) e.field("GameCanvas", "screenMode")).intValue());
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(FIRE);
        assertEquals(41, e.await(41, 100));
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(DOWN, FIRE);
        assertEquals(43, e.await(43, 100));
        e.press(FIRE);
        assertEquals(13, e.await(13, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        // the player's side shoots with a held fire key when its taker is up; the other side's
        // kicks and the keepers play by themselves
        for (int i = 0; i < 400 && e.state() == 63; i++) {
            if (get(e, "GameState", "state") == 15 && get(e, "GameState", "side") == 0)
                e.hold(FIRE, 6);
            e.frames(3);
        }
        assertEquals(52, e.await(52, 100));
        // both sides took their kicks: each kick leaves its result in bits 8 up of the side's count
        int[] scores = (int[]) e.field("GameState", "scores");
        assertTrue(scores[2] >> 8 != 0 && scores[3] >> 8 != 0);
    }

    // Starts the game on the settings of a player past the first run and its tutorials, with the
    // given unlock bits, and waits for the sound question.
    private static Emulator start(int unlocks) throws Exception {
        Emulator e = new Emulator().returningPlayer(unlocks);
        e.start();
        return e;
    }

    private static int toMainMenu(Emulator e) {
        assertEquals(1, e.await(1, 600));
        // sound off, the title, the main menu
        e.press(DOWN, FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(FIRE);
        return e.await(5, 100);
    }

    // From the start to the mini-games menu: play, then the last row of the play menu
    private static void toMiniGames(Emulator e) {
        // If the caller is already on the main menu, the start-up screens are skipped.
        if (e.state() != 5)
            assertEquals(5, toMainMenu(e));
        e.press(FIRE);
        assertEquals(6, e.await(6, 100));
        // Up from the first row wraps round to the last row, the mini-games.
        e.press(UP, FIRE);
        assertEquals(67, e.await(67, 100));
    }

    // Shoots from the stage's spot, the fire key held a little longer each time, until a goal
    // brings the stage result
    private static void scoreStage(Emulator e) {
        // Hold lengths cycle through 4, 5 and 6 frames (attempt % 3), so a miss is followed by a
        // different strength; twelve attempts give each length four tries.
        for (int attempt = 0; attempt < 12 && e.state() != 69; attempt++) {
            // The loop waits for the shot to be ready (state 10, step 3). Every wait is bounded,
            // so a stuck game fails at the final assert instead of hanging.
            for (int i = 0; i < 200 && (get(e, "GameState", "state") != 10 || get(e, "GameState", "stateStep") != 3); i++)
                e.frames(1);
            e.hold(FIRE, 4 + attempt % 3);
            // This waits until the kick has been decided (state 13) or the screen has left the
            // match.
            for (int i = 0; i < 200 && e.state() == 63 && get(e, "GameState", "state") != 13; i++)
                e.frames(1);
            // The result of this wait is ignored: after a miss the screen stays at 63 and the next
            // attempt follows.
            e.await(69, 80);
        }
        assertEquals(69, e.state());
    }

    // In open play of the timed challenge, lets the clock read the given ticks and puts the ball
    // into the goal that the player attacks
    private static void goalAfter(Emulator e, int ticks) {
        // The offset is taken only once the clock is running, so the jump below is measured from a
        // live count.
        for (int i = 0; i < 200 && get(e, "GameState", "elapsedTicks") == 0; i++)
            e.frames(1);
        // Moving paintCount by the gap moves the clock by the same amount: with paintCount 500, 12
        // ticks elapsed and a target of 300, paintCount becomes 788.
        e.set("GameCanvas", "paintCount", get(e, "GameCanvas", "paintCount") + ticks - get(e, "GameState", "elapsedTicks"));
        // The ball is placed only once the clock reads at least the target and open play (state 2)
        // has resumed, so the goal's time is never under the target.
        for (int i = 0; i < 200 && (get(e, "GameState", "elapsedTicks") < ticks || get(e, "GameState", "state") != 2); i++)
            e.frames(1);
        e.set("RaceCourse", "posX", 13700);
        e.set("RaceCourse", "posY", 0);
        e.set("RaceCourse", "posZ", 100);
    }

    // Pauses the match and confirms the pause menu's row of the given item
    private static void pauseMenuRow(Emulator e, int item) {
        e.press(BACK);
        assertEquals(62, e.await(62, 100));
        // Rows are found by their item code rather than their position, so the helper works
        // whatever rows the pause menu shows.
        while (((short[]) e.field("GameCanvas", "cellCodes"))[get(e, "GameCanvas", "cursorIndex")] != item)
            e.press(DOWN);
        e.press(FIRE);
    }

    private static String label(Object car) throws Exception {
        java.lang.reflect.Field f = car.getClass().getDeclaredField("label");
        f.setAccessible(true);
        return (String) f.get(car);
    }

    private static int get(Emulator e, String className, String name) {
        return ((Number) e.field(className, name)).intValue();
    }

    // The values of the five 5-byte records (marker, team offset, value)
    private static int[] values(byte[] records) {
        int[] values = new int[5];
        // Row i starts at byte i * 5, and its value sits in bytes 3 and 4 of the row, high byte
        // first; row 2's value is in bytes 13 and 14.
        for (int i = 0; i < 5; i++)
            values[i] = (records[i * 5 + 3] & 0xff) << 8 | records[i * 5 + 4] & 0xff;
        return values;
    }
}
