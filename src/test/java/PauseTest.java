import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 17 and the breaks of a match: pause, resume, replay, restart and quit; half time; full time. */
public class PauseTest {
    /**
     * Starts on settings saved by an earlier run: past the three first matches, which play as the
     * tutorial, and past the first win's unlock.
     */
    private static Emulator start() throws Exception {
        return new Emulator().returningPlayer(2).toMainMenu();
    }

    /** From the main menu a quick match, its walk-on skipped and the kick-off taken: the clock runs. */
    private static void kickOff(Emulator e) {
        e.press(Emulator.FIRE);
        assertEquals(6, e.await(6, 100));
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 600));
        e.press(Emulator.LEFT_SOFT);
        awaitPlay(e);
    }

    /** Presses fire until the ball is in play (match state 2) and the clock has run a little. */
    private static void awaitPlay(Emulator e) {
        // Requiring clock > 0 as well as state 2 means that play has really started; the loop
        // gives up after 40 presses.
        for (int i = 0; i < 40 && !(action(e) == 2 && clock(e) > 0); i++)
            e.press(Emulator.FIRE);
        assertEquals(2, action(e));
    }

    private static int clock(Emulator e) {
        return ((Integer) e.field("GameState", "elapsed")).intValue();
    }

    private static int action(Emulator e) {
        return ((Integer) e.field("GameState", "actionState")).intValue();
    }

    /** Puts the clock at the end of the period with its added time, so the period ends in play. */
    private static void endPeriod(Emulator e) {
        // With the period's full length and its added time on the clock, the period ends at the
        // next update.
        e.set("GameState", "elapsed", (Integer) e.field("GameState", "countLimit") + (Integer) e.field("GameState", "extraLimit"));
    }

    @Test
    public void pauseResumeReplayQuitAndRematch() throws Exception {
        Emulator e = start();
        kickOff(e);

        // the right soft key pauses: the clock stands; back resumes from where it stood
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(62, e.await(62, 200));
        int clock = clock(e);
        e.frames(20);
        // The clock must not move while the pause menu is open.
        assertEquals(clock, clock(e));
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(63, e.await(63, 200));
        e.frames(20);
        assertTrue(clock(e) > clock);
        // The upper bound shows that the clock resumed from where it stood rather than catching up
        // on the paused frames.
        assertTrue(clock(e) < clock + 100);

        // the phone pausing the game pauses the match too
        MIDletBridge.getMIDletAccess().pauseApp();
        // The two calls mirror the phone's interrupt: the game is left paused and then resumed.
        MIDletBridge.getMIDletAccess().startApp();
        assertEquals(62, e.await(62, 200));

        // the replay (second row) plays the last moments, and back returns to the pause menu
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(64, e.await(64, 200));
        assertEquals(Boolean.TRUE, e.field("GameState", "replaying"));
        e.frames(10);
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(62, e.await(62, 200));

        // quit match (the row above the last): no stays in the match, yes leaves for the main menu
        e.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(51, e.await(51, 200));
        e.press(Emulator.FIRE);
        assertEquals(62, e.await(62, 200));
        assertNotNull(e.field("GameState", "allUnits"));
        e.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(51, e.await(51, 200));
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(5, e.await(5, 100));

        // a new match: the first half ends in the half-time menu, whose first row plays on
        kickOff(e);
        endPeriod(e);
        assertEquals(48, e.await(48, 300));
        assertEquals(170, ((Integer) e.field("GameCanvas", "breakTitle")).intValue());
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 200));
        assertEquals(1, ((Integer) e.field("GameState", "mode")).intValue());

        // full time without extra time: the statistics, then (back) the result, whose first row is
        // the rematch, which starts a new match between the same teams
        ((int[]) e.field("GameCanvas", "cursorState"))[12] = 0;
        awaitPlay(e);
        endPeriod(e);
        assertEquals(49, e.await(49, 600));
        int team = ((int[][]) e.field("GameCanvas", "teamData"))[0][0];
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(52, e.await(52, 200));
        e.press(Emulator.FIRE);
        assertEquals(44, e.await(44, 100));
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 600));
        assertEquals(0, clock(e));
        // A rematch starts with both sides' goals at zero.
        assertEquals(0, ((int[]) e.field("GameState", "scores"))[0] + ((int[]) e.field("GameState", "scores"))[1]);
        assertEquals(team, ((int[][]) e.field("GameCanvas", "teamData"))[0][0]);
    }

    @Test
    public void restartPlaysTheSameTeamsAgain() throws Exception {
        // the timed challenge (mode 64) has the restart row; a quick match stands in for its match
        Emulator e = start();
        kickOff(e);
        // Forcing mode 64 makes the pause menu offer the restart row during a quick match.
        e.set("GameCanvas", "screenMode", (short) 64);
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(62, e.await(62, 200));
        // restart is the third row from the end
        e.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(75, e.await(75, 200));
        e.press(Emulator.DOWN, Emulator.FIRE);
        // the pre-match menu with both teams loaded again
        assertEquals(44, e.await(44, 100));
        e.frames(5);
        assertNotNull(e.field("GameCanvas", "squads"));
        assertEquals(44, e.state());
    }

    @Test
    public void aReplayOfARingNotYetFullStartsAtItsFirstFrame() throws Exception {
        // 109 frames recorded in the 110 slots: the oldest is slot 0, slot 109 is still empty
        GameState.initReplay();
        Field clear = GameState.class.getDeclaredField("recordHead");
        clear.setAccessible(true);
        // recordHead is private, so it is set by reflection, while recordedCount is assigned
        // directly.
        clear.setInt(null, 109);
        GameState.recordedCount = 109;
        GameState.beginPlayback(false);
        Field lock = GameState.class.getDeclaredField("playbackPos");
        lock.setAccessible(true);
        // Treating the ring as full would start playback at the head, slot 109, which is still
        // empty.
        assertEquals(0, lock.getInt(null));
    }
}
