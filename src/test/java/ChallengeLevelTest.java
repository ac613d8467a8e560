import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 8: challenge levels, and the rules that end them. */
public class ChallengeLevelTest {
    /**
     * The fields are private statics of GameCanvas, reached by reflection.
     */
    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    // How a level ends (GameCanvas.checkLevelEnd): by time once its last period is over, lost; at
    // the final whistle by its objective.
    @Test
    public void aLevelEndsByTimeAfterItsLastPeriodAndIsWonByItsObjective() throws Exception {
        // Mode 8 is the challenge levels' mode, the one a started level shows below.
        GameCanvas.screenMode = 8;
        GameCanvas.playerIndex = 0;
        set("conditionIndex", 1);
        // Half time of a level that lasts the match: the clock stands at 45 minutes, play goes on
        GameState.mode = 1;
        GameState.elapsed = 29700 / 18;
        assertFalse(GameCanvas.checkLevelEnd(false));
        // Full time: over and lost
        GameState.mode = 2;
        GameState.elapsed = 0;
        set("levelWon", true);
        // levelWon is set to true first, so the next assert shows that the time-out clears it.
        assertTrue(GameCanvas.checkLevelEnd(false));
        assertEquals(Boolean.FALSE, get("levelWon"));
        // 85 is the screen the game goes to once a level has ended.
        assertEquals(85, get("nextScreen"));

        // The objectives at the final whistle, 3-1 up: a win, a win scoring 3, not 4, not by three
        GameState.scores[0] = 3;
        GameState.scores[1] = 1;
        // Bit 0 of matchFlags is the side that won; 0 is the player's side here.
        GameState.matchFlags = 0;
        set("locationIndex", 0);
        assertTrue(GameCanvas.checkLevelEnd(true));
        assertEquals(Boolean.TRUE, get("levelWon"));
        set("locationIndex", 2);
        GameCanvas.checkLevelEnd(true);
        assertEquals(Boolean.TRUE, get("levelWon"));
        set("locationIndex", 3);
        GameCanvas.checkLevelEnd(true);
        assertEquals(Boolean.FALSE, get("levelWon"));
        set("locationIndex", 4);
        GameCanvas.checkLevelEnd(true);
        assertEquals(Boolean.FALSE, get("levelWon"));
        // The other side won
        GameState.matchFlags = 1;
        set("locationIndex", 0);
        GameCanvas.checkLevelEnd(true);
        assertEquals(Boolean.FALSE, get("levelWon"));

        // Outside the challenge levels nothing ends here
        GameCanvas.screenMode = 1;
        // The same states and scores under mode 1 give false both ways.
        assertFalse(GameCanvas.checkLevelEnd(false));
        assertFalse(GameCanvas.checkLevelEnd(true));
    }

    private static int cursor(Emulator e) {
        return ((Integer) e.field("GameCanvas", "cursorIndex")).intValue();
    }

    private static void toLevels(Emulator e) {
        e.press(Emulator.FIRE);
        // Screen 6 is the menu that the levels entry (84) is reached from.
        assertEquals(6, e.await(6, 100));
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(84, e.await(84, 100));
    }

    @Test
    public void winningALevelUnlocksTheNextForGood() throws Exception {
        Emulator e = new Emulator().start();
        assertEquals(0, e.await(0, 600));
        e.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
        // the tutorial that the first three plays would be is taken as seen
        e.set("GameCanvas", "stateByte", (byte) 3);
        toLevels(e);

        // level 2 is locked: the cursor stays on level 1, and the page of levels 6-10 starts nothing
        e.press(Emulator.DOWN);
        // DOWN cannot move onto a locked level.
        assertEquals(0, cursor(e));
        e.press(Emulator.RIGHT, Emulator.FIRE);
        e.frames(10);
        // The state stays 84: RIGHT and FIRE started nothing.
        assertEquals(84, e.state());
        e.press(Emulator.LEFT, Emulator.FIRE);
        assertEquals(85, e.await(85, 100));
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 300));
        assertEquals((short) 8, e.field("GameCanvas", "screenMode"));
        // the level starts in the second half: five goals up near the final whistle, with fire for
        // the kick-offs
        ((int[]) e.field("GameState", "scores"))[0] = 5;
        e.set("GameState", "elapsed", 3400);
        // The loop is capped at 600 steps of 2 frames. FIRE is pressed only while the play waits
        // in state 1.
        for (int i = 0; i < 600 && e.state() == 63; i++) {
            if (((Integer) e.field("GameState", "state")).intValue() == 1)
                e.press(Emulator.FIRE);
            e.frames(2);
        }
        assertEquals(85, e.state());
        // The unlock is both held in memory and written to byte 8 of the settings record.
        assertEquals((byte) 1, e.field("GameCanvas", "unlockedLevel"));
        assertEquals(1, e.records.openRecordStore("cnf", false).getRecord(1)[8]);
        e.press(Emulator.FIRE);
        assertEquals(84, e.await(84, 100));
        e.press(Emulator.DOWN);
        assertEquals(1, cursor(e));

        // after a restart level 2 is still open
        e.start();
        assertEquals(1, e.await(1, 600));
        e.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
        toLevels(e);
        e.press(Emulator.DOWN);
        assertEquals(1, cursor(e));
    }
}
