import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.Test;

/**
 * Jobs 4 and 5: a friendly with chosen teams and kits, a line-up and a formation set before the
 * match, and in the match at most three substitutions.
 */
public class FriendlyTest {
    static final int UP = Emulator.UP, DOWN = Emulator.DOWN, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
            FIRE = Emulator.FIRE, BACK = Emulator.RIGHT_SOFT;

    @Test
    public void chosenTeamsKitsLineUpAndFormationPlayAndAFourthSubstitutionIsRefused() throws Exception {
        // Saved settings with no unlocks, so the first run's screens are skipped.
        Emulator e = new Emulator().returningPlayer(0).toMainMenu();
        e.press(FIRE);
        assertEquals(6, e.await(6, 100));
        e.press(DOWN, FIRE);
        assertEquals(27, e.await(27, 100));

        // the settings: the match length one step longer, saved on the way to the teams
        e.press(RIGHT, FIRE);
        assertEquals(41, e.await(41, 100));
        // The match length is in the high four bits of byte 6 of the settings record. One step
        // longer reads 1.
        assertEquals(1, e.records.openRecordStore("cnf", false).getRecord(1)[6] >> 4);

        // own team: the second group, its third team; the opponent: the first group, its second
        e.press(RIGHT, FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(RIGHT, RIGHT, FIRE);
        assertEquals(41, e.await(41, 100));
        e.press(FIRE);
        assertEquals(42, e.await(42, 100));
        e.press(RIGHT, FIRE);
        assertEquals(43, e.await(43, 100));

        // kits: both sides' second kit, each shirt in its team's colour from "/o"
        e.press(LEFT);
        e.frames(3);
        int[][] teams = (int[][]) e.field("GameCanvas", "teamData");
        // Screen pixels of the 176 x 208 display; the mask drops alpha so the value compares with
        // a plain RGB from "/o".
        int ownShirt = e.screen().getRGB(56, 145) & 0xffffff;
        int otherShirt = e.screen().getRGB(118, 145) & 0xffffff;
        assertEquals(shirt(teams[0][0], 1), ownShirt);
        assertEquals(shirt(teams[1][0], 1), otherShirt);
        assertNotEquals(ownShirt, otherShirt);
        e.press(FIRE);
        assertEquals(44, e.await(44, 100));

        // line-up: the second and third players change places
        e.press(DOWN, FIRE);
        assertEquals(45, e.await(45, 100));
        e.press(DOWN, FIRE, DOWN, FIRE, BACK);
        assertEquals(44, e.await(44, 100));
        // formation: the second group, its second variant; back on the first row the team's own
        // formation (bit 12) plays, and the group keeps its variant
        e.press(DOWN, DOWN, FIRE);
        assertEquals(46, e.await(46, 100));
        e.press(DOWN, DOWN, RIGHT, UP, UP);
        // Bit 12 alone means the team's own formation is used.
        assertEquals(0x1000, ((int[][]) e.field("GameCanvas", "teamData"))[0][2]);
        e.press(DOWN, DOWN, BACK);
        assertEquals(44, e.await(44, 100));
        e.press(FIRE);
        assertEquals(63, e.await(63, 600));

        // the match has those teams, kits, line-up and formations
        String[] names = (String[]) e.field("GameCanvas", "sideTeamNames");
        assertEquals("Team 19", names[0]);
        assertEquals("Team 2", names[2]);
        assertArrayEquals(new int[] {1, 1}, (int[]) e.field("GameCanvas", "kitChoice"));
        Object[] units = (Object[]) e.field("GameState", "allUnits");
        assertEquals("Player 289", member(units[0], "label"));
        assertEquals("Player 291", member(units[1], "label"));
        assertEquals("Player 290", member(units[2], "label"));
        assertEquals("Player 17", member(units[11], "label"));
        // Group 1 shifted left by 2, with variant 1 added: 1 << 2 | 1 = 5. The opponent keeps its
        // own formation, 0x1000.
        assertArrayEquals(new int[] {1 << 2 | 1, 0x1000}, (int[]) e.field("Car", "formationIds"));

        // The pause menu (the right soft key); its team item, then the line-up, where a starter
        // and a substitute are paired.
        e.press(BACK);
        assertEquals(62, e.await(62, 100));
        e.press(DOWN, FIRE);
        assertEquals(47, e.await(47, 100));
        e.press(FIRE);
        assertEquals(45, e.await(45, 100));
        // up from the first row goes round to the last
        e.press(FIRE, UP, FIRE);
        e.press(UP, FIRE, DOWN, DOWN, DOWN, FIRE);
        e.press(DOWN, FIRE, UP, UP, UP, UP, UP, FIRE);
        // lastGoalTime holds the number of substitutions made, 3 after the three pairs.
        assertEquals(3, e.field("GameCanvas", "lastGoalTime"));
        Object[] squad = (Object[]) e.field("GameCanvas", "squads");
        // Each starter is paired with a substitute from the end of the squad: 0 with 15, 1 with
        // 14, 2 with 13.
        assertSame(squad[15], member(squad[0], "substitutionPartner"));
        assertSame(squad[14], member(squad[1], "substitutionPartner"));
        assertSame(squad[13], member(squad[2], "substitutionPartner"));
        // a fourth pair is refused
        e.press(UP, FIRE, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
        // The count stays at 3, and neither of the two players of the fourth pair gets a partner.
        assertEquals(3, e.field("GameCanvas", "lastGoalTime"));
        assertNull(member(squad[3], "substitutionPartner"));
        assertNull(member(squad[12], "substitutionPartner"));
    }

    // the first colour of a team's kit in "/o" (the shirt)
    static int shirt(int team, int kit) throws Exception {
        DataInputStream o = new DataInputStream(FriendlyTest.class.getResourceAsStream("/o"));
        // Team bytes come first, then 33 bytes per kit. For example, team 5 and kit 1 skip 5 + 1 +
        // 33 = 39 bytes before the shirt's RGB.
        o.skipBytes(team + 1 + kit * 33);
        int rgb = o.readUnsignedByte() << 16 | o.readUnsignedByte() << 8 | o.readUnsignedByte();
        o.close();
        return rgb;
    }

    static Object member(Object object, String name) throws Exception {
        // Only public fields are found.
        return object.getClass().getField(name).get(object);
    }
}
