import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // Trophies are row 0, so the cursor has gone round to index 0.
        assertEquals(0, number(e, "cursorIndex"));
        e.press(FIRE);
        assertEquals(76, e.await(76, 100));
        // With no cup won, the first trophy page shows the empty place.
        assertEquals(EMPTY, pixel(e));
        e.press(BACK);
        assertEquals(58, e.await(58, 100));
        // the shooting records: markers of the default names, teams drawn from "/m" table 0, the
        // distances of scoreRecordValues
        e.press(DOWN, FIRE);
        assertEquals(73, e.await(73, 100));
        // recordTable is the game's own array; the copy keeps the defaults for building the
        // expected table after the new record.
        int[] shooting = table(e).clone();
        // The shooting defaults fall row by row, so a higher value ranks higher.
        defaults(shooting, 21499, 15420, 13602, 10513, 8250);
        e.press(BACK, BACK);
        assertEquals(5, e.await(5, 100));

        // the league (cup 0) won, its trophy screen; a single match won before opened the timed
        // challenge (unlock bit 2)
        e.set("GameCanvas", "unlockFlags", 2);
        e.set("GameCanvas", "screenMode", (short) 256);
        e.set("GameCanvas", "cupType", 0);
        // lastTime is read as a stack of screen states (see stack); 5 alone sends the trophy
        // screen back to the main menu.
        e.set("GameCanvas", "lastTime", 5L);
        e.set("GameCanvas", "nextScreen", 53);
        assertEquals(53, e.await(53, 100));
        e.press(FIRE);
        assertEquals(5, e.await(5, 100));

        // the last shot of a shooting challenge with team 1155 scored 14000, the third distance:
        // the new record (71), then the table with it in its place and the challenge's menu (72)
        e.set("GameCanvas", "screenMode", (short) 32);
        e.set("GameCanvas", "teamData", new int[][] {{1155, 0, 0, 0, 0}, null});
        e.set("GameState", "totalScore", 14000);
        // 57 is on top and 5 at the bottom: the value is ((5 << 7 | 69) << 7 | 73) << 7 | 57 =
        // 11625657.
        e.set("GameCanvas", "lastTime", stack(5, 69, 73, 57));
        e.set("GameCanvas", "nextScreen", 71);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(73, e.await(73, 100));
        // Each row is three ints: marker, team, value. The new record gets marker 5 and goes in as
        // row 2, between 15420 and 13602.
        int[] withRecord = new int[15];
        System.arraycopy(shooting, 0, withRecord, 0, 6);
        System.arraycopy(new int[] {5, 1155, 14000}, 0, withRecord, 6, 3);
        // Rows 2 and 3 move down one row; row 4 (8250) falls out of the five.
        System.arraycopy(shooting, 6, withRecord, 9, 6);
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
        // Seven steps left still show an empty page; the eighth reaches the league's page.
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
        int[] timed = table(e);
        defaults(timed, 134, 243, 349, 507, 715);
        // the ten holders are drawn from the whole of table 0, not only its first five teams
        List<Integer> firstFive = pool().subList(0, 5);
        boolean beyond = false;
        // At least one of the ten holders must lie outside the first five teams of table 0.
        for (int row = 0; row < 5; row++)
            beyond |= !firstFive.contains(shooting[3 * row + 1]) || !firstFive.contains(timed[3 * row + 1]);
        assertTrue(beyond);
    }

    @Test
    public void aFasterTimeTopsTheTimedTable() throws Exception {
        Emulator e = OptionsTest.toMainMenu();
        // the timed challenge ended in 100 ticks, under the best time (134): the new record goes
        // first and the slowest drops out, in the timed table ("fgc")
        e.set("GameCanvas", "screenMode", (short) 64);
        e.set("GameCanvas", "teamData", new int[][] {{1155, 0, 0, 0, 0}, null});
        e.set("GameState", "elapsedTicks", 100);
        e.set("GameCanvas", "lastTime", stack(5, 70, 74, 57));
        e.set("GameCanvas", "nextScreen", 71);
        assertEquals(71, e.await(71, 100));
        e.press(FIRE);
        assertEquals(74, e.await(74, 100));
        // The timed table ranks the lowest first, so 100 comes before 134 and takes row 0.
        assertArrayEquals(new int[] {5, 1155, 100}, Arrays.copyOf(table(e), 3));
        // Rows 1..4 hold the old rows 0..3. The slice starts at row 0 so that defaults finds
        // markers 0..3 again, and 715 has dropped out.
        defaults(Arrays.copyOfRange(table(e), 3, 15), 134, 243, 349, 507);
    }

    // the teams of "/m" table 0: a count, then as many u16 "/o" offsets
    static List<Integer> pool() throws IOException {
        // Table 0 is the first team list, at offset 1290 of /m.
        DataInputStream in = new DataInputStream(RecordsTest.class.getResourceAsStream("/m"));
        in.skipBytes(1290);
        List<Integer> teams = new ArrayList<Integer>();
        // Only the count's entries are read, so the seeded list that follows table 0 is not part
        // of the pool.
        for (int n = in.readUnsignedByte(); n-- > 0;)
            teams.add(in.readUnsignedShort());
        return teams;
    }

    // rows of default records: the marker of their default name, a team of table 0, their value
    static void defaults(int[] rows, int... values) throws IOException {
        List<Integer> pool = pool();
        for (int row = 0; row < values.length; row++) {
            // Default rows keep their markers in order, 0 first; a moved row fails here.
            assertEquals(row, rows[3 * row]);
            assertTrue(pool.contains(rows[3 * row + 1]));
            assertEquals(values[row], rows[3 * row + 2]);
        }
    }

    // the screen states as setNextState and pushState leave them, the last on top
    static long stack(int... states) {
        // Each state takes 7 bits, so states must lie in 0..127. A long holds nine states, and the
        // last one given ends up in the low bits.
        long stack = 0;
        for (int state : states)
            stack = stack << 7 | state;
        return stack;
    }

    static int[] table(Emulator e) {
        return (int[]) e.field("GameCanvas", "recordTable");
    }

    static int number(Emulator e, String name) {
        return ((Integer) e.field("GameCanvas", name)).intValue();
    }

    // the middle of the trophy's place
    static int pixel(Emulator e) {
        // A few frames let the screen redraw after the last key before the pixel is read.
        e.frames(3);
        // Only the RGB of the pixel at (88, 104) counts; alpha is masked off.
        return e.screen().getRGB(88, 104) & 0xffffff;
    }
}
