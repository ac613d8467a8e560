import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ChallengeLevelTest {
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

    // How a level ends (GameCanvas.processInput): by time once its last period is over, lost; at
    // the final whistle by its objective.
    @Test
    public void aLevelEndsByTimeAfterItsLastPeriodAndIsWonByItsObjective() throws Exception {
        GameCanvas.screenMode = 8;
        GameCanvas.playerIndex = 0;
        set("conditionIndex", 1);
        // Half time of a level that lasts the match: the clock stands at 45 minutes, play goes on
        GameState.mode = 1;
        GameState.elapsed = 29700 / 18;
        assertFalse(GameCanvas.processInput(false));
        // Full time: over and lost
        GameState.mode = 2;
        GameState.elapsed = 0;
        set("isMoving", true);
        assertTrue(GameCanvas.processInput(false));
        assertEquals(Boolean.FALSE, get("isMoving"));
        assertEquals(85, get("nextScreen"));

        // The objectives at the final whistle, 3-1 up: a win, a win scoring 3, not 4, not by three
        GameState.scores[0] = 3;
        GameState.scores[1] = 1;
        GameState.delayTicks = 0;
        set("locationIndex", 0);
        assertTrue(GameCanvas.processInput(true));
        assertEquals(Boolean.TRUE, get("isMoving"));
        set("locationIndex", 2);
        GameCanvas.processInput(true);
        assertEquals(Boolean.TRUE, get("isMoving"));
        set("locationIndex", 3);
        GameCanvas.processInput(true);
        assertEquals(Boolean.FALSE, get("isMoving"));
        set("locationIndex", 4);
        GameCanvas.processInput(true);
        assertEquals(Boolean.FALSE, get("isMoving"));
        // The other side won
        GameState.delayTicks = 1;
        set("locationIndex", 0);
        GameCanvas.processInput(true);
        assertEquals(Boolean.FALSE, get("isMoving"));

        // Outside the challenge levels nothing ends here
        GameCanvas.screenMode = 1;
        assertFalse(GameCanvas.processInput(false));
        assertFalse(GameCanvas.processInput(true));
    }
}
