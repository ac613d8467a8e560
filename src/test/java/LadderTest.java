import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 9: the career ladder with a custom team (screen mode 4096). */
public class LadderTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    @Test
    public void theEditedSquadIsKeptAndAWinClimbsTheLadderALossDoesNot() throws Exception {
        // Saved settings with no unlocks, so every restart goes straight to the sound question.
        Emulator e = new Emulator().returningPlayer(0);
        toPlayMenu(e);
        // the ladder, a squad from the first template (every skill 6, no points), its first player
        e.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(78, e.await(78, 100));
        e.press(FIRE);
        assertEquals(79, e.await(79, 100));
        e.press(FIRE);
        assertEquals(80, e.await(80, 100));
        // a point taken off the first skill goes to the second; a second point is not there, so
        // that skill goes round to 0 rather than past 7, and back to 7
        int[] settings = (int[]) e.field("GameCanvas", "cursorState");
        e.press(LEFT, DOWN, RIGHT, RIGHT);
        assertEquals(5, settings[22]);
        assertEquals(0, settings[24]);
        e.press(LEFT);
        assertEquals(7, settings[24]);
        // rename (eighth row): the first letter one on in the charset, P to Q
        e.press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(81, e.await(81, 100));
        e.press(DOWN, FIRE);
        assertEquals(80, e.await(80, 100));
        // done (the last row, up from the first), and the left soft key saves the squad
        e.press(UP, FIRE);
        assertEquals(79, e.await(79, 100));
        e.press(Emulator.LEFT_SOFT);
        assertEquals(57, e.await(57, 100));
        // Screen 57 moves on to 78 without any key.
        assertEquals(78, e.await(78, 100));
        // "et": the step 0, no points, the squad's ranks (each skill's squad total against its 15
        // thresholds in "/m": 95 passes 5 of 16, 32 ..., 96 and 97 pass 6), the first player's
        // skills and name
        byte[] et = e.records.openRecordStore("et", false).getRecord(1);
        // The points are a big-endian short in bytes 1 and 2, which is why a win below reads {1,
        // 0, 5}.
        assertArrayEquals(new byte[] {0, 0, 0, 0x06, 0x66, 0x65}, java.util.Arrays.copyOf(et, 6));
        assertEquals(0x66, et[6] & 0xff);
        assertEquals(0x66, et[7] & 0xff);
        // Bytes 6 to 8 read as 0x666675 hold the six skills four bits each, lowest first: 5, 7, 6,
        // 6, 6, 6, as read back below.
        assertEquals(0x75, et[8] & 0xff);
        // The name's length, 10, followed by that many bytes at 55: "Qlayer 513".
        assertEquals(10, et[54]);
        assertEquals("Qlayer 513", new String(et, 55, 10));

        // a restart continues the saved squad (28, second row) and shows it kept
        toPlayMenu(e);
        e.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(DOWN, FIRE);
        assertEquals(78, e.await(78, 100));
        e.press(FIRE);
        assertEquals(79, e.await(79, 100));
        Object player = ((Object[]) e.field("GameCanvas", "squads"))[0];
        assertEquals("Qlayer 513", player.getClass().getField("label").get(player));
        assertArrayEquals(new byte[] {5, 7, 6, 6, 6, 6}, (byte[]) player.getClass().getField("skills").get(player));

        // the ladder (78, second row): its first step, the kits, kick-off; the squad plays as saved
        e.press(BACK);
        assertEquals(78, e.await(78, 100));
        e.press(DOWN, FIRE);
        assertEquals(82, e.await(82, 100));
        e.press(FIRE);
        assertEquals(43, e.await(43, 100));
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));
        Object[] units = (Object[]) e.field("GameState", "allUnits");
        assertEquals("Qlayer 513", units[0].getClass().getField("label").get(units[0]));
        // Index 2 holds the opponent's name, the ladder's first step.
        assertEquals("Team 1", ((String[]) e.field("GameCanvas", "sideTeamNames"))[2]);
        // won: the result's first row (107) back to the ladder by way of 53 and 57, one step up
        // and 5 points more, saved
        endMatch(e, 1, 0);
        e.press(FIRE);
        assertEquals(53, e.await(53, 100));
        e.press(FIRE);
        assertEquals(57, e.await(57, 100));
        assertEquals(78, e.await(78, 100));
        et = e.records.openRecordStore("et", false).getRecord(1);
        // Step 1, and points 0x0005.
        assertArrayEquals(new byte[] {1, 0, 5}, java.util.Arrays.copyOf(et, 3));

        // lost against the next step (82, second row): back to the ladder (second row of 52)
        // with the step and the points as they were
        e.press(DOWN, FIRE);
        assertEquals(82, e.await(82, 100));
        e.press(DOWN, FIRE);
        assertEquals(43, e.await(43, 100));
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        endMatch(e, 0, 1);
        e.press(DOWN, FIRE);
        assertEquals(78, e.await(78, 100));
        assertEquals(1, e.field("GameCanvas", "currentLevel"));
        // headerValue is a short, so the expected value has to be boxed as a Short too; an int 5
        // would box to an Integer and not be equal.
        assertEquals((short) 5, e.field("GameCanvas", "headerValue"));
        et = e.records.openRecordStore("et", false).getRecord(1);
        assertArrayEquals(new byte[] {1, 0, 5}, java.util.Arrays.copyOf(et, 3));
    }

    // The match as it nears the final whistle with the given score: the clock at the second
    // half's last ticks, the opening walk skipped, the kick-off taken; at the whistle the
    // statistics (49) and, back from them, the result (52).
    static void endMatch(Emulator e, int own, int other) {
        assertEquals(63, e.await(63, 600));
        int[] scores = (int[]) e.field("GameState", "scores");
        // The scores are written into the game's live array, so the game counts them as scored.
        scores[0] = own;
        scores[1] = other;
        int half = (Integer) e.field("GameState", "countLimit");
        e.set("GameState", "mode", 1);
        // Set after mode, so the clock starts 5 ticks short of twice the half's length.
        e.set("GameState", "countLimit", 2 * half);
        e.set("GameState", "elapsed", 2 * half - 5);
        e.press(Emulator.LEFT_SOFT);
        // the kick-off, and a set piece of the player's side in the last ticks, wait for his key
        for (int i = 0; i < 100 && e.state() == 63; i++) {
            if (e.playWaits()) {
                e.press(FIRE);
            }
            e.frames(5);
        }
        // Waits up to 600 frames, since the final ticks and any added time still play out in real
        // time.
        assertEquals(49, e.await(49, 600));
        e.press(BACK);
        assertEquals(52, e.await(52, 100));
    }

    // from a (re)start to the play submenu
    static void toPlayMenu(Emulator e) throws Exception {
        // Restarts the MIDlet; the record store and its saved squad carry over.
        e.toMainMenu();
        e.press(FIRE);
        assertEquals(6, e.await(6, 100));
    }
}
