import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class Scratch2Test {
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
        e.press(Emulator.UP, Emulator.FIRE); e.await(67, 100);
        e.press(Emulator.DOWN, Emulator.FIRE); e.await(41, 100); e.frames(3);
        shot(e, "p41");
        e.press(Emulator.FIRE); e.await(42, 100); e.frames(3);
        e.press(Emulator.FIRE); e.frames(5); shot(e, "p41b");
        e.press(Emulator.FIRE); e.frames(5); shot(e, "p42b");
        e.press(Emulator.RIGHT, Emulator.FIRE); e.frames(5); shot(e, "p43");
        e.press(Emulator.FIRE); e.frames(5); shot(e, "p13");
        e.press(Emulator.FIRE); e.await(63, 300); e.frames(20);
        shot(e, "p63");
        for (int i = 0; i < 60 && e.state() == 63; i++) {
            e.frames(10);
            System.out.println("st " + e.state() + " gs " + e.field("GameState", "state") + " scores " + java.util.Arrays.toString((int[]) e.field("GameState", "scores")));
            if (i % 3 == 0) e.press(Emulator.FIRE);
        }
        shot(e, "pend");
        e.frames(30);
        shot(e, "pend2");
    }
}
