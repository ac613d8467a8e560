import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ScratchTest {
    static void shot(Emulator e, String n) throws Exception {
        ImageIO.write(e.screen(), "png", new File("/tmp/s13/" + n + ".png"));
        System.out.println("STATE " + n + " = " + e.state());
    }
    @Test
    public void run() throws Exception {
        Emulator e = new Emulator().start();
        e.await(0, 600);
        e.press(Emulator.FIRE); e.await(2, 100);
        e.press(Emulator.FIRE); e.await(1, 100);
        e.press(Emulator.DOWN, Emulator.FIRE); e.await(4, 100);
        e.press(Emulator.FIRE); e.await(5, 100);
        e.press(Emulator.FIRE); e.await(6, 100);
        shot(e, "6");
        e.press(Emulator.UP, Emulator.FIRE); e.await(67, 100);
        e.frames(5);
        shot(e, "67");
        e.press(Emulator.FIRE); e.await(41, 100); e.frames(5);
        shot(e, "41");
        e.press(Emulator.FIRE); e.await(42, 100); e.frames(5);
        shot(e, "42");
        e.press(Emulator.FIRE); e.await(68, 100); e.frames(5);
        shot(e, "68");
        e.press(Emulator.FIRE); e.await(13, 100); e.frames(5);
        shot(e, "13");
        e.press(Emulator.FIRE); e.await(63, 300); e.frames(20);
        shot(e, "63");
        int goals = 0;
        for (int k = 0; k < 12; k++) {
            for (int w = 0; w < 100 && !(e.state() == 63 && ((Integer) e.field("GameState", "state")) == 10 && ((Integer) e.field("GameState", "cursorX")) == 3); w++) e.frames(1);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.FIRE);
            e.frames(4 + (k % 3));
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.FIRE);
            int maxZ = 0; int lastY = 0, lastX = 0; int in = 0;
            for (int i = 0; i < 60 && e.state() == 63 && ((Integer) e.field("GameState", "state")) != 13; i++) { e.frames(1); int z = (Integer) e.field("RaceCourse", "posZ"); if (z > maxZ) maxZ = z; lastX = (Integer) e.field("RaceCourse", "posX"); lastY = (Integer) e.field("RaceCourse", "posY"); }
            e.frames(2);
            in = (Integer) e.field("GameState", "inputFlags");
            System.out.println("ATT k=" + k + " hold " + (4 + k % 3) + " maxZ " + maxZ + " end " + lastX + "," + lastY + " in " + Integer.toHexString(in) + " c " + e.field("RaceCourse", "contactState"));
            for (int w = 0; w < 80 && e.state() == 63; w++) e.frames(1);
            if (e.state() == 69) { goals++; shot(e, "69_" + k); e.press(Emulator.FIRE); e.await(63, 100); }
        }
        System.out.println("GOALS " + goals + " shot " + e.field("GameState", "shotIndex"));
        shot(e, "63b");
    }
}
