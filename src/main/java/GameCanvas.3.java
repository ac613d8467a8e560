import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Tournament setup, saved tournament state and bracket drawing of the game canvas.
public final class GameCanvas extends Canvas implements Runnable {
    private static int tick;
    private static int offset_x = 0;
    private static int offset_y = 0;
    private static Image back_image;
    private static Image title_image;
    private static Image font_image;
    private static byte[] formation;
    private static short[] frame_data;
    public static final int[] keys;
    public static int state;
    public static Graphics cup_graphics;
    private static Image bomb_level;
    public static byte[] section;
    public static int[] settings;
    private static RecordStore record_store;
    private static byte options;
    public static byte mode;
    private static int cups;
    private static int leagues;
    private static int groups;
    private static int cl;
    public static int cmd;
    public static String[] texts;
    public static Engine engine;
    private static int cmd_arg;
    private static int level;
    private static int level_max;
    private static int cup_index;
    private static int[] symbol_table;
    private static int match_count;
    private static int local_host;
    private static int cup_matches;
    /**
     * Seven shorts per entry in league and group tables, three in knockouts. boost_order adds 3
     * for a win and 1 for a draw at offset 0; 1-3 count wins, draws, losses, 4-5 goals for and
     * against, 6 their difference.
     */
    private static short[] match_results;
    private static byte[] cup_order;
    public static byte[] is_panned;
    private static byte[] match_data;
    private static int buffer_count;
    private static byte cup_max;
    private static boolean cup_pending;
    private static int extra_rounds;
    private static byte[] cup_weights;
    private static int[] gfx_temp;
    private static boolean is_host;
    private static boolean is_active;
    private static int[] gfx_header;
    public static String message;
    public static short screen;
    private static String[] cmd_result;
    private static int[] symbols;

    /**
     * Reads five 5-byte records into 15 ints: a signed byte, then two big-endian unsigned 16-bit
     * values. The record must hold at least 25 bytes.
     */
    private static final void init_symbols(boolean flag) {
        byte abyte0[];
        if (flag) abyte0 = loadRecordData("fgc");
        else abyte0 = loadRecordData("fkc");
        symbols = new int[15];
        int j = 0;
        int k = 0;
        while (k < 25) {
            symbols[j] = abyte0[k];
            symbols[j + 1] = ((abyte0[k + 1] & 0xff) << 8) + (abyte0[k + 2] & 0xff);
            symbols[j + 2] = ((abyte0[k + 3] & 0xff) << 8) + (abyte0[k + 4] & 0xff);
            j += 3;
            k += 5;
        }
    }

    /**
     * Sizes and resets the tables for the current screen and cmd. A byte0 of -1 lets cmd choose
     * the flag byte; any other value replaces it, as when restore_cup reloads a saved one.
     */
    private static final void value_table(byte byte0) {
        cup_pending = false;
        buffer_count = 0;
        cup_index = 0;
        local_host = 0;
        cup_max = 0;
        gfx_header = null;
        int i;
        int k;
        // 0xa00 covers screens 512 and 2048.
        if ((screen & 0xa00) != 0) {
            int j;
            if (cmd < 6) {
                cup_max |= 1;
                switch (cmd) {
                    default:
                        i = 32;
                        level_max = 7;
                        extra_rounds = 3;
                        cup_index = 3;
                        break;

                    case 3: // '\003'
                        i = 16;
                        level_max = 6;
                        extra_rounds = 2;
                        cup_index = 3;
                        break;

                    case 4: // '\004'
                        i = 32;
                        level_max = 10;
                        extra_rounds = 1;
                        cup_index = 6;
                        cup_max |= 6;
                        break;

                    case 5: // '\005'
                        i = 48;
                        level_max = 11;
                        extra_rounds = 1;
                        cup_index = 6;
                        cup_max |= 6;
                        local_host = 8;
                        break;
                }
                if (byte0 != -1) cup_max = byte0;
                if ((cup_max & 1) != 0) {
                    j = 7;
                    match_count = i;
                    cup_order = new byte[match_count];
                    for (int l = match_count; l-- > 0; ) cup_order[l] = (byte) l;

                    // 18 bytes per group of four: one 3-byte record for each of its six pairs,
                    // indexed as in emit_order.
                    if ((cup_max & 2) != 0) cup_weights = new byte[(match_count >> 2) * 18];
                    keys[12] = 0;
                } else {
                    j = 3;
                    // The knockout takes half the group entries plus local_host extras, e.g. cmd 5
                    // gives 48 / 2 + 8 = 32; local_host is then cleared.
                    i = (i >> 1) + local_host;
                    local_host = 0;
                    if ((cup_max & 0x20) != 0) {
                        // With bit 0x20 the field halves each level past cup_index, stopping at
                        // level_max - 2. E.g. i 16, cup_index 3, level_max 7: level 3 gives 16,
                        // level 4 gives 8, level 5 or higher gives 4.
                        if (level >= (level_max - 2)) match_count = i >> ((level_max - 2) - cup_index);
                        else match_count = i >> (level - cup_index);
                        cup_order = new byte[match_count];
                    } else {
                        match_count = i;
                    }
                    if ((cup_max & 4) == 0) keys[12] = 1;
                    else keys[12] = 0;
                }
            } else {
                j = 3;
                i = 16;
                match_count = 16;
                level_max = 4;
                extra_rounds = 3;
                keys[12] = 1;
            }
            k = i * j;
        } else {
            if (screen == 1024) {
                i = 16;
                k = 112;
                level_max = 15;
                is_host = false;
                gfx_temp = new int[16];
                cup_order = new byte[16];
                for (int i1 = 16; i1-- > 0; ) cup_order[i1] = (byte) i1;

                is_active = false;
            } else {
                if (cmd >= 6) {
                    i = 20;
                    level_max = 38;
                    cup_max |= 4;
                } else {
                    i = 16;
                    level_max = 15;
                }
                k = i * 7;
                cup_order = new byte[i];
                for (int j1 = i; j1-- > 0; ) cup_order[j1] = (byte) j1;

            }
            match_count = i;
            extra_rounds = 0;
            keys[12] = 0;
        }
        // symbol_table also covers local_host extras while match_results keeps k shorts, e.g. cmd
        // 5 in groups: 56 entries against 48 * 7 = 336 shorts.
        cup_matches = i + local_host;
        symbol_table = new int[cup_matches * 3];
        match_results = new short[k];
    }

    /**
     * value_table or set_table must run before the tables are used again.
     */
    private static final void obj_table() {
        symbol_table = null;
        match_results = null;
        cup_order = null;
        is_panned = null;
        match_data = null;
        cup_weights = null;
        gfx_temp = null;
        gfx_header = null;
        cup_max = 0;
        is_active = false;
        is_host = false;
    }

    private static final int table_size() {
        switch (cmd) {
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
     * If i is the tracked entry k, cmd_arg follows it to slot j.
     */
    private static final void swap_table(int i, int j, String as[], int ai[], int k) {
        if (i == k) cmd_arg = j;
        as[j] = cmd_result[i];
        int l = i * 3;
        int i1 = j * 3;
        ai[i1] = symbol_table[l];
        ai[i1 + 1] = symbol_table[l + 1];
        ai[i1 + 2] = symbol_table[l + 2];
    }

    /**
     * Uses as and ai themselves, with three shorts per entry and no extras.
     */
    private static final void set_table(int i, String as[], int ai[]) {
        match_count = i;
        local_host = 0;
        cup_matches = match_count + local_host;
        cmd_result = as;
        symbol_table = ai;
        match_results = new short[i * 3];
    }

    /**
     * Skips the length-prefixed block 149 bytes past i and reads the next with readUTF; the stream
     * range includes the 2-byte prefix, which readUTF reads itself. Any failure gives null.
     */
    private static final String get_name(int i) {
        try {
            i += 149;
            int j = (((section[i] & 0xff) << 8) | (section[i + 1] & 0xff)) + 2;
            i += j;
            j = (((section[i] & 0xff) << 8) | (section[i + 1] & 0xff)) + 2;
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(section, i, j);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            return datainputstream.readUTF();
        } catch (Throwable throwable) {
            return null;
        }
    }

    private static final void decode_symbols() {
        if (cmd_result != null) return;
        openResource("/o");
        loadResource(0, 0x5a8c); // 23180
        closeStream();
        cmd_result = new String[cup_matches];
        for (int i = 0; i < cup_matches; i++) {
            int j = symbol_table[i * 3];
            cmd_result[i] = get_name(j);
        }
        releaseResources();
    }

    /**
     * Weights each side by the five 4-bit fields of its packed value plus 5, e.g. 0x12345 gives 15
     * + 5 = 20. Goals add 1 each into ai[4..6] or ai[7..9], so ai needs 10 slots and is
     * accumulated, not cleared.
     */
    private static final void value_array(int i, int j, int ai[]) {
        int k = symbol_table[i * 3 + 2];
        int l = symbol_table[j * 3 + 2];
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
     * Deletes the save of the current screen, or all four when flag is set, clearing its options
     * bit and count. Deleting a missing store throws and is ignored.
     */
    private static final void reset_cup(boolean flag) {
        if (screen == 512 || flag) {
            options &= 0xfffffffd;
            cups = 0;
            String s = "cup";
            try {
                RecordStore.deleteRecordStore(s);
            } catch (Throwable throwable) {
            }
        }
        if (screen == 256 || flag) {
            options &= 0xfffffffe;
            leagues = 0;
            String s1 = "lg";
            try {
                RecordStore.deleteRecordStore(s1);
            } catch (Throwable throwable1) {
            }
        }
        if (screen == 1024 || flag) {
            options &= 0xfffffffb;
            groups = 0;
            String s2 = "sc";
            try {
                RecordStore.deleteRecordStore(s2);
            } catch (Throwable throwable2) {
            }
        }
        if (screen == 2048 || flag) {
            options &= 0xfffffff7;
            cl = 0;
            String s3 = "uefa";
            try {
                RecordStore.deleteRecordStore(s3);
            } catch (Throwable throwable3) {
            }
        }
        close_records();
    }

    private static final String cup_status(int i, int j, String s) {
        if ((cup_max & 1) != 0 && level < j)
            return (new StringBuffer()).append(texts[79]).
                    append(" - ").append(s).toString();
        if (i == 1) return texts[74];
        String s1 = (new StringBuffer()).append("1/").append(String.
                valueOf(i)).append(' ').append(texts[74]).toString();
        if ((cup_max & 4) != 0) {
            if ((cup_max & 8) != 0)
                return (new StringBuffer()).append(s1).append(" - ").
                        append(texts[78]).toString();
            return (new StringBuffer()).append(s1).append(" - ").
                    append(texts[77]).toString();
        }
        return s1;
    }

    private static final void restore_cup() {
        byte abyte0[] = null;

        int i = 0;
        if (screen == 512) abyte0 = loadRecordData("cup");
        else if (screen == 256) abyte0 = loadRecordData("lg");
        else if (screen == 1024) abyte0 = loadRecordData("sc");
        else abyte0 = loadRecordData("uefa");
        // Byte 0 holds cmd in its high nibble and keys[2] in its low nibble; byte 1 is level, byte
        // 2 the flag byte.
        cmd = (abyte0[i] & 0xf0) >> 4;
        keys[2] = abyte0[i++] & 0xf;
        level = abyte0[i++] & 0xff;
        cup_max = abyte0[i++];
        // cmd, level and screen must already be set, as value_table sizes every table from them.
        value_table(cup_max);
        cmd_arg = abyte0[i++] & 0xff;
        openResource("/o");
        loadResource(0, 0x5a8c); // 23180
        closeStream();
        cmd_result = new String[cup_matches];
        for (int j = 0; cup_matches != j; j++) {
            // Each entry is a big-endian 2-byte offset into section, which must already hold the
            // resource loaded above.
            int k = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
            int l = j * 3;
            symbol_table[l] = k;
            symbol_table[l + 1] = section[k] & 0xff;
            // The packed 24-bit value sits 113 bytes past the entry's offset; get_name gets the
            // original offset back.
            k += 113; // 0x71
            int i1 = (section[k] & 0xff) << 16;
            i1 |= (section[k + 1] & 0xff) << 8;
            i1 |= section[k + 2] & 0xff;
            symbol_table[l + 2] = i1;
            cmd_result[j] = get_name(k - 113);
        }

        releaseResources();
        if ((screen & 0xa00) != 0) {
            if ((cup_max & 1) != 0) {
                if ((cup_max & 2) != 0) {
                    for (int l1 = 0; l1 < cup_weights.length; l1++)
                        cup_weights[l1] = abyte0[i++];

                }
                i = bits_array(abyte0, i);
            } else {
                if ((cup_max & 0x20) != 0)
                    for (int i2 = 0; i2 < cup_order.length; i2++)
                        cup_order[i2] = abyte0[i++];

                for (int j2 = 0; cup_matches != j2; j2++) {
                    int l2 = j2 * 3;
                    match_results[l2] = (short) (abyte0[i++] & 0xff);
                    match_results[l2 + 1] = (short) (abyte0[i++] & 0xff);
                    match_results[l2 + 2] = (short) (abyte0[i++] & 0xff);
                }

            }
        } else {
            if (screen != 256) {
                for (int j1 = 0; match_count != j1; j1++) {
                    int k2 = ((abyte0[i++] & 0xff) << 8) | (abyte0[i++] & 0xff);
                    gfx_temp[j1] = k2;
                }

                if (abyte0[i++] == 15) is_host = true;
            }
            i = bits_array(abyte0, i);
        }
        int k1 = 0;
        // A count byte, then that many big-endian 4-byte ints; a zero count leaves gfx_header
        // null.
        if ((k1 = abyte0[i++] & 0xff) != 0) {
            gfx_header = new int[k1];
            for (int i3 = 0; k1 != i3; i3++) {
                int j3 = (abyte0[i++] & 0xff) << 24;
                j3 |= (abyte0[i++] & 0xff) << 16;
                j3 |= (abyte0[i++] & 0xff) << 8;
                j3 |= abyte0[i++] & 0xff;
                gfx_header[i3] = j3;
            }

        }
        // Standings are not stored; the order is rebuilt from the restored tallies, per group of
        // four with bit 1, else over the whole table.
        if ((cup_max & 1) != 0) {
            int l3 = match_count >> 2;
            for (int i4 = 0; l3 != i4; i4++) {
                int j4 = i4 << 2;
                int k4 = j4 + 4;
                bits(j4, k4);
            }

        } else if ((screen & 0x500) != 0) {
            bits(0, match_count);
            // On screen 1024 at the last level, is_active is set when cmd_arg ranks in the top
            // two, or the bottom two when is_host is set.
            if (screen == 1024 && level == level_max
                    && (!is_host && (cup_order[0] == cmd_arg || cup_order[1] == cmd_arg)
                    || is_host && (cup_order[15] == cmd_arg || cup_order[14] == cmd_arg)))
                is_active = true;
        }
        if (screen == 2048) {
            bomb_level = null;
            float_bar();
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
        cup_graphics.setColor(0x3f3f3f);
        cup_graphics.fillRect(i, j, 176, 108);
        cup_graphics.setColor(0x585858);
        for (int i1 = 0; i1 < 106; i1 += 2)
            cup_graphics.fillRect(i, j + i1, 176, 1);

        cup_graphics.setColor(0xddcccc);
        cup_graphics.fillRect(i, j, 176, 2);
        cup_graphics.fillRect(i, (j + 108) - 2, 176, 2);
    }

    private static final void update_cup(boolean flag) {
        // With bit 4 set, bit 8 flips on each call and level advances only when it was set, so a
        // level takes two calls.
        if ((cup_max & 4) == 0 || (cup_max & 8) != 0) level++;
        if (level == (level_max - 1)) {
            cup_max &= 0x20;
            keys[12] = 1;
        }
        // Tested before bit 8 flips below. Exactly match_count / 2 entries must have a first tally
        // equal to level - cup_index to fill ai.
        if (flag && (cup_max & 0x18) == 24) {
            int i = match_count >> 1;
            int j = 0;
            int ai[] = new int[i];
            for (int k = 0; k < match_count; k++) {
                int i1 = cup_order[k];
                if (match_results[i1 * 3] == (level - cup_index)) ai[j++] = i1;
            }

            cup_order = new byte[i];
            for (int l = 0; l < i; l++) {
                int j1;
                do
                    j1 = FixedMath.random(i);
                while (ai[j1] == -1);
                int k1 = ai[j1];
                ai[j1] = -1;
                cup_order[l] = (byte) k1;
            }

            match_count = i;
        }
        if ((cup_max & 0x10) != 0 && level == (level_max - 2)) cup_max &= 0xffffffef;
        if ((cup_max & 4) != 0) cup_max = (byte) (cup_max & 0xfffffff7 | (cup_max & 8) ^ 8);
        else cup_max &= 0xfffffff7;
    }

    private static final int get_weight(int i) {
        if (i == cmd_arg) return 0x99ddee;
        return 0xeeeeee;
    }

    /**
     * Draws in red the path of slot l for each round won beyond the levels before the bracket.
     * Within depth i1 each step goes 7 px sideways, then up or down by k per bit l1 of l, k
     * doubling outward; later rounds draw a 29 px stroke. flag mirrors it for the right half.
     */
    private static final void render_event(int i, int j, int k, int l, int i1, boolean flag) {
        int j1 = l;
        if ((cup_max & 0x20) != 0) j1 = cup_order[j1];
        int k1;
        if ((k1 = match_results[j1 * 3] - (level_max - cup_index - (extra_rounds + 1))) > 0) {
            cup_graphics.setColor(0xff0000);
            for (int l1 = 0; l1 < k1; l1++) {
                if (l1 >= i1) {
                    if (!flag) {
                        cup_graphics.fillRect(i, j, 29, 1);
                        continue;
                    }
                    cup_graphics.fillRect(i - 29, j, 29, 1);
                    continue;
                }
                if (flag) i -= 7;
                cup_graphics.fillRect(i, j, 7, 1);
                if (!flag) i += 7;
                if ((l & 1 << l1) != 0) {
                    cup_graphics.drawLine(i, j, i, j - k);
                    j -= k;
                } else {
                    cup_graphics.drawLine(i, j, i, j + k);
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
        cup_graphics.setColor(0x666666);
        cup_graphics.drawLine(i, l1, i, i2);
        if (!flag) i -= 7;
        cup_graphics.fillRect(i, l1, 7, 1);
        cup_graphics.fillRect(i, i2, 7, 1);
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
        if ((cup_max & 0x20) != 0) {
            j2 = cup_order[j2];
            k2 = cup_order[k2];
        }
        cup_graphics.setColor(get_weight(j2));
        cup_graphics.drawRect(i, l2, 18, 12);
        render_section(i + 1, l2 + 1, symbol_table[j2 * 3 + 1], 0);
        cup_graphics.setColor(get_weight(k2));
        cup_graphics.drawRect(i, i3, 18, 12);
        render_section(i + 1, i3 + 1, symbol_table[k2 * 3 + 1], 0);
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
        // Group is index >> 2; formation gives the lower entry's base in the 18-byte block and
        // (higher - lower - 1) * 3 picks the partner.
        int l = k >> 2;
        int i1 = l * 18 + formation[k - (l << 2)];
        i1 += (i - k - 1) * 3;
        if (word2 > word3) {
            cup_weights[i1] += 3;
        } else if (word2 < word3) {
            cup_weights[i1] -= 3;
        }
        cup_weights[i1 + 1] += (byte) (word2 - word3);
        cup_weights[i1 + 2] += j1;
    }

    public static final boolean bracket_link() {
        if ((cup_max & 0xe) == 14) return true;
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
        if ((i1 = match_results[i + 1] + match_results[i + 2] + k -
                (match_results[j + 1] + match_results[j + 2] + l)) > 0) return 0;
        if (i1 < 0) return 1;
        if ((j1 = match_results[i + 2] - (match_results[j + 2] + l)) > 0)
            return 0x20;
        if (j1 < 0) return 0x21;
        return -1;
    }

    /**
     * Fills cup_order[i..j-1] by repeatedly taking the best unplaced entry: offset 0, then with
     * bit 2 at level cup_index - 1 the pair record, then offset 6, then offset 4. k holds one bit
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
                    short word1 = match_results[k1];
                    short word3 = match_results[k1 + 6];
                    short word5 = match_results[k1 + 4];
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
                        if ((cup_max & 2) != 0 &&
                                level == (cup_index - 1)) {
                            int i3 = j2 >> 2;
                            int j3 = i3 * 18 + formation[j2 - (i3 << 2)];
                            j3 += (i2 - j2 - 1) * 3;
                            // j2 is the lower index, so a negative byte in its pair record lets i2
                            // be taken.
                            k2 = (cup_weights[j3] < 0 ||
                                    cup_weights[j3 + 1] < 0 ||
                                    cup_weights[j3 + 2] < 0) ? 1 : 0;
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

            cup_order[l] = (byte) i1;
            k |= 1 << i1;
        }
    }

    /**
     * i and j are row offsets (entry * 7); word0 is i's score, word1 j's.
     */
    private static final void boost_order(int i, int j, short word0, short word1) {
        match_results[i + 4] += word0;
        match_results[i + 5] += word1;
        match_results[i + 6] += word0;
        match_results[i + 6] -= word1;
        match_results[j + 4] += word1;
        match_results[j + 5] += word0;
        match_results[j + 6] += word1;
        match_results[j + 6] -= word0;
        if (word0 > word1) {
            match_results[i + 1]++;
            match_results[i] += 3;
            match_results[j + 3]++;
        } else if (word1 > word0) {
            match_results[j + 1]++;
            match_results[j] += 3;
            match_results[i + 3]++;
        } else {
            match_results[j + 2]++;
            match_results[j]++;
            match_results[i + 2]++;
            match_results[i]++;
        }
    }

}
