import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: the career ladder with a custom team (screen mode 4096). */
public class LadderTest {
    @Test
    public void theEditedSquadIsKeptAndAWinClimbsTheLadder() throws Exception {
        Emulator e = new Emulator().start();
        // first run: language, controls, sound off, title, main menu, Play
        assertEquals(0, e.await(0, 600));
        e.press(Emulator.FIRE);
        assertEquals(2, e.await(2, 100));
        e.press(Emulator.FIRE);
        assertEquals(1, e.await(1, 100));
        e.press(Emulator.FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
        e.frames(10).press(Emulator.FIRE);
        assertEquals(6, e.await(6, 100));
        // the ladder, a squad from the first template (every skill 6, no points), its first player
        e.frames(5).press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(78, e.await(78, 100));
        e.press(Emulator.FIRE);
        assertEquals(79, e.await(79, 100));
        e.press(Emulator.FIRE);
        assertEquals(80, e.await(80, 100));
        // a point taken off the first skill goes to the second; a second point is not there, so
        // that skill goes round to 0 rather than past 7, and back to 7
        int[] settings = (int[]) e.field("GameCanvas", "cursorState");
        e.press(Emulator.LEFT, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
        assertEquals(5, settings[22]);
        assertEquals(0, settings[24]);
        e.press(Emulator.LEFT);
        assertEquals(7, settings[24]);
        // rename (eighth row): the first letter one on in the charset, P to Q
        e.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(81, e.await(81, 100));
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(80, e.await(80, 100));
        // done (the last row, up from the first), and the left soft key saves the squad
        e.press(Emulator.UP, Emulator.FIRE);
        assertEquals(79, e.await(79, 100));
        e.press(Emulator.LEFT_SOFT);
        assertEquals(57, e.await(57, 100));
        assertEquals(78, e.await(78, 100));
        byte[] et = e.records.openRecordStore("et", false).getRecord(1);
        assertEquals(0x66, et[6] & 0xff);
        assertEquals(0x66, et[7] & 0xff);
        assertEquals(0x75, et[8] & 0xff);
        assertEquals(10, et[54]);
        assertEquals("Qlayer 513", new String(et, 55, 10));

        // a restart continues the saved squad (28, second row) and shows it kept
        e.start();
        assertEquals(1, e.await(1, 600));
        e.press(Emulator.FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
        e.frames(10).press(Emulator.FIRE);
        assertEquals(6, e.await(6, 100));
        e.frames(5).press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(28, e.await(28, 100));
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(78, e.await(78, 100));
        e.press(Emulator.FIRE);
        assertEquals(79, e.await(79, 100));
        Object player = ((Object[]) e.field("GameCanvas", "cells"))[0];
        assertEquals("Qlayer 513", player.getClass().getField("label").get(player));
        assertArrayEquals(new byte[] {5, 7, 6, 6, 6, 6}, (byte[]) player.getClass().getField("statusBytes").get(player));
    }
}
