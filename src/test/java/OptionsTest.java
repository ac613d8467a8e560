import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 13, 14, 15 and 19: settings, language, help and about, and quitting, from the main menu. */
public class OptionsTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    /** A first run to the main menu: English, the first controls, sound off. */
    static Emulator toMainMenu(String... properties) throws Exception {
        Emulator e = new Emulator(properties).start();
        assertEquals(0, e.await(0, 600));
        e.press(FIRE);
        assertEquals(2, e.await(2, 100));
        e.press(FIRE);
        assertEquals(1, e.await(1, 100));
        e.press(FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(FIRE);
        assertEquals(5, e.await(5, 100));
        return e;
    }

    static int[] settings(Emulator e) {
        return (int[]) e.field("GameCanvas", "cursorState");
    }

    static String[] texts(Emulator e) {
        return (String[]) e.field("GameCanvas", "strings");
    }

    static int number(Emulator e, String name) {
        return ((Integer) e.field("GameCanvas", name)).intValue();
    }

    /** The rightmost text pixel (white or yellow) of the screen's rows from y0 to y1, -1 if none. */
    static int rightEdge(Emulator e, int y0, int y1) {
        BufferedImage screen = e.screen();
        int edge = -1;
        for (int y = y0; y < y1; y++)
            for (int x = 0; x < 176; x++)
                if ((screen.getRGB(x, y) & 0xc0c000) == 0xc0c000)
                    edge = Math.max(edge, x);
        return edge;
    }

    @Test
    public void settingsAreSavedWhenLeftAndKeptByARestart() throws Exception {
        Emulator e = toMainMenu();
        // the options are row 4 of the main menu
        e.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(14, e.await(14, 100));
        // match length 1 to 2; difficulty 0 back round its bound to 2; controls (row 4) 0 to 1
        e.press(RIGHT, DOWN, LEFT, DOWN, DOWN, DOWN, RIGHT);
        assertEquals(2, settings(e)[0]);
        assertEquals(2, settings(e)[2]);
        assertEquals(1, settings(e)[10]);
        assertEquals(14, e.state());
        e.press(BACK);
        assertEquals(5, e.await(5, 100));
        // cnf byte 6 packs controls (bit 0), difficulty (bits 2-3) and length (bits 4-5)
        assertEquals(1 | 2 << 2 | 2 << 4, e.records.openRecordStore("cnf", false).getRecord(1)[6]);

        // The settings are checked on the first screen after the restart, so they must come from
        // "cnf" and not from the menu.
        e.start();
        assertEquals(1, e.await(1, 600));
        assertEquals(2, settings(e)[0]);
        assertEquals(2, settings(e)[2]);
        assertEquals(1, settings(e)[10]);
    }

    @Test
    public void languageReloadsTheTextsOfItsFileAndIsKept() throws Exception {
        Emulator e = toMainMenu();
        e.press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(14, e.await(14, 100));
        int titleEdge = rightEdge(e, 10, 25);
        // the language is row 5, up twice round the top; back keeps the language and its texts
        String[] english = texts(e);
        e.press(UP, UP, FIRE);
        assertEquals(61, e.await(61, 100));
        e.press(BACK);
        assertEquals(14, e.await(14, 100));
        // The same array instance proves that backing out did not reload the texts.
        assertSame(english, texts(e));
        // the second row is the language of "/2" and of gmg_fr.txt
        e.press(UP, UP, FIRE);
        assertEquals(61, e.await(61, 100));
        e.press(DOWN, FIRE);
        assertEquals(14, e.await(14, 100));
        assertEquals(1, settings(e)[4]);
        assertEquals("T310fr", texts(e)[310]);
        assertEquals("T165 gmg_fr", texts(e)[165]);
        // the options title (text 310) is drawn from the new file, wider
        e.frames(3);
        // The title is measured before and after the change, so a wider right edge comes from the
        // new text.
        assertTrue(rightEdge(e, 10, 25) > titleEdge);

        e.start();
        assertEquals(1, e.await(1, 600));
        assertEquals("T310fr", texts(e)[310]);
    }

    @Test
    public void aTextIsMeasuredAsItIsDrawnWhateverItsCharacters() throws Exception {
        // a font of two glyphs, 3 and 6 wide; the character map sends 'R' to the second
        AnimatedSprite font = new AnimatedSprite(1, new byte[] {0, 0, 0, 0, 0, 1, 0, 0}, null);
        font.regionData[0] = new byte[] {3, 9, 6, 9};
        font.updateOffset(0);
        byte[] map = new byte[256];
        map['R'] = 1;
        // Every other character maps to glyph 0, which is 3 wide, so a width of 6 shows that 'R'
        // went through the map.
        GameCanvas.setFont(font, map);
        // drawText takes a character by its low byte: U+0152 as 'R'
        assertEquals(6, GameCanvas.measureText("R"));
        // The low byte of 0x0152 is 0x52, which is 'R'.
        assertEquals(6, GameCanvas.measureText("\u0152"));
    }

    @Test
    public void helpPagesTurnAndAboutShowsTheJadsNameVersionAndBuild() throws Exception {
        // This extra application property supplies the build number that the about screen shows.
        Emulator e = toMainMenu("MIDlet-Build: 42");
        // help is row 5 of the main menu; its topics, then the first topic's page (texts 211 on)
        e.press(UP, UP, FIRE);
        assertEquals(16, e.await(16, 100));
        e.press(FIRE);
        assertEquals(17, e.await(17, 100));
        e.press(FIRE);
        assertEquals(20, e.await(20, 100));
        int[] page = (int[]) e.field("GameCanvas", "menuItems");
        assertEquals(211, page[0]);
        // right turns to the next topic, left round the first to the last (226)
        e.press(RIGHT);
        assertEquals(212, ((int[]) e.field("GameCanvas", "menuItems"))[0]);
        e.press(LEFT, LEFT);
        // Left twice from 212 goes first to 211 and then round to 226.
        assertEquals(226, ((int[]) e.field("GameCanvas", "menuItems"))[0]);
        e.press(BACK);
        assertEquals(17, e.await(17, 100));
        e.press(BACK);
        assertEquals(16, e.await(16, 100));

        // the icons (row 2): the second page draws the footballers' marker arrows
        e.press(DOWN, DOWN, FIRE);
        assertEquals(18, e.await(18, 100));
        e.press(FIRE);
        assertEquals(21, e.await(21, 100));
        e.press(RIGHT);
        int frame = number(e, "paintCount");
        e.frames(5);
        // A rising paintCount shows that the page keeps being redrawn while it is open.
        assertTrue(number(e, "paintCount") > frame);
        e.press(BACK, BACK);
        assertEquals(16, e.await(16, 100));

        // about (row 3): the MIDlet's name, then its version and build, which reach x 80 only
        // with the build
        e.press(UP, FIRE);
        assertEquals(23, e.await(23, 100));
        e.frames(3);
        assertTrue(rightEdge(e, 50, 60) > 20);
        assertTrue(rightEdge(e, 70, 82) > 80);
        // right scrolls to the list's last row, then to the credits
        e.press(RIGHT);
        assertEquals(4, number(e, "scrollStart"));
        e.press(RIGHT);
        assertEquals(1, number(e, "colWidth"));
        e.press(BACK);
        assertEquals(16, e.await(16, 100));
    }

    @Test
    public void quitAsksNoReturnsAndYesEndsTheMidlet() throws Exception {
        Emulator e = toMainMenu();
        // exit is the last row, up from the first; its first row is no
        e.press(UP, FIRE);
        assertEquals(26, e.await(26, 100));
        e.press(FIRE);
        assertEquals(5, e.await(5, 100));
        e.press(UP, FIRE);
        assertEquals(26, e.await(26, 100));
        e.press(DOWN, FIRE);
        // The loop waits up to 100 frames for the current MIDlet to stop being this game.
        for (int i = 0; i < 100 && running(); i++)
            e.frames(1);
        assertFalse(running());
    }

    private static boolean running() {
        return "MusicMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
    }
}
