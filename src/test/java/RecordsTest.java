import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 16: the records menu (58), the trophy cabinet (76) and the shooting and timed record tables
 * (73, 74). A competition won and a challenge ended are set up as their last screens find them (a
 * whole competition or challenge is too long to play here), and their own screens do the rest.
 */
public class RecordsTest {
    static final int DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;
    // the trophy and the empty place of "/k" as tools/MakeResources.java paints them
    static final int TROPHY = 0xc8a040, EMPTY = 0x505050;

    @Test
    public void tablesShowTheDefaultsThenTheNewRecordAndTheCabinetTheTrophyWon() throws Exception {
        Emulator e = OptionsTest.toMainMenu();
        // records are row 3 of the main menu; the timed records (row 2) stay locked, so down twice
        // goes round to the trophies
        e.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(58, e.await(58, 100));
        e.press(DOWN, DOWN);
        assertEquals(0, number(e, "cursorIndex"));
        e.press(FIRE);
        assertEquals(76, e.await(76, 100));
        assertEquals(EMPTY, pixel(e));
        e.press(BACK);
        assertEquals(58, e.await(58, 100));
        // the shooting records: markers of the default names, the first five teams of "/m" table 0,
        // the distances of scoreRecordValues
        e.press(DOWN, FIRE);
        assertEquals(73, e.await(73, 100));
        assertArrayEquals(new int[] {0, 0, 21499, 1, 165, 15420, 2, 330, 13602, 3, 495, 10513, 4, 660, 8250}, table(e));
        e.press(BACK, BACK);
        assertEquals(5, e.await(5, 100));

        // the league (cup 0) won, its trophy screen; a single match won before opened the timed
        // challenge (unlock bit 2)
        e.set("GameCanvas", "unlockFlags", 2);
        e.set("GameCanvas", "screenMode", (short) 256);
        e.set("GameCanvas", "cupType", 0);
        e.set("GameCanvas", "lastTime", 5L);
        e.set("GameCanvas", "nextScreen", 53);
        assertEquals(53, e.await(53, 100));
        e.press(FIRE);
        assertEquals(5, e.await(5, 100));

        // the last shot of a shooting challenge with team 1155 scored 14000, the third distance:
        // the new record (71), then the table with it in its place and the challenge's menu (72)
        e.set("GameCanvas", "screenMode", (short) 32);
        e.set("GameCanvas", "boardState", new int[][] {{1155, 0, 0, 0, 0}, null});
        e.set("GameState", "totalScore", 14000);
        e.set("GameCanvas", "lastTime", stack(5, 69, 73, 57));
        e.set("GameCanvas", "nextScreen", 71);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(73, e.await(73, 100));
        int[] withRecord = {0, 0, 21499, 1, 165, 15420, 5, 1155, 14000, 2, 330, 13602, 3, 495, 10513};
        assertArrayEquals(withRecord, table(e));
        e.press(FIRE);
        assertEquals(72, e.await(72, 100));

        // after a restart: the league's trophy on its page (8, left round from the first), the
        // record in the table, and the timed records open with their defaults
        e.toMainMenu();
        e.press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(58, e.await(58, 100));
        e.press(FIRE);
        assertEquals(76, e.await(76, 100));
        e.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(EMPTY, pixel(e));
        e.press(LEFT);
        assertEquals(8, number(e, "colWidth"));
        assertEquals(TROPHY, pixel(e));
        e.press(BACK);
        assertEquals(58, e.await(58, 100));
        e.press(DOWN, FIRE);
        assertEquals(73, e.await(73, 100));
        assertArrayEquals(withRecord, table(e));
        e.press(BACK);
        assertEquals(58, e.await(58, 100));
        e.press(DOWN, DOWN, FIRE);
        assertEquals(74, e.await(74, 100));
        assertArrayEquals(new int[] {0, 0, 134, 1, 165, 243, 2, 330, 349, 3, 495, 507, 4, 660, 715}, table(e));
    }

    @Test
    public void aFasterTimeTopsTheTimedTable() throws Exception {
        Emulator e = OptionsTest.toMainMenu();
        // the timed challenge ended in 100 ticks, under the best time (134): the new record goes
        // first and the slowest drops out, in the timed table ("fgc")
        e.set("GameCanvas", "screenMode", (short) 64);
        e.set("GameCanvas", "boardState", new int[][] {{1155, 0, 0, 0, 0}, null});
        e.set("GameState", "elapsedTicks", 100);
        e.set("GameCanvas", "lastTime", stack(5, 70, 74, 57));
        e.set("GameCanvas", "nextScreen", 71);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(74, e.await(74, 100));
        assertArrayEquals(new int[] {5, 1155, 100, 0, 0, 134, 1, 165, 243, 2, 330, 349, 3, 495, 507}, table(e));
    }

    // the screen states as setNextState and pushState leave them, the last on top
    static long stack(int... states) {
        long stack = 0;
        for (int state : states)
            stack = stack << 7 | state;
        return stack;
    }

    static int[] table(Emulator e) {
        return (int[]) e.field("GameCanvas", "playerTiming");
    }

    static int number(Emulator e, String name) {
        return ((Integer) e.field("GameCanvas", name)).intValue();
    }

    // the middle of the trophy's place
    static int pixel(Emulator e) {
        e.frames(3);
        return e.screen().getRGB(88, 104) & 0xffffff;
    }
}
