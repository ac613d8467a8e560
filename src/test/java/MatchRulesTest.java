import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules a match rests on, on the game's own classes in the test JVM: the ball's position
 * (RaceCourse), the open-play checks and the stoppages of the match states (GameState). Each test
 * starts in open play (match state 2) with 22 footballers, the shortest match and the ball on the
 * centre spot.
 */
public class MatchRulesTest {
    /**
     * The game's own classes, driven directly, with no emulator involved.
     */
    private Car[] units = new Car[22];

    @Before
    public void openPlay() throws Exception {
        // setMessageType shows texts
        GameCanvas.strings = new String[440];
        for (int i = 0; i < 440; i++)
            GameCanvas.strings[i] = "T" + i;
        GameCanvas.playerIndex = 0;
        GameCanvas.opponentIndex = 1;
        GameCanvas.screenMode = 1;
        GameCanvas.cursorState[0] = 0;
        for (int n = 0; n < 22; n++) {
            // Units 0 to 10 are side 0 and 11 to 21 are side 1. slot is the index of the side's
            // first unit, and each side starts 2000 into its own half.
            Car unit = units[n] = new Car(n % 11);
            unit.side = n / 11;
            unit.slot = unit.side * 11;
            unit.lineupIndex = n % 11;
            unit.posX = unit.side == 0 ? -2000 : 2000;
        }
        // Only the first of each side, units 0 and 11, get flag 1; the keeper tests below use
        // exactly these two.
        units[0].flags = units[11].flags = 1;
        GameState.allUnits = units;
        GameState.allocateArrays();
        GameState.initLevel();
        GameState.initTables();
        GameState.resetGame(0);
        // the player's footballer keeps the focus, so nothing else is chosen
        GameState.activeUnit = units[5];
        GameState.focusTimer = 1000;
        RaceCourse.setPosition(0, 0, 36, false);
        // state is the state asked for and actionState the one running. A single updateState
        // enters the asked-for state, as the assertion checks.
        GameState.state = 2;
        call("updateState");
        assertEquals(2, GameState.actionState);
    }

    private static Object call(String name) throws Exception {
        Method method = GameState.class.getDeclaredMethod(name);
        method.setAccessible(true);
        // A static call with no arguments; a void method returns null.
        return method.invoke(null);
    }

    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static int get(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    /** Enters the state asked for and runs it until it asks for another. */
    private static void untilNextRequest() throws Exception {
        int i = 0;
        do {
            call("updateState");
        } while (GameState.state == GameState.actionState && ++i < 200);
    }

    /**
     * Back to open play as the entry of state 2 leaves it, without the exit of the stoppage (it
     * reloads squads and tables).
     */
    private static void resume() throws Exception {
        // With state and actionState equal, updateState sees no request and does not run the
        // stoppage's exit. Clearing inputFlags also clears the offside bit 0x100.
        GameState.actionState = GameState.state = 2;
        GameState.inputFlags = 0;
        Field focus = GameState.class.getDeclaredField("offender");
        focus.setAccessible(true);
        focus.set(null, null);
    }

    @Test
    public void goalIsGivenBetweenThePostsAndUnderTheBarOnly() throws Exception {
        // over the goal lines at x -13440 and 13440, between the posts at y +-1093
        RaceCourse.setPosition(-13500, 1000, 36, false);
        // The goal-line checks set bit 4 for the goal at x < 0 and bit 8 for the other. Masking
        // with 0xc keeps only these two, so other bits may be set outside a post.
        assertEquals(4, RaceCourse.contactState);
        RaceCourse.setPosition(13500, -1000, 36, false);
        assertEquals(8, RaceCourse.contactState);
        // outside a post, over the bar or short of the line: no goal
        RaceCourse.setPosition(-13500, 1200, 36, false);
        assertEquals(0, RaceCourse.contactState & 0xc);
        RaceCourse.setPosition(13500, -1200, 36, false);
        assertEquals(0, RaceCourse.contactState & 0xc);
        RaceCourse.setPosition(-13500, 0, 700, false);
        assertEquals(0, RaceCourse.contactState & 0xc);
        RaceCourse.setPosition(-13400, 0, 36, false);
        assertEquals(0, RaceCourse.contactState);

        // in play, the ball in side 0's goal (x < 0) stops play and counts for side 1, scored
        // by the last to touch it, in the minute of the clock
        GameState.lastToucher = GameState.lastKicker = units[14];
        // 990 ticks make 45 minutes, 22 a minute, so 660 ticks are 30 full minutes: the goal falls
        // in minute 31.
        GameState.elapsed = 660;
        RaceCourse.setPosition(-13500, 500, 36, false);
        // The first update asks for the stoppage 3, and the second enters it, which counts the
        // goal.
        call("updateState");
        assertEquals(3, GameState.state);
        call("updateState");
        assertEquals(0, GameState.scores[0]);
        assertEquals(1, GameState.scores[1]);
        assertSame(units[14], GameState.scorers[0]);
        assertEquals(31, GameState.goalEntries[0]);
        assertEquals(1, GameState.goalEntries[1]);
    }

    @Test
    public void ballOverATouchlineIsThrownInByTheOtherSide() throws Exception {
        // inside the touchlines at y +-8704 play goes on
        RaceCourse.setPosition(2000, 8600, 36, false);
        call("updateState");
        assertEquals(2, GameState.state);
        // side 0 put it over: side 1 throws in
        GameState.lastToucher = units[3];
        RaceCourse.setPosition(2000, 8800, 36, false);
        call("updateState");
        assertEquals(3, GameState.state);
        // The stoppage then asks for the throw-in, state 9, for the side in GameState.side.
        untilNextRequest();
        assertEquals(9, GameState.state);
        assertEquals(1, GameState.side);
        // side 1 over the other touchline: side 0 throws in
        resume();
        GameState.lastToucher = units[15];
        RaceCourse.setPosition(-3000, -8800, 36, false);
        call("updateState");
        untilNextRequest();
        assertEquals(9, GameState.state);
        assertEquals(0, GameState.side);
    }

    @Test
    public void offsideIsCalledFromTheSecondLastDefender() throws Exception {
        // side 1 defends the goal at x 13440: its keeper out at 5000, defenders at 11000 and
        // 9000, the others at 3000
        for (int n = 11; n < 22; n++)
            units[n].posX = 3000;
        units[11].posX = 5000;
        units[12].posX = 11000;
        units[13].posX = 9000;
        // side 0's forwards beyond and short of 9000, the ball behind them
        units[9].posX = 9500;
        units[10].posX = 8500;
        call("updateState");
        // The keeper at 5000 is not the line. The deepest defender stands at 11000, so the second
        // last, at 9000, sets side 0's offside line.
        assertEquals(9000, GameState.offsideLines[0]);
        assertEquals(1, units[9].lineFlags & 1);
        assertEquals(0, units[10].lineFlags & 1);
        // a team-mate's pass marks who stood offside when it was played; the ball reaching the
        // one onside calls nothing, the one offside is called
        GameState.markOffsidePositions(units[5]);
        GameState.checkOffside(units[10]);
        call("updateState");
        assertEquals(2, GameState.state);
        GameState.checkOffside(units[9]);
        call("updateState");
        assertEquals(3, GameState.state);
        assertEquals(0x100, GameState.inputFlags & 0x100);

        // level with the ball is not offside: with the ball beyond the defender, the ball is the
        // line
        RaceCourse.setPosition(9600, 0, 36, false);
        // The line is worked out again with the ball at 9600, beyond the defender at 9000, so the
        // ball sets it.
        GameState.resetGame(0);
        resume();
        call("updateState");
        assertEquals(9600, GameState.offsideLines[0]);
        assertEquals(0, units[9].lineFlags & 1);
    }

    /**
     * The path tables and the animation of the first count footballers from "/v" as the match's
     * loading reads them, with no images: from the last one down.
     */
    private void loadSprites(int count) throws Exception {
        set(GameCanvas.class, "resourceStream", getClass().getResourceAsStream("/v"));
        set(GameCanvas.class, "streamPosition", 0);
        set(RaceCourse.class, "pathNodes", new int[60]);
        // Empty image arrays let the loading run with no images.
        GameState.iconImages = new Image[3][];
        GameState.iconBytes = new byte[3][];
        GameState.digitImages = new Image[4][];
        GameState.frameImages = new Image[1][];
        Car.loadMoveOffsets();
        // count-- runs from count - 1 down to 0, the same order the match's loading uses.
        while (count-- > 0)
            units[count].initSprite();
    }

    @Test
    public void keeperClaimsAStillBallInHisBoxAndHoldsIt() throws Exception {
        loadSprites(1);
        Car keeper = units[0];
        // side 0's keeper in his box faces a still ball 700 ahead; side 1's forward who touched
        // it last stands still within reach of it
        keeper.posX = -12700;
        // Heading 0 faces +x, toward the ball 700 ahead at -12000.
        keeper.heading = 0;
        keeper.setState(32, true);
        RaceCourse.setPosition(-12000, 0, 36, false);
        // 600 from the ball, where reach 2 counts as within reach.
        units[20].posX = -11400;
        units[20].ballReach = 2;
        GameState.lastKicker = units[20];
        // the claim dives to the ball and ends with the keeper holding it: his side's ball
        for (int tick = 0; tick < 60 && keeper.action != 35; tick++) {
            // The game's frame counter advances as it does in each painted frame.
            GameCanvas.paintCount++;
            keeper.step();
            keeper.sprite.nextFrame();
        }
        assertEquals(35, keeper.action);
        assertSame(keeper, RaceCourse.holder);
        assertEquals(8, GameState.state);
    }

    @Test
    public void theSideThatReachesTheBallFirstIsSelected() throws Exception {
        // side 0 picks, its players 2000 from the still ball; one of side 1 stands 300 from it
        loadSprites(22);
        GameState.lastToucher = null;
        // 44 zero bytes, two for each of the 22 footballers.
        Car.formationBytes = new byte[44];
        GameState.setActiveSide(0, false);
        // 300 from the ball on the centre spot, against 2000 for every other footballer.
        units[15].posX = 300;
        GameState.updateFrame();
        assertEquals(1, GameState.intercepts[1][5]);
        assertEquals(0, GameState.intercepts[0][5]);
        assertEquals(1, GameState.side);
    }

    @Test
    public void theIdleScanStaysOnItsSideRoundSlotZero() throws Exception {
        // from the cursor's slot 10 the scan runs down to slot 0, then on from the side's last slot
        set(GameState.class, "shootoutRound", 10);
        GameState.setActiveSide(0, false);
        // With 0 to 9 finished, the scan has to wrap to the side's last slot, 10, rather than go
        // on into side 1's slots.
        for (int n = 0; n < 10; n++)
            units[n].finished = true;
        assertSame(units[10], call("nextShootoutTaker"));
    }

    @Test
    public void aRestartedAnimationShowsItsFirstFrameAgain() throws Exception {
        // one layer, a sequence of three frames played once to its last
        AnimatedSprite sprite = new AnimatedSprite(1, new byte[12], new short[] {0, 3});
        sprite.startSequence(0, 0);
        sprite.nextFrame();
        sprite.nextFrame();
        assertEquals(8, sprite.entryOffset);
        sprite.startSequence(0, 0);
        assertEquals(0, sprite.entryOffset);
    }

    /** The ball's vertical speed after it meets the keeper on a flat path at the given speed. */
    private int parried(int speed) {
        RaceCourse.velX = speed;
        RaceCourse.velY = RaceCourse.velZ = 0;
        GameState.inputFlags = 0;
        // Unit 11 is side 1's keeper (flag 1).
        RaceCourse.handleCarContact(units[11]);
        return RaceCourse.velZ;
    }

    @Test
    public void aKeeperTurnsASlowShotAsideLessThanAFastOne() throws Exception {
        // under 535 he holds it; from 581 up it is turned 16 of 256 off its path; between, less
        parried(500);
        assertSame(units[11], RaceCourse.holder);
        // Cleared so that the next two shots are turned aside rather than counted as held.
        RaceCourse.holder = null;
        int fast = parried(600), slow = parried(540);
        assertTrue(fast < 0);
        assertTrue(Math.abs(slow) < Math.abs(fast) / 4);
    }

    @Test
    public void clockEndsTheHalfAndTheMatch() throws Exception {
        // the shortest match: 990 ticks a half (45 minutes), 66 ticks of added time
        int half = get(GameState.class, "countLimit");
        assertEquals(990, half);
        // Still within the 66 ticks of added time.
        GameState.elapsed = half + 65;
        call("updateState");
        assertEquals(2, GameState.state);
        // past the added time the half ends once the ball is in midfield
        GameState.elapsed = half + 66;
        call("updateState");
        assertEquals(3, GameState.state);
        untilNextRequest();
        // half time: screen 48 (title 170), then the second half's kick-off from 45 minutes
        assertEquals(48, get(GameCanvas.class, "nextScreen"));
        assertEquals(170, GameCanvas.breakTitle);
        assertEquals(1, GameState.mode);
        assertEquals(1, GameState.state);
        // 990 ticks is 45 minutes.
        assertEquals(990, GameState.elapsed);

        // the end of the second half ends the match (state 16) when a side leads ...
        resume();
        GameState.scores[1] = 1;
        // The second half's end, including its added time.
        GameState.elapsed = 2 * half + 66;
        call("updateState");
        untilNextRequest();
        assertEquals(16, GameState.state);
        assertEquals(1, GameState.matchFlags & 3);
        // ... and on a draw, with extra time on, goes to extra time after a break
        GameCanvas.cursorState[12] = 1;
        GameState.scores[1] = 0;
        resume();
        call("updateState");
        untilNextRequest();
        assertEquals(2, GameState.mode);
        assertEquals(275, GameCanvas.breakTitle);
        assertEquals(358, GameCanvas.breakText);
        assertEquals(1, GameState.state);
    }
}
