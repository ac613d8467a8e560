import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Tournament setup, saved tournament state and bracket drawing of the game canvas.
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Reads five 5-byte records into 15 ints: a signed byte, then two big-endian unsigned 16-bit
     * values. The record must hold at least 25 bytes.
     */
    private static final void init_symbols(boolean flag) {
        byte abyte0[];
        if (flag) abyte0 = loadRecordData("fgc");
        else abyte0 = loadRecordData("fkc");
        playerTiming = new int[15];
        int j = 0;
        int k = 0;
        while (k < 25) {
            playerTiming[j] = abyte0[k];
            playerTiming[j + 1] = ((abyte0[k + 1] & 0xff) << 8) + (abyte0[k + 2] & 0xff);
            playerTiming[j + 2] = ((abyte0[k + 3] & 0xff) << 8) + (abyte0[k + 4] & 0xff);
            j += 3;
            k += 5;
        }
    }

    /**
     * Sizes and resets the tables for the current screenMode and cupType. A byte0 of -1 lets cupType choose
     * the flag byte; any other value replaces it, as when restore_cup reloads a saved one.
     */
    private static final void value_table(byte byte0) {
        competitionOver = false;
        fixtureCount = 0;
        groupRounds = 0;
        stageSize = 0;
        competitionFlags = 0;
        eventQueue = null;
        int i;
        int k;
        // 0xa00 covers screens 512 and 2048.
        if ((screenMode & 0xa00) != 0) {
            int j;
            if (cupType < 6) {
                competitionFlags |= 1;
                switch (cupType) {
                    default:
                        i = 32;
                        roundCount = 7;
                        depth = 3;
                        groupRounds = 3;
                        break;

                    case 3: // '\003'
                        i = 16;
                        roundCount = 6;
                        depth = 2;
                        groupRounds = 3;
                        break;

                    case 4: // '\004'
                        i = 32;
                        roundCount = 10;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        break;

                    case 5: // '\005'
                        i = 48;
                        roundCount = 11;
                        depth = 1;
                        groupRounds = 6;
                        competitionFlags |= 6;
                        stageSize = 8;
                        break;
                }
                if (byte0 != -1) competitionFlags = byte0;
                if ((competitionFlags & 1) != 0) {
                    j = 7;
                    teamCount = i;
                    cellOrder = new byte[teamCount];
                    for (int l = teamCount; l-- > 0; ) cellOrder[l] = (byte) l;

                    // 18 bytes per group of four: one 3-byte record for each of its six pairs,
                    // indexed as in emit_order.
                    if ((competitionFlags & 2) != 0) bracket = new byte[(teamCount >> 2) * 18];
                    cursorState[12] = 0;
                } else {
                    j = 3;
                    // The knockout takes half the group entries plus stageSize extras, e.g. cupType 5
                    // gives 48 / 2 + 8 = 32; stageSize is then cleared.
                    i = (i >> 1) + stageSize;
                    stageSize = 0;
                    if ((competitionFlags & 0x20) != 0) {
                        // With bit 0x20 the field halves each level past groupRounds, stopping at
                        // roundCount - 2. E.g. i 16, groupRounds 3, roundCount 7: currentLevel 3 gives 16,
                        // level 4 gives 8, level 5 or higher gives 4.
                        if (currentLevel >= (roundCount - 2)) teamCount = i >> ((roundCount - 2) - groupRounds);
                        else teamCount = i >> (currentLevel - groupRounds);
                        cellOrder = new byte[teamCount];
                    } else {
                        teamCount = i;
                    }
                    if ((competitionFlags & 4) == 0) cursorState[12] = 1;
                    else cursorState[12] = 0;
                }
            } else {
                j = 3;
                i = 16;
                teamCount = 16;
                roundCount = 4;
                depth = 3;
                cursorState[12] = 1;
            }
            k = i * j;
        } else {
            if (screenMode == 1024) {
                i = 16;
                k = 112;
                roundCount = 15;
                hasLoaded = false;
                pendingSlots = new int[16];
                cellOrder = new byte[16];
                for (int i1 = 16; i1-- > 0; ) cellOrder[i1] = (byte) i1;

                finished = false;
            } else {
                if (cupType >= 6) {
                    i = 20;
                    roundCount = 38;
                    competitionFlags |= 4;
                } else {
                    i = 16;
                    roundCount = 15;
                }
                k = i * 7;
                cellOrder = new byte[i];
                for (int j1 = i; j1-- > 0; ) cellOrder[j1] = (byte) j1;

            }
            teamCount = i;
            depth = 0;
            cursorState[12] = 0;
        }
        // indexTable also covers stageSize extras while ballPath keeps k shorts, e.g. cupType
        // 5 in groups: 56 entries against 48 * 7 = 336 shorts.
        tableTeams = i + stageSize;
        indexTable = new int[tableTeams * 3];
        ballPath = new short[k];
    }

    /**
     * value_table or set_table must run before the tables are used again.
     */
    private static final void obj_table() {
        indexTable = null;
        ballPath = null;
        cellOrder = null;
        fixtures = null;
        matchResults = null;
        bracket = null;
        pendingSlots = null;
        eventQueue = null;
        competitionFlags = 0;
        finished = false;
        hasLoaded = false;
    }

    private static final int table_size() {
        switch (cupType) {
            default:
                return -1;

            case 0: // '\0'
            case 2: // '\002'
                return 0;

            case 3: // '\003'
                return 8;

            case 6: // '\006'
                return 2;

            case 7: // '\007'
                return 1;

            case 8: // '\b'
                return 4;

            case 9: // '\t'
                return 3;
        }
    }

    /**
     * If i is the tracked entry k, cursorValue follows it to slot j.
     */
    private static final void swap_table(int i, int j, String as[], int ai[], int k) {
        if (i == k) cursorValue = j;
        as[j] = defaultLabels[i];
        int l = i * 3;
        int i1 = j * 3;
        ai[i1] = indexTable[l];
        ai[i1 + 1] = indexTable[l + 1];
        ai[i1 + 2] = indexTable[l + 2];
    }

    /**
     * Uses as and ai themselves, with three shorts per entry and no extras.
     */
    private static final void set_table(int i, String as[], int ai[]) {
        teamCount = i;
        stageSize = 0;
        tableTeams = teamCount + stageSize;
        defaultLabels = as;
        indexTable = ai;
        ballPath = new short[i * 3];
    }

    /**
     * Skips the length-prefixed block 149 bytes past i and reads the next with readUTF; the stream
     * range includes the 2-byte prefix, which readUTF reads itself. Any failure gives null.
     */
    private static final String get_name(int i) {
        try {
            i += 149;
            int j = (((resourceBytes[i] & 0xff) << 8) | (resourceBytes[i + 1] & 0xff)) + 2;
            i += j;
            j = (((resourceBytes[i] & 0xff) << 8) | (resourceBytes[i + 1] & 0xff)) + 2;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(resourceBytes, i, j);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readUTF();
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static final void decode_symbols() {
        if (defaultLabels != null) return;
        openResource("/o");
        loadData(0, 0x5a8c); // 23180
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int i = 0; i < tableTeams; i++) {
            int j = indexTable[i * 3];
            defaultLabels[i] = get_name(j);
        }
        releaseData();
    }

    /**
     * Weights each side by the five 4-bit fields of its packed value plus 5, e.g. 0x12345 gives 15
     * + 5 = 20. Goals add 1 each into ai[4..6] or ai[7..9], so ai needs 10 slots and is
     * accumulated, not cleared.
     */
    private static final void value_array(int i, int j, int ai[]) {
        int k = indexTable[i * 3 + 2];
        int l = indexTable[j * 3 + 2];
        int i1 = 5;
        int j1 = 5;
        for (int k1 = 0; k1 < 5; k1++) {
            int i2 = k >> (k1 << 2) & 0xf;
            int j2 = l >> (k1 << 2) & 0xf;
            i1 += i2;
            j1 += j2;
        }

        int l1 = 0;
        // One time in six, l1 widens the winner's score range.
        if (FixedMath.random(6) == 5) l1 = FixedMath.random(3);
        // The range is 1.5 times the total weight, e.g. 20 and 10 give 45: 0-19 wins for i, 20-29
        // for j, 30-44 a draw.
        int k2 = FixedMath.random(i1 + j1 + ((i1 + j1) >> 1));
        int l2;
        int j3;
        if (k2 < i1) {
            j3 = FixedMath.random(2);
            // The winner's score starts from one more than the loser's.
            l2 = 1 + j3 + FixedMath.random(3 - j3 + l1);
        } else if (k2 < (i1 + j1)) {
            l2 = FixedMath.random(2);
            j3 = 1 + l2 + FixedMath.random(3 - l2 + l1);
        } else {
            j3 = l2 = FixedMath.random(2);
        }
        ai[0] = l2;
        ai[1] = j3;
        int k3;
        if (l2 != 0) {
            for (k3 = l2; k3-- > 0; ) ai[4 + FixedMath.random(3)]++;

        }
        if (j3 != 0) {
            for (k3 = j3; k3-- > 0; ) ai[7 + FixedMath.random(3)]++;

        }
    }

    /**
     * Deletes the save of the current screen, or all four when flag is set, clearing its flagBits
     * bit and count. Deleting a missing store throws and is ignored.
     */
    private static final void reset_cup(boolean flag) {
        if (screenMode == 512 || flag) {
            flagBits &= 0xfffffffd;
            cupSaveSize = 0;
            String s = "cup";
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Throwable throwable) {
            }
        }
        if (screenMode == 256 || flag) {
            flagBits &= 0xfffffffe;
            leagueSaveSize = 0;
            String s1 = "lg";
            try {
                RecordStore.deleteRecordStore(s1);
            } catch (Throwable throwable1) {
            }
        }
        if (screenMode == 1024 || flag) {
            flagBits &= 0xfffffffb;
            superCupSaveSize = 0;
            String s2 = "sc";
            try {
                RecordStore.deleteRecordStore(s2);
            } catch (Throwable throwable2) {
            }
        }
        if (screenMode == 2048 || flag) {
            flagBits &= 0xfffffff7;
            clSaveSize = 0;
            String s3 = "uefa";
            try {
                RecordStore.deleteRecordStore(s3);
            } catch (Throwable throwable3) {
            }
        }
        saveSettings();
    }

    private static final String cup_status(int i, int j, String s) {
        if ((competitionFlags & 1) != 0 && currentLevel < j)
            return (new StringBuffer()).append(strings[79]).
                    append(" - ").append(s).toString();
        if (i == 1) return strings[74];
        String s1 = (new StringBuffer()).append("1/").append(String.
                valueOf(i)).append(' ').append(strings[74]).toString();
        if ((competitionFlags & 4) != 0) {
            if ((competitionFlags & 8) != 0)
                return (new StringBuffer()).append(s1).append(" - ").
                        append(strings[78]).toString();
            return (new StringBuffer()).append(s1).append(" - ").
                    append(strings[77]).toString();
        }
        return s1;
    }

    private static final void restore_cup() {
        byte abyte0[] = null;

        int i = 0;
        if (screenMode == 512) abyte0 = loadRecordData("cup");
        else if (screenMode == 256) abyte0 = loadRecordData("lg");
        else if (screenMode == 1024) abyte0 = loadRecordData("sc");
        else abyte0 = loadRecordData("uefa");
        // Byte 0 holds cupType in its high nibble and cursorState[2] in its low nibble; byte 1 is currentLevel, byte
        // 2 the flag byte.
        cupType = (abyte0[i] & 0xf0) >> 4;
        cursorState[2] = abyte0[i++] & 0xf;
        currentLevel = abyte0[i++] & 0xff;
        competitionFlags = abyte0[i++];
        // cupType, currentLevel and screenMode must already be set, as value_table sizes every table from them.
        value_table(competitionFlags);
        cursorValue = abyte0[i++] & 0xff;
        openResource("/o");
        loadData(0, 0x5a8c); // 23180
        closeResource();
        defaultLabels = new String[tableTeams];
        for (int j = 0; tableTeams != j; j++) {
            // Each entry is a big-endian 2-byte offset into resourceBytes, which must already hold the
            // resource loaded above.
            int k = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
            int l = j * 3;
            indexTable[l] = k;
            indexTable[l + 1] = resourceBytes[k] & 0xff;
            // The packed 24-bit value sits 113 bytes past the entry's offset; get_name gets the
            // original offset back.
            k += 113; // 0x71
            int i1 = (resourceBytes[k] & 0xff) << 16;
            i1 |= (resourceBytes[k + 1] & 0xff) << 8;
            i1 |= resourceBytes[k + 2] & 0xff;
            indexTable[l + 2] = i1;
            defaultLabels[j] = get_name(k - 113);
        }

        releaseData();
        if ((screenMode & 0xa00) != 0) {
            if ((competitionFlags & 1) != 0) {
                if ((competitionFlags & 2) != 0) {
                    for (int l1 = 0; l1 < bracket.length; l1++)
                        bracket[l1] = abyte0[i++];

                }
                i = unpackShorts(abyte0, i);
            } else {
                if ((competitionFlags & 0x20) != 0)
                    for (int i2 = 0; i2 < cellOrder.length; i2++)
                        cellOrder[i2] = abyte0[i++];

                for (int j2 = 0; tableTeams != j2; j2++) {
                    int l2 = j2 * 3;
                    ballPath[l2] = (short) (abyte0[i++] & 0xff);
                    ballPath[l2 + 1] = (short) (abyte0[i++] & 0xff);
                    ballPath[l2 + 2] = (short) (abyte0[i++] & 0xff);
                }

            }
        } else {
            if (screenMode != 256) {
                for (int j1 = 0; teamCount != j1; j1++) {
                    int k2 = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
                    pendingSlots[j1] = k2;
                }

                if (abyte0[i++] == 15) hasLoaded = true;
            }
            i = unpackShorts(abyte0, i);
        }
        int k1 = 0;
        // A count byte, then that many big-endian 4-byte ints; a zero count leaves eventQueue
        // null.
        if ((k1 = abyte0[i++] & 0xff) != 0) {
            eventQueue = new int[k1];
            for (int i3 = 0; k1 != i3; i3++) {
                int j3 = (abyte0[i++] & 0xff) << 24;
                j3 |= (abyte0[i++] & 0xff) << 16;
                j3 |= (abyte0[i++] & 0xff) << 8;
                j3 |= abyte0[i++] & 0xff;
                eventQueue[i3] = j3;
            }

        }
        // Standings are not stored; the order is rebuilt from the restored tallies, per group of
        // four with bit 1, else over the whole table.
        if ((competitionFlags & 1) != 0) {
            int l3 = teamCount >> 2;
            for (int i4 = 0; l3 != i4; i4++) {
                int j4 = i4 << 2;
                int k4 = j4 + 4;
                bits(j4, k4);
            }

        } else if ((screenMode & 0x500) != 0) {
            bits(0, teamCount);
            // On screenMode 1024 at the last level, finished is set when cursorValue ranks in the top
            // two, or the bottom two when hasLoaded is set.
            if (screenMode == 1024 && currentLevel == roundCount
                    && (!hasLoaded && (cellOrder[0] == cursorValue || cellOrder[1] == cursorValue)
                    || hasLoaded && (cellOrder[15] == cursorValue || cellOrder[14] == cursorValue)))
                finished = true;
        }
        if (screenMode == 2048) {
            backdropImage = null;
            loadBonusImage();
        }
    }

    /**
     * l uses Graphics anchor bits: RIGHT and HCENTER shift x by the full or half 176 width, BOTTOM
     * and VCENTER shift y by the full or half 108 height.
     */
    private static final void cup_bar(int i, int j, int l) {
        if ((l & 8) != 0) i -= 176;
        else if ((l & 1) != 0) i -= 88;
        if ((l & 0x20) != 0) j -= 108;
        else if ((l & 2) != 0) j -= 54;
        graphics.setColor(0x3f3f3f);
        graphics.fillRect(i, j, 176, 108);
        graphics.setColor(0x585858);
        for (int i1 = 0; i1 < 106; i1 += 2)
            graphics.fillRect(i, j + i1, 176, 1);

        graphics.setColor(0xddcccc);
        graphics.fillRect(i, j, 176, 2);
        graphics.fillRect(i, (j + 108) - 2, 176, 2);
    }

    private static final void update_cup(boolean flag) {
        // With bit 4 set, bit 8 flips on each call and level advances only when it was set, so a
        // level takes two calls.
        if ((competitionFlags & 4) == 0 || (competitionFlags & 8) != 0) currentLevel++;
        if (currentLevel == (roundCount - 1)) {
            competitionFlags &= 0x20;
            cursorState[12] = 1;
        }
        // Tested before bit 8 flips below. Exactly teamCount / 2 entries must have a first tally
        // equal to currentLevel - groupRounds to fill ai.
        if (flag && (competitionFlags & 0x18) == 24) {
            int i = teamCount >> 1;
            int j = 0;
            int ai[] = new int[i];
            for (int k = 0; k < teamCount; k++) {
                int i1 = cellOrder[k];
                if (ballPath[i1 * 3] == (currentLevel - groupRounds)) ai[j++] = i1;
            }

            cellOrder = new byte[i];
            for (int l = 0; l < i; l++) {
                int j1;
                do
                    j1 = FixedMath.random(i);
                while (ai[j1] == -1);
                int k1 = ai[j1];
                ai[j1] = -1;
                cellOrder[l] = (byte) k1;
            }

            teamCount = i;
        }
        if ((competitionFlags & 0x10) != 0 && currentLevel == (roundCount - 2)) competitionFlags &= 0xffffffef;
        if ((competitionFlags & 4) != 0) competitionFlags = (byte) (competitionFlags & 0xfffffff7 | (competitionFlags & 8) ^ 8);
        else competitionFlags &= 0xfffffff7;
    }

    private static final int get_weight(int i) {
        if (i == cursorValue) return 0x99ddee;
        return 0xeeeeee;
    }

    /**
     * Draws in red the path of slot l for each round won beyond the levels before the bracket.
     * Within depth i1 each step goes 7 px sideways, then up or down by k per bit l1 of l, k
     * doubling outward; later rounds draw a 29 px stroke. flag mirrors it for the right half.
     */
    private static final void render_event(int i, int j, int k, int l, int i1, boolean flag) {
        int j1 = l;
        if ((competitionFlags & 0x20) != 0) j1 = cellOrder[j1];
        int k1;
        if ((k1 = ballPath[j1 * 3] - (roundCount - groupRounds - (depth + 1))) > 0) {
            graphics.setColor(0xff0000);
            for (int l1 = 0; l1 < k1; l1++) {
                if (l1 >= i1) {
                    if (!flag) {
                        graphics.fillRect(i, j, 29, 1);
                        continue;
                    }
                    graphics.fillRect(i - 29, j, 29, 1);
                    continue;
                }
                if (flag) i -= 7;
                graphics.fillRect(i, j, 7, 1);
                if (!flag) i += 7;
                if ((l & 1 << l1) != 0) {
                    graphics.drawLine(i, j, i, j - k);
                    j -= k;
                } else {
                    graphics.drawLine(i, j, i, j + k);
                    j += k;
                }
                k <<= 1;
            }

        }
    }

    /**
     * Depth l spans 80 >> l pixels: children sit 40 px from the root, 20 px at the next depth.
     */
    private static final void draw_tree(int i, int j, int k, int l, int i1, boolean flag) {
        int k1 = 80 >> l;
        int l1 = j - (k1 >> 1);
        int i2 = j + (k1 >> 1);
        graphics.setColor(0x666666);
        graphics.drawLine(i, l1, i, i2);
        if (!flag) i -= 7;
        graphics.fillRect(i, l1, 7, 1);
        graphics.fillRect(i, i2, 7, 1);
        if (flag) i += 7;
        if (++l < i1) {
            draw_tree(i, l1, k << 1, l, i1, flag);
            draw_tree(i, i2, (k << 1) + 1, l, i1, flag);
            return;
        }
        int j2 = k << 1;
        // The right half numbers its slots after the left's 1 << i1, e.g. i1 3 gives 0-7 and 8-15.
        if (flag) j2 += 1 << i1;
        int k2 = j2 + 1;
        render_event(i, l1, k1 >> 1, j2, i1, flag);
        render_event(i, i2, k1 >> 1, k2, i1, flag);
        // 19 is the 18 px box plus one.
        if (!flag) i -= 19;
        int l2 = l1 - 6;
        int i3 = i2 - 6;
        if ((competitionFlags & 0x20) != 0) {
            j2 = cellOrder[j2];
            k2 = cellOrder[k2];
        }
        graphics.setColor(get_weight(j2));
        graphics.drawRect(i, l2, 18, 12);
        drawCursor(i + 1, l2 + 1, indexTable[j2 * 3 + 1], 0);
        graphics.setColor(get_weight(k2));
        graphics.drawRect(i, i3, 18, 12);
        drawCursor(i + 1, i3 + 1, indexTable[k2 * 3 + 1], 0);
    }

    /**
     * Adds one result to the pair record, from the lower index's side: +3 or -3 for a win or loss,
     * the score difference, and the second argument's score, negated when that argument is the
     * higher index.
     */
    private static final void emit_order(int i, int j, short word0, short word1) {
        short word2;
        int k;
        short word3;
        int j1;
        if (i < j) {
            k = i;
            word2 = word0;
            i = j;
            word3 = word1;
            j1 = -word1;
        } else {
            k = j;
            word2 = word1;
            word3 = word0;
            j1 = word1;
        }
        // Group is index >> 2; groupPairBase gives the lower entry's base in the 18-byte block and
        // (higher - lower - 1) * 3 picks the partner.
        int l = k >> 2;
        int i1 = l * 18 + groupPairBase[k - (l << 2)];
        i1 += (i - k - 1) * 3;
        if (word2 > word3) {
            bracket[i1] += 3;
        } else if (word2 < word3) {
            bracket[i1] -= 3;
        }
        bracket[i1 + 1] += (byte) (word2 - word3);
        bracket[i1 + 2] += j1;
    }

    public static final boolean bracket_link() {
        if ((competitionFlags & 0xe) == 14) return true;
        return false;
    }

    /**
     * i and j are row offsets. Returns 0 or 1 for the side ahead on offsets 1 + 2 plus ai[0] or
     * ai[1], then 0x20 or 0x21 on offset 2 with ai[1] added to j, else -1. E.g. 1+2 against 2+1
     * ties on 3, then 2 against 1 gives 0x20.
     */
    public static final int game_end(int i, int j, int ai[]) {
        int k = 0;
        int l = 0;
        if (ai != null) {
            k = ai[0];
            l = ai[1];
        }
        int i1;
        int j1;
        if ((i1 = ballPath[i + 1] + ballPath[i + 2] + k -
                (ballPath[j + 1] + ballPath[j + 2] + l)) > 0) return 0;
        if (i1 < 0) return 1;
        if ((j1 = ballPath[i + 2] - (ballPath[j + 2] + l)) > 0)
            return 0x20;
        if (j1 < 0) return 0x21;
        return -1;
    }

    /**
     * Fills cellOrder[i..j-1] by repeatedly taking the best unplaced entry: offset 0, then with
     * bit 2 at currentLevel groupRounds - 1 the pair record, then offset 6, then offset 4. k holds one bit
     * per placed entry; full ties keep the lower index.
     */
    private static final void bits(int i, int j) {
        int k = 0;
        for (int l = i; j != l; l++) {
            short word0 = -1;
            short word2 = -128;
            short word4 = -1;
            int i1 = -1;
            for (int j1 = i; j != j1; j1++)
                if ((k & 1 << j1) == 0) {
                    int k1 = j1 * 7;
                    short word1 = ballPath[k1];
                    short word3 = ballPath[k1 + 6];
                    short word5 = ballPath[k1 + 4];
                    if (word1 > word0) {
                        word2 = word3;
                        word0 = word1;
                        word4 = word5;
                        i1 = j1;
                    } else if (word1 == word0) {
                        int i2 = j1;
                        int j2 = i1;
                        int k2 = 0;
                        // on equal points the mutual result decides
                        if ((competitionFlags & 2) != 0 &&
                                currentLevel == (groupRounds - 1)) {
                            int i3 = j2 >> 2;
                            int j3 = i3 * 18 + groupPairBase[j2 - (i3 << 2)];
                            j3 += (i2 - j2 - 1) * 3;
                            // j2 is the lower index, so a negative byte in its pair record lets i2
                            // be taken.
                            k2 = (bracket[j3] < 0 ||
                                    bracket[j3 + 1] < 0 ||
                                    bracket[j3 + 2] < 0) ? 1 : 0;
                        }
                        if (k2 != 0 || word3 > word2) {
                            word2 = word3;
                            word0 = word1;
                            word4 = word5;
                            i1 = j1;
                            continue;
                        }
                        if (word3 == word2) {
                            word2 = word3;
                            if (word5 > word4) {
                                word4 = word5;
                                word0 = word1;
                                i1 = j1;
                            }
                        }
                    }
                }

            cellOrder[l] = (byte) i1;
            k |= 1 << i1;
        }
    }

    /**
     * i and j are row offsets (entry * 7); word0 is i's score, word1 j's.
     */
    private static final void boost_order(int i, int j, short word0, short word1) {
        ballPath[i + 4] += word0;
        ballPath[i + 5] += word1;
        ballPath[i + 6] += word0;
        ballPath[i + 6] -= word1;
        ballPath[j + 4] += word1;
        ballPath[j + 5] += word0;
        ballPath[j + 6] += word1;
        ballPath[j + 6] -= word0;
        if (word0 > word1) {
            ballPath[i + 1]++;
            ballPath[i] += 3;
            ballPath[j + 3]++;
        } else if (word1 > word0) {
            ballPath[j + 1]++;
            ballPath[j] += 3;
            ballPath[i + 3]++;
        } else {
            ballPath[j + 2]++;
            ballPath[j]++;
            ballPath[i + 2]++;
            ballPath[i]++;
        }
    }

}
