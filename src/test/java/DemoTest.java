import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 18: the demo and the upsell, from the test's own JAD properties. */
public class DemoTest {
    /** From the disclaimer through a first run's choices to the main menu. */
    private static void toMainMenu(Emulator e) {
        // A fresh Emulator holds no saved settings, so a first run's screens come in this order:
        // 0, 2, 1, 4, then 5. The first wait is the longest, 600 frames or about 54 s.
        assertEquals(0, e.await(0, 600));
        e.press(Emulator.FIRE);
        assertEquals(2, e.await(2, 100));
        e.press(Emulator.FIRE);
        assertEquals(1, e.await(1, 100));
        e.press(Emulator.FIRE);
        assertEquals(4, e.await(4, 100));
        e.press(Emulator.FIRE);
        assertEquals(5, e.await(5, 100));
    }

    /** Waits for the game's MIDlet to end (notifyDestroyed); true when it has. */
    private static boolean ended(Emulator e) {
        // Gives up after 100 frames, about 9 s, so a game that never ends fails the test instead
        // of hanging it.
        for (int i = 0; i < 100 && running(); i++)
            e.frames(1);
        return !running();
    }

    private static boolean running() {
        // The class is compared by name because the game's classes come through the emulator's
        // loader (see Emulator.field). Once the game has ended, the current MIDlet is no longer
        // MusicMidlet.
        return "MusicMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    private static int cursor(Emulator e) {
        return ((Integer) e.field("GameCanvas", "cursorIndex")).intValue();
    }

    /** The state a menu item leads to */
    private static int target(Emulator e, int item) {
        // Each item takes three shorts, and the third holds the target state in bits 4 to 10. Item
        // 3 reads cellData[11], and a value of 0x4D0 gives 0x4D = 77. Shift binds tighter than &,
        // so this is (x >> 4) & 0x7f.
        return ((short[]) e.field("GameCanvas", "cellData"))[item * 3 + 2] >> 4 & 0x7f;
    }

    @Test
    public void demoLocksItemsAndTheBuyScreenOpensTheDemoUrl() throws Exception {
        Emulator e = new Emulator("ms-demoMode: 2", "ms-demoUrl: http://buy.example/soccer").start();
        // demo type 0: the Friendly item shows the demo's info page first
        assertEquals(77, target(e, 3));
        toMainMenu(e);
        // the menu starts on Buy; down passes Play and skips the locked competition (row 2)
        assertEquals(0, cursor(e));
        e.press(Emulator.DOWN, Emulator.DOWN);
        // Two presses land on row 3, not row 2, because the locked row is passed over.
        assertEquals(3, cursor(e));
        e.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        assertEquals(24, e.await(24, 100));
        // Nothing may reach the platform before the player says yes.
        assertTrue(e.requests.isEmpty());
        // yes: the platform gets the demo URL and the game ends
        e.press(Emulator.FIRE);
        assertTrue(ended(e));
        // Any second URL would show here, since requests is never cleared.
        assertEquals("[http://buy.example/soccer]", e.requests.toString());
    }

    @Test
    public void withoutTheDemoNothingIsLockedAndTheUpsellOpensItsUrl() throws Exception {
        Emulator e = new Emulator("ms-upSell: 2", "ms-upSellUrl: http://more.example/games").start();
        toMainMenu(e);
        // no Buy row: the menu starts on Play, and the competition below it can be reached
        assertEquals(1, ((short[]) e.field("GameCanvas", "cellCodes"))[0]);
        e.press(Emulator.DOWN);
        assertEquals(1, cursor(e));
        // the upsell row below it asks, and yes opens its URL and ends the game
        e.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(25, e.await(25, 100));
        e.press(Emulator.FIRE);
        assertTrue(ended(e));
        assertEquals("[http://more.example/games]", e.requests.toString());
    }

    @Test
    public void demoPropertiesNeedTheUrlAndModeOneDropsIt() throws Exception {
        // no demo without its URL
        Emulator e = new Emulator("ms-demoMode: 2").start();
        assertFalse((Boolean) e.field("GameCanvas", "demoMode"));
        // Without the URL, item 3 leads to 27, the same screen as without any demo properties.
        assertEquals(27, target(e, 3));
        // mode 1 is a demo with no link to buy from; type 1 leaves the Friendly item and puts Buy
        // in the match menu
        e = new Emulator("ms-demoMode: 1", "ms-demoUrl: http://buy.example/soccer", "Glu-Demo-Type: 1").start();
        assertTrue((Boolean) e.field("GameCanvas", "demoMode"));
        assertNull(e.field("GameCanvas", "demoUrl"));
        assertEquals(27, target(e, 3));
        assertEquals(0, ((short[][]) e.field("GameCanvas", "menuLists"))[29][0]);
    }
}
