import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Job 12: free training and the tutorial, from the training menu. */
public class TrainingTest {
    private static int value(Emulator e, String className, String name) {
        return ((Integer) e.field(className, name)).intValue();
    }

    @Test
    public void freeTrainingAndTheTutorialPlay() throws Exception {
        Emulator e = new Emulator().start();
        assertEquals(0, e.await(0, 600));
        // Four fires take each first-run screen at its first row and end on the main menu.
        e.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertEquals(5, e.await(5, 100));

        // free training: a team, the set-up, then the player's kick sets the ball rolling
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(83, e.await(83, 100));
        e.press(Emulator.FIRE);
        assertEquals(41, e.await(41, 100));
        e.press(Emulator.FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(Emulator.FIRE);
        assertEquals(13, e.await(13, 100));
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 300));
        assertEquals((short) 4, e.field("GameCanvas", "screenMode"));
        // The ball's x before the kick; after the kick it must differ.
        int ball = value(e, "RaceCourse", "posX");
        // At most 20 fires until the match state reaches 2, so a kick that never comes fails
        // instead of looping.
        for (int i = 0; i < 20 && value(e, "GameState", "state") != 2; i++)
            e.press(Emulator.FIRE);
        // Ten frames let the ball move off its spot.
        e.frames(10);
        assertNotEquals(ball, value(e, "RaceCourse", "posX"));

        // the tutorial, after a restart: no team is chosen for it, and fire does its first step
        e.start();
        assertEquals(1, e.await(1, 600));
        // The choices are kept, so only the sound screen and the title are left: two fires reach
        // the menu.
        e.press(Emulator.FIRE, Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(83, e.await(83, 100));
        // The tutorial's row goes straight from 83 to 13, with no team screen.
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(13, e.await(13, 100));
        e.press(Emulator.FIRE);
        assertEquals(63, e.await(63, 300));
        assertEquals((short) 16, e.field("GameCanvas", "screenMode"));
        // At most 20 fires; the first tutorial step must move levelIndex from 0 to 1.
        for (int i = 0; i < 20 && value(e, "GameState", "levelIndex") == 0; i++)
            e.press(Emulator.FIRE);
        assertEquals(1, value(e, "GameState", "levelIndex"));
    }
}
