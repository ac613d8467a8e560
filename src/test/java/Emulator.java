import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the game's MIDlet in MicroEmulator inside the test JVM with no display, as MicroEmulator's own
 * headless start does, presses keys as a player does and reads what the game shows and holds. One record
 * store manager lives as long as this object, so a restart finds the records of the run before it.
 */
final class Emulator {
    // MIDP key codes as MicroEmulator sends them
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final RecordStoreManager records = new MemoryRecordStoreManager();
    /**
     * Every platformRequest URL in order. It is never cleared, so it spans restarts the same way
     * the records do.
     */
    final List<String> requests = new ArrayList<String>();
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final String[] properties;

    /** properties: extra JAD lines "name: value" beside the suite's own */
    Emulator(String... properties) {
        this.properties = properties;
    }

    /**
     * Stores the settings of a returning player: the version's hash, settings saved, the three
     * first matches (which the game turns into tutorials) played, the given unlock bits.
     */
    Emulator returningPlayer(int unlocks) throws Exception {
        // Layout of the 21 bytes: 0 to 3 are the version's hash, big-endian; 4 means settings
        // saved; 7 is the matches played; 9 holds the unlock bits. Only the low 8 bits of unlocks
        // fit into byte 9.
        byte[] cnf = new byte[21];
        // This must be the same string as MIDlet-Version in start().
        int hash = "1.0.0".hashCode();
        cnf[0] = (byte) (hash >> 24);
        cnf[1] = (byte) (hash >> 16);
        cnf[2] = (byte) (hash >> 8);
        cnf[3] = (byte) hash;
        cnf[4] = 1;
        cnf[7] = 3;
        cnf[9] = (byte) unlocks;
        // addRecord appends, so calling this twice leaves two records; the first one stays record
        // 1.
        records.openRecordStore("cnf", true).addRecord(cnf, 0, 21);
        return this;
    }

    /** (Re)starts the game and goes on from the sound question's first row past the title to the main menu. */
    Emulator toMainMenu() throws IOException {
        start();
        // Relies on the saved settings from returningPlayer(), which outlive restarts. They skip
        // the disclaimer and the first run's screens, so the first screen awaited is 1.
        assertEquals(1, await(1, 600));
        press(FIRE);
        assertEquals(4, await(4, 100));
        press(FIRE);
        assertEquals(5, await(5, 100));
        return this;
    }

    /** Starts the MIDlet (again) and waits until it has painted. */
    Emulator start() throws IOException {
        // A new file on each start, so each run sees only this object's properties.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Soccer, , MusicMidlet\nMIDlet-Name: Soccer\nMIDlet-Vendor: Soccer developers\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
        // Each extra line follows the suite's own. Every line needs its own newline, or two
        // properties would join into one.
        for (String p : properties)
            out.write(p + "\n");
        out.close();
        EmulatorContext context = new EmulatorContext() {
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so the suite's files such as
                // "/o" are found.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // A false result tells the MIDlet it need not exit to serve the URL. In DemoTest
                // the game ends on its own after yes.
                return false;
            }
        };
        Common common = new Common(context);
        List<String> params = new ArrayList<String>();
        // The game runs on a 176 x 208 device; --propertiesjad adds the temporary JAD's lines.
        for (String a : new String[] {"--resizableDevice", "176", "208", "MusicMidlet", "--propertiesjad", jad.getPath()})
            params.add(a);
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set before initMIDlet, so the game's first read already finds the stored records.
        common.setRecordStoreManager(records);
        common.initMIDlet(true);
        // About 900 ms, giving the game time for its first paint.
        frames(10);
        return this;
    }

    /** Lets the game run for n frames of about 90 ms. */
    Emulator frames(int n) {
        try {
            // These are wall-clock frames, not the game's own ticks, so a slow machine runs fewer
            // game frames in each wait.
            Thread.sleep(90L * n);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Presses and releases each key, a few frames apart, as a player does. */
    Emulator press(int... keys) {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // A press takes 5 frames in all, about 450 ms, so a key sequence of n keys lasts n
            // times that.
            frames(2);
            // a key that ends the MIDlet leaves no display to release it on
            if (MIDletBridge.getMIDletAccess().getDisplayAccess() != null)
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            frames(3);
        }
        return this;
    }

    /** Holds a key down for n frames, as a player charging a shot does, and lets it go. */
    Emulator hold(int key, int n) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        frames(n);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        frames(3);
        return this;
    }

    /** A static field of one of the game's classes, as the running MIDlet sees it. */
    Object field(String className, String name) {
        try {
            // Loading through the MIDlet's own loader means the statics read are the running
            // game's.
            Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // get(null) reaches only static fields; for an instance field it fails, and the
            // failure comes back wrapped in a RuntimeException.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets a static field of one of the game's classes: a test's short cut (a saved profile, a clock near its end). */
    void set(String className, String name, Object value) {
        try {
            Class<?> c = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className);
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            // value must suit the field's type. An Integer is unwrapped into an int field.
            f.set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The screen state the game is in. */
    int state() {
        return ((Integer) field("GameCanvas", "activeIndex")).intValue();
    }

    /** Waits up to the given frames for the game to reach a state; returns the state reached. */
    int await(int target, int maxFrames) {
        for (int i = 0; i < maxFrames && state() != target; i++)
            frames(1);
        // Returns the state actually reached, so assertEquals(target, await(...)) reports the
        // screen that was reached when the wait ran out.
        return state();
    }

    /**
     * Whether the match on screen waits for the player's side: a kick-off, a set piece, a penalty, or
     * his thrower (action 5) holding the ball, which open play may have resumed around. Not while
     * another screen is asked for: a period's end sets the next kick-off and asks for the break (48) a
     * frame before it shows, and a key then would leave the break at once.
     */
    boolean playWaits() {
        int play = (Integer) field("GameState", "state");
        // && binds tighter than ||, so throwing() waives only the play-state test. The checks on
        // the screen, the asked-for screen and replay still hold.
        return state() == 63 && (Integer) field("GameCanvas", "nextScreen") == 63 && !(Boolean) field("GameState", "replaying")
                && (play != 0 && play != 2 && play != 3 && play != 16 || throwing());
    }

    private boolean throwing() {
        Object holder = field("RaceCourse", "holder");
        try {
            // getField finds public fields only.
            return holder != null && holder.getClass().getField("action").getInt(holder) == 5
                    && holder.getClass().getField("side").getInt(holder) == (Integer) field("GameCanvas", "playerIndex");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** What the screen shows now. */
    BufferedImage screen() {
        // The shared no-display component's current image, as last painted.
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }
}
