import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 1: the game starts, a first run asks for language, controls and sound, and the choices are kept. */
public class StartTest {
    @Test
    public void firstRunReachesTheMainMenuAndTheNextSkipsItsChoices() throws Exception {
        Emulator e = new Emulator().start();
        // the disclaimer and the splash pass by themselves
        assertEquals(0, e.await(0, 600));
        // a digit and the back key do nothing on the language list
        e.press('1', Emulator.RIGHT_SOFT);
        assertEquals(0, e.state());
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(2, e.await(2, 100));
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(1, e.await(1, 100));
        e.press(Emulator.FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(Emulator.FIRE);
        assertEquals(5, e.await(5, 100));

        // cnf: the version's hash, saved by state 2, language 1 (the second row), control scheme 1
        byte[] cnf = e.records.openRecordStore("cnf", false).getRecord(1);
        // The hash is a big-endian int from bytes 0..3; each & 0xff stops a negative byte from
        // sign-extending.
        int hash = (cnf[0] & 0xff) << 24 | (cnf[1] & 0xff) << 16 | (cnf[2] & 0xff) << 8 | cnf[3] & 0xff;
        // The saved hash is String.hashCode of the version string.
        assertEquals("1.0.0".hashCode(), hash);
        assertEquals(1, cnf[4]);
        assertEquals(1, cnf[5]);
        // Only bit 0 of byte 6 is checked; the other bits of that byte are free.
        assertEquals(1, cnf[6] & 1);

        // the main menu's labels are drawn in the font in the list from y 50
        e.frames(10);
        BufferedImage screen = e.screen();
        int white = 0;
        for (int y = 50; y < 134; y++)
            for (int x = 0; x < 100; x++)
                if ((screen.getRGB(x, y) & 0xffffff) == 0xffffff)
                    white++;
        assertTrue(white > 100);

        // up from the first row wraps to the last (quit, state 26); back returns to the menu
        e.press(Emulator.UP, Emulator.FIRE);
        assertEquals(26, e.await(26, 100));
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(5, e.await(5, 100));

        // a second start on the same records asks only for the sound, in the saved language; with
        // sound on, the title plays its music
        e.start();
        // A second start goes straight to state 1, skipping the language list (0) and the controls
        // (2).
        assertEquals(1, e.await(1, 600));
        assertEquals(3, ((Integer) e.field("GameCanvas", "previousScreen")).intValue());
        // The saved language, 1, comes back as cursorState[4].
        assertEquals(1, ((int[]) e.field("GameCanvas", "cursorState"))[4]);
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
    }
}
