import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Jobs 2 and 3: a quick match loads, is played, runs to its end and returns to the menus. */
public class QuickMatchTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    /**
     * This reads the match's own state in GameState, which is not the screen state that e.state()
     * returns; the loop below needs both.
     */
    private static int matchState(Emulator e) {
        return ((Integer) e.field("GameState", "state")).intValue();
    }

    private static boolean replaying(Emulator e) {
        return ((Boolean) e.field("GameState", "replaying")).booleanValue();
    }

    @Test
    public void quickMatchIsPlayedToTheEndAndReturnsToTheMenus() throws Exception {
        // a returning player, with the shortest match length (0)
        Emulator e = new Emulator().returningPlayer(0).toMainMenu();
        // Play, then its first row: the quick match, which loads and starts
        e.press(FIRE);
        assertEquals(6, e.await(6, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 300));
        assertEquals(1, ((Short) e.field("GameCanvas", "screenMode")).intValue());

        // Moving, passing and shooting while the ball is in play or the kick-off waits
        // (each key only while the match is on screen, so that none of them goes on past half time)
        for (int i = 0; i < 40 && e.state() == 63; i++) {
            int state = matchState(e);
            // Keys go in only in match states 1 and 2 and outside a replay; at any other time
            // frames just pass, so no key reaches a replay or a stop.
            if ((state == 1 || state == 2) && !replaying(e)) {
                e.hold(RIGHT, 6);
                // The screen is checked before each step, because a hold can run into a break and
                // a key would then act on the break screen.
                if (e.state() == 63)
                    e.press(FIRE).hold(UP, 3);
                if (e.state() == 63)
                    e.hold(FIRE, 8).hold(DOWN, 3);
            } else {
                e.frames(5);
            }
        }

        // Then the match runs to its end; the player only restarts the play where the game waits
        // for his side (kick-offs, set pieces, the shoot-out) and goes on after each break (48)
        boolean halfTime = false;
        // The 3000 rounds bound the wait, so a match that never ends fails the assertions below
        // instead of hanging.
        for (int i = 0; i < 3000 && e.state() != 49; i++) {
            if (e.state() == 48) {
                // A break whose title is 170 counts as half time; the test needs at least one such
                // break before full time.
                halfTime |= ((Integer) e.field("GameCanvas", "breakTitle")).intValue() == 170;
                e.press(FIRE);
            } else if (e.playWaits()) {
                e.hold(FIRE, 8);
            } else {
                e.frames(5);
            }
        }
        assertTrue(halfTime);
        // Full time: the statistics, then the result with the score
        assertEquals(49, e.state());
        assertEquals(16, ((Integer) e.field("GameState", "actionState")).intValue());
        // Read on the statistics screen; the sum of the two scores is the number of scorer entries
        // checked below.
        int[] scores = (int[]) e.field("GameState", "scores");
        e.press(BACK);
        assertEquals(52, e.await(52, 100));
        e.frames(5);
        // the goals of both sides are listed, each with its scorer
        Object[] scorers = (Object[]) e.field("GameState", "scorers");
        // Each goal must have a non-null scorer among the first scores[0] + scores[1] entries.
        for (int i = 0; i < scores[0] + scores[1]; i++)
            assertTrue(scorers[i] != null);
        // the score in the second font's yellow between the team names
        BufferedImage screen = e.screen();
        int yellow = 0;
        // The box x 76..99, y 34..47 must hold more than five pixels of exactly 0xffe040, with
        // alpha masked off, so a stray pixel does not pass.
        for (int y = 34; y < 48; y++)
            for (int x = 76; x < 100; x++)
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffe040)
                    yellow++;
        assertTrue(yellow > 5);

        // up from the first row wraps to the last, the main menu; leaving ends the match
        e.press(UP, FIRE);
        assertEquals(5, e.await(5, 100));
        // Leaving the match must drop the units and the squads, so both fields read null.
        assertNull(e.field("GameState", "allUnits"));
        assertNull(e.field("GameCanvas", "squads"));
    }
}
