// A generator of placeholder resources. It writes every file the game opens into src/main/resources/:
// plain single-colour images, silent MIDI clips, texts that name their id ("T79"), teams and players
// named "Team 1" and "Player 7", and data tables holding the plainest values the loaders accept.
// Only the bitmap fonts have drawn content: glyphs rendered from AWT's SansSerif at 10 px without
// anti-aliasing (so the sheets follow the machine's fonts; DejaVu Sans gave the committed ones).
// Run from the project root (Java 17, JDK only):   java tools/MakeResources.java
//
// Every slot below is at the offset and length its loader reads (see the loaders named in each
// method). PNGs are padded to their slot with an ancillary chunk, so every read stays in the file:
// a read past the end hangs in GameCanvas.readBytes.
//
// Layouts that no visible loader fixes, chosen here (loaders still to be written must match):
// - /m 1290..2201, the team lists read through GameCanvas.levelOffsets: 13 tables, each a u8 count
//   and count u16 /o offsets; tables 0-4 are followed by a second list of 16 (the seeded draw);
//   table 11 holds the custom team of the career ladder and 12 the ladder's 32 steps
//   (GameCanvas.loadTeamData); levelOffsets (from 1290) = {0, 97, 170, 243, 316, 389, 422, 551,
//   584, 617, 650, 683, 686}.
// - /o team record at T: +0 flag row 0, +1 two kits of 11 RGB, +67..+112 zero, +113 u24 ratings
//   (five 4-bit values), +116 16 u16 /p offsets, +148 zero, +149 name, then a second name (UTF).
// - /0 647..17058, the menu images (GameCanvas.prepareMenus): one image chunk of 23 PNGs.
// - second font (GameCanvas.frameBox, char map bottomPanelData, read by GameCanvas.finishIntro): in
//   /0 at 19205 up to the first clip, laid out like the main font with a smaller sheet: char list
//   19205+127, glyph table 19332+508, sheet PNG 19840+335, regions 20175+456. Its glyphs are the
//   digits and capitals (8 px); the small letters draw the capitals.
// - /v, the file of the player animation (Car.initSprite), AI path tables (Car.loadPathData) and
//   keeper tables (GameState.initPieces), with the player sprite images of layers 1-3, 5 and 6:
//       0     866  path tables: u16 count 14; per table u16 rows, u16 cols 2, rows x (s16 dx, s16 dy)
//       866   756  keeper tables (boardBytes)
//       1622  600  kit chunk (u16 count 2, u16 offsets, PNGs): [0] legs, [1] shirt; indexed PNGs with
//                  a 16-entry PLTE right after IHDR: patch like /q's big kit, loadPatchedImages(56, src,
//                  33, 33) with a side's 33 kit bytes; unpatched (count 0) it gives the keeper colours.
//                  iconImages[0], [1] = the two sides, iconImages[2] = keepers
//       2222  4    iconBytes (the same for the three sets): 2 x (w, h)
//       2226  400  head chunk: 4 PNGs, one per head variant n; digitImages[n] = { image n }
//       2626  2    digitBytes: 1 x (w, h)
//       2628  200  chunk of one 1x1 transparent image: frameImages[0]
//       2828  2    frameBytes: 1 x (w, h) = (0, 0), so layers 5 and 6 draw nothing
//       2830  200  PNG GameState.cursorImage (GameCanvas.finishIntro): 8x20, four 5-px arrow bands
//       15317 31612 outfield frames, 7 layers x 4 bytes each; 46929 184 their 46 sequences
//       47113 15540 keeper frames;                           62653 244 their 61 sequences
//   Every sequence is (start 0, 8 frames); the 8 frames of each of 8 direction blocks are alike.
//   Car.initSprite reads the outfield tables on its first outfield car and the keeper tables on its
//   first keeper, from whatever stream is open: the keeper tables lie later in /v, so on one open of
//   /v the first car set up must be an outfield one.

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MakeResources {
    static final Path OUT = Path.of("src/main/resources");
    static final int TEAMS = 64;
    static final int TEAM_SIZE = 16;
    /**
     * players() fills playerAt and teams() fills teamAt; the later generators write these offsets,
     * so the order in main matters.
     */
    static int[] teamAt = new int[TEAMS];
    static int[] playerAt = new int[TEAMS * TEAM_SIZE];

    public static void main(String[] args) throws IOException {
        Files.createDirectories(OUT);
        system();
        texts();
        trophies();
        // players must run before teams, which writes the /p offsets, and teams before lists,
        // which writes the /o offsets.
        players();
        teams();
        lists();
        kits();
        formations();
        // /s is 366 zero bytes.
        write("s", new byte[366]);
        hud();
        ball();
        animation();
        pitch();
    }

    // A file image: every put checks that its data fits the slot and the file.
    static class Res {
        final byte[] b;

        Res(int size) {
            b = new byte[size];
        }

        /**
         * Data shorter than its slot leaves the rest of the slot zero; a slot reaching past the
         * file throws.
         */
        void put(int off, byte[] data, int slot) {
            if (data.length > slot || off + slot > b.length) {
                throw new IllegalStateException(data.length + " bytes do not fit " + off + "+" + slot);
            }
            System.arraycopy(data, 0, b, off, data.length);
        }

        /**
         * Only the low 8 bits are kept, so a negative value such as -70 is stored as 0xBA.
         */
        void u8(int off, int v) {
            b[off] = (byte) v;
        }

        /**
         * Big-endian; bits above 16 are dropped, so u16(0x12345) writes 0x2345.
         */
        void u16(int off, int v) {
            b[off] = (byte) (v >> 8);
            b[off + 1] = (byte) v;
        }

        void u24(int off, int v) {
            b[off] = (byte) (v >> 16);
            u16(off + 1, v);
        }
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
        System.out.println("/" + name + " " + data.length);
    }

    // ---- /0: splash, logo, the two fonts and the sound clips (GameCanvas state 3 and 66, MusicMidlet)

    static final int[] CLIPS = {20631, 455, 21086, 429, 21515, 476, 21991, 280, 22271, 175, 22446, 193, 22639,
        416, 23055, 128, 23183, 102, 23285, 5173, 28458, 4437, 32895, 3148, 36043, 1427, 37470, 916, 38386, 3023};

    static void system() throws IOException {
        Res f = new Res(41409);
        // The slots follow each other: splash 0..220, logo 221..646, menu images 647..17057, then
        // the main font at 17058.
        f.put(0, png(fill(176, 208, 0x203050), 221), 221);
        f.put(221, png(fill(96, 32, 0x3060a0), 426), 426);
        f.put(647, menuImages(), 16411);
        // The main font takes 127 + 508 + 1056 + 456 = 2147 bytes, ending at 19205, where the
        // second font starts.
        font(f, 17058, 0xffffff, MAIN_CHARS, 10, 128, 1056);
        // The second font takes 127 + 508 + 335 + 456 = 1426 bytes, ending at 20631, the first
        // clip.
        font(f, 19205, 0xffe040, TITLE_CHARS, 8, 256, 335);
        for (int i = 0; i < CLIPS.length; i += 2) {
            // byte 0 = 0 selects audio/midi; the player reads the next length - 1 bytes
            int len = CLIPS[i + 1];
            byte[] clip = new byte[len];
            // Byte 0 of the clip stays 0; midi must return exactly len - 1 bytes.
            System.arraycopy(midi(len - 1), 0, clip, 1, len - 1);
            f.put(CLIPS[i], clip, len);
        }
        write("0", f.b);
    }

    // The menu images of GameCanvas.prepareMenus, in its order: the cursor bars drawn line by line
    // (1 px high), the radar backgrounds, strips of frames (gauge and flag rows of 9 and 5 px, tabs
    // of 8 px, 32-px frames, 7-px markers), the title picture of state 4, the slider and scroll
    // pieces, the card.
    static byte[] menuImages() {
        // These are 23 images, matching the chunk count of the header.
        Img[] images = {fill(176, 1, 0x5a6a7a), fill(176, 1, 0x7a5a3a), fill(74, 1, 0x7a5a3a), fill(176, 1, 0x5a6a7a),
            fill(74, 1, 0x445566), fill(176, 1, 0x3a5a7a), fill(74, 1, 0x3a5a7a), fill(12, 12, 0xcccccc),
            fill(72, 72, 0x334455), fill(56, 56, 0x334455), fill(36, 9, 0x88aa88), fill(15, 90, 0x6080c0),
            fill(30, 10, 0x555555), fill(140, 100, 0x206040), fill(30, 192, 0x607080), fill(11, 15, 0x222222),
            fill(13, 12, 0xaaaaaa), fill(10, 12, 0xaaaaaa), fill(9, 6, 0xeeeeee), fill(24, 6, 0xeeeeee),
            fill(8, 50, 0x6080c0), fill(38, 25, 0x405060), fill(35, 7, 0xdddddd)};
        return chunk(images, 16411);
    }

    // The main font draws '!'..'~', the title font the digits and capitals.
    static final String MAIN_CHARS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`"
        + "abcdefghijklmnopqrstuvwxyz{|}~";
    static final String TITLE_CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // A font as the loaders at GameCanvas.loadDisclaimer and finishIntro read it: 127-byte char list
    // (glyph i draws char list[i]), 127 glyph entries (AnimatedSprite layout: region index, x, y
    // offsets), the sheet PNG (width px wide, sheetBytes long) and 114 regions (x, y, w, h). A glyph
    // advances w - 1 pixels; the line height is the h of glyph 0. Glyph i < chars.length draws
    // chars[i]; when chars has no small letters, the next 26 glyphs draw them with the capitals'
    // regions; the rest repeat ' ', which the code never maps.
    static void font(Res f, int at, int colour, String chars, int size, int width, int sheetBytes) {
        Font awt = new Font(Font.SANS_SERIF, Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awt);
        // The line height is one pixel less than ascent plus descent, and the baseline below is
        // one pixel higher to match.
        int h = fm.getAscent() + fm.getDescent() - 1;
        // The sheet allows 16 lines; getRGB below reads y + h rows, so the chars must wrap into at
        // most 16 lines of width pixels.
        BufferedImage sheet = new BufferedImage(width, 16 * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(new Color(colour));
        byte[] regions = new byte[114 * 4];
        int x = 0;
        int y = 0;
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            int w = fm.charWidth(c) + 1;
            // A glyph that would cross the right edge starts a new line.
            if (x + w > width) {
                x = 0;
                y += h;
            }
            g.drawString(String.valueOf(c), x, y + fm.getAscent() - 1);
            // x, y, w and h take one byte each, so a sheet coordinate above 255 would wrap.
            regions[i * 4] = (byte) x;
            regions[i * 4 + 1] = (byte) y;
            regions[i * 4 + 2] = (byte) w;
            regions[i * 4 + 3] = (byte) h;
            x += w;
        }
        byte[] list = new byte[127];
        byte[] glyphs = new byte[127 * 4];
        // Without small letters, small is the index of 'A'. For TITLE_CHARS that is 10, so 'a'
        // (glyph 36) uses region 10 and 'z' (glyph 61) region 35.
        int small = chars.indexOf('a') < 0 ? chars.indexOf('A') : -1;
        for (int i = 0; i < 127; i++) {
            // Glyphs past both ranges keep region 0 and char ' '.
            int region = 0;
            char c = ' ';
            if (i < chars.length()) {
                region = i;
                c = chars.charAt(i);
            } else if (small >= 0 && i < chars.length() + 26) {
                region = small + i - chars.length();
                c = (char) ('a' + i - chars.length());
            }
            list[i] = (byte) c;
            // Only byte 1, the region index, is set; the other bytes of each entry stay 0.
            glyphs[i * 4 + 1] = (byte) region;
        }
        // Only the used rows are kept, so the PNG fits its sheetBytes slot.
        int[] argb = sheet.getRGB(0, 0, width, y + h, null, 0, width);
        f.put(at, list, 127);
        f.put(at + 127, glyphs, 508);
        f.put(at + 635, png(new Img(width, y + h, argb), sheetBytes), sheetBytes);
        // The region table holds 114 entries, so chars may have at most 114 characters.
        f.put(at + 635 + sheetBytes, regions, 456);
    }

    // A format-0 MIDI file of exactly len bytes with no notes: a text event of spaces pads it, and
    // the track ends after 96 ticks (half a second at the default tempo).
    static byte[] midi(int len) {
        // header 14, track header 8, text event 3 + length + text, end of track 4
        int text = len - 30 > 127 ? len - 31 : len - 30;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96});
        // The track length counts everything after the 14-byte header and the 8-byte track header.
        o.writeBytes(new byte[] {'M', 'T', 'r', 'k', 0, 0, (byte) (len - 22 >> 8), (byte) (len - 22)});
        o.writeBytes(new byte[] {0, (byte) 0xff, 1});
        if (len - 30 > 127) {
            o.write(0x80 | text >> 7);
        }
        o.write(text & 0x7f);
        for (int i = 0; i < text; i++) {
            o.write(' ');
        }
        o.writeBytes(new byte[] {96, (byte) 0xff, 0x2f, 0});
        // exact throws if the byte count above is off.
        return exact(o.toByteArray(), len);
    }

    // ---- /1../6 (GameCanvas.loadStrings), /gmg_xx.txt (one readUTF), /disclaimer (raw text)

    static final String[] LANGUAGES = {"en", "fr", "de", "es", "it", "pt"};

    static void texts() throws IOException {
        for (int lang = 1; lang <= 6; lang++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            // /1 (English) names the id alone, the others add their language: "T79", "T79fr"
            String tag = lang == 1 ? "" : LANGUAGES[lang - 1];
            // Each language file holds 440 strings, ids 0..439.
            for (int i = 0; i < 440; i++) {
                // GameCanvas.layoutTitle cuts texts 125 and 338 at '*'
                d.writeUTF(i == 125 || i == 338 ? "T" + i + tag + "*T" + i + tag : "T" + i + tag);
            }
            write(String.valueOf(lang), o.toByteArray());
        }
        for (String lang : LANGUAGES) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            new DataOutputStream(o).writeUTF("T165 gmg_" + lang);
            write("gmg_" + lang + ".txt", o.toByteArray());
        }
        write("disclaimer", "Placeholder disclaimer.".getBytes(ISO_8859_1));
    }

    // ---- /k: competition images (states 27, 35, 36, loadStageImage, drawStageInfo)

    static void trophies() throws IOException {
        Res f = new Res(22711);
        // state 27 icons: 69x70 frames stacked, one per menu row
        f.put(0, png(fill(69, 700, 0x406080), 3495), 3495);
        // The pairs are (offset, length); with the other puts they tile the file exactly, from 0
        // to 22711.
        int[] cups = {3768, 1440, 5208, 1270, 6478, 1052, 7530, 1471, 9001, 852, 9853, 1272, 11125, 926, 12051,
            1088, 13139, 1162, 17397, 1251, 18648, 1535};
        for (int i = 0; i < cups.length; i += 2) {
            // RecordsTest reads this colour as TROPHY.
            f.put(cups[i], png(fill(40, 48, 0xc8a040), cups[i + 1]), cups[i + 1]);
        }
        // bracket emblem: 5 frames of 44 rows, 39 wide
        f.put(14301, png(fill(39, 220, 0x808080), 1840), 1840);
        f.put(20183, png(fill(64, 64, 0x6080a0), 2316), 2316);
        // RecordsTest reads this colour as EMPTY.
        f.put(22499, png(fill(40, 48, 0x505050), 212), 212);
        // full-screen backdrops of the big tournament's cups 4 and 5 (GameCanvas.loadBonusImage)
        f.put(3495, png(fill(176, 208, 0x183050), 273), 273);
        f.put(16141, png(fill(176, 208, 0x301850), 1256), 1256);
        write("k", f.b);
    }

    // ---- /p: players (GameCanvas.loadPlayers): u24 skills (six 4-bit), role << 4 | position,
    // shirt number, UTF name. Role 0 is the keeper; 1, 4 and 6 are a defender, midfielder, forward.

    static final int[] ROLES = {0, 1, 1, 1, 1, 4, 4, 4, 4, 6, 6, 0, 1, 4, 4, 6};

    static void players() throws IOException {
        Res f = new Res(32694);
        int pos = 0;
        // The record size is 5 + the UTF name: "Player 1" is 2 + 8, giving 15 bytes. /o stores
        // these offsets as u16, so they must stay below 65536.
        for (int i = 0; i < playerAt.length; i++) {
            int slot = i % TEAM_SIZE;
            playerAt[i] = pos;
            // Six 4-bit skills, each 8.
            f.u24(pos, 0x888888);
            // The role goes in the high nibble and the slot (0..15) in the low one.
            f.u8(pos + 3, ROLES[slot] << 4 | slot);
            f.u8(pos + 4, slot + 1);
            byte[] name = utf("Player " + (i + 1));
            f.put(pos + 5, name, name.length);
            pos += 5 + name.length;
        }
        write("p", f.b);
    }

    // ---- /o: teams (see the header for the record); read whole, 23180 bytes

    static void teams() throws IOException {
        Res f = new Res(23180);
        int pos = 0;
        // The record size is 149 + two UTF names: "Team 1" takes 8 bytes, giving 165.
        for (int t = 0; t < TEAMS; t++) {
            teamAt[t] = pos;
            for (int kit = 0; kit < 2; kit++) {
                // colour 0 the shirt, colour 1 the shorts, the rest repeat the shirt
                int shirt = Color.HSBtoRGB(t / (float) TEAMS + kit * 0.5f, 0.8f, 0.9f) & 0xffffff;
                for (int c = 0; c < 11; c++) {
                    int rgb = c == 1 ? (kit == 0 ? 0xffffff : 0x202020) : shirt;
                    // Kit k's 11 colours start at +1 + 33k.
                    f.u24(pos + 1 + kit * 33 + c * 3, rgb);
                }
            }
            // Five 4-bit ratings in 20 bits, each 8.
            f.u24(pos + 113, 0x88888);
            for (int i = 0; i < TEAM_SIZE; i++) {
                f.u16(pos + 116 + 2 * i, playerAt[t * TEAM_SIZE + i]);
            }
            byte[] name = utf("Team " + (t + 1));
            f.put(pos + 149, name, name.length);
            // The second name repeats the first.
            f.put(pos + 149 + name.length, name, name.length);
            pos += 149 + 2 * name.length;
        }
        write("o", f.b);
    }

    // ---- /m: team lists (levelOffsets), custom-team data (states 78-81), challenge levels (84)

    static final int[] LEVEL_OFFSETS = {0, 97, 170, 243, 316, 389, 422, 551, 584, 617, 650, 683, 686};

    static void lists() throws IOException {
        Res f = new Res(2674);
        // {first team, count, seeded list length}: tables 0-4 feed the competition draws (with a
        // seeded list for the smaller fields), 6 is every team, 7 starts with the fixed opponent, 11
        // is the ladder's custom team and 12 its 32 steps
        int[][] tables = {{0, 32, 16}, {16, 20, 16}, {24, 20, 16}, {32, 20, 16}, {40, 20, 16}, {48, 16, 0},
            {0, 64, 0}, {8, 16, 0}, {0, 16, 0}, {0, 16, 0}, {16, 16, 0}, {32, 1, 0}, {0, 32, 0}};
        // Every table must start at its LEVEL_OFFSETS entry, so changing a count throws here.
        // Table 0 takes 1 + 2 * (32 + 16) = 97 bytes, so table 1 starts at 97.
        int pos = 1290;
        for (int k = 0; k < tables.length; k++) {
            int[] t = tables[k];
            if (pos - 1290 != LEVEL_OFFSETS[k]) {
                throw new IllegalStateException("table " + k + " at " + (pos - 1290));
            }
            f.u8(pos++, t[1]);
            for (int i = 0; i < t[1] + t[2]; i++, pos += 2) {
                // Entries past the count repeat from the table's first team, so the seeded list
                // holds its first t[2] teams.
                f.u16(pos, teamAt[t[0] + (i < t[1] ? i : i - t[1])]);
            }
        }
        // 5 stats x 15 rising thresholds for a squad total of 0..240, then 3 squads of 16 x u24
        for (int s = 0; s < 5; s++) {
            for (int k = 0; k < 15; k++) {
                // The thresholds are 16, 32, ..., 240.
                f.u8(2201 + s * 15 + k, 16 * (k + 1));
            }
        }
        for (int squad = 0; squad < 3; squad++) {
            for (int i = 0; i < 16; i++) {
                // 2276 = 2201 + 75; the three squads end at 2420, where the charset starts.
                f.u24(2276 + squad * 48 + i * 3, 0x666666 + 0x222222 * squad);
            }
        }
        // name-entry charset: index 0 is the blank past a name's end
        byte[] charset = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdeghiklmnoprstuy".getBytes(ISO_8859_1);
        // The charset must be exactly 56 bytes, ending at 2476, where the levels start.
        f.put(2420, exact(charset, 56), 56);
        // 20 levels (GameCanvas.drawMainMenu2): team A, team B, the period the level starts in (1,
        // the second half), the last period it lasts (1), the objective (0, a win), no goal entries
        for (int level = 0; level < 20; level++) {
            // Each level is 8 bytes; level n uses teams 2n and 2n + 1, so teams 0..39 are used.
            f.u16(2476 + level * 8, teamAt[2 * level]);
            f.u16(2478 + level * 8, teamAt[2 * level + 1]);
            f.u8(2480 + level * 8, 1);
            f.u8(2481 + level * 8, 1);
        }
        write("m", f.b);
    }

    // ---- /q: kits (GameCanvas state 43): indexed PNGs, PLTE right after IHDR, patched by loadCrcImage

    static void kits() throws IOException {
        Res f = new Res(854);
        // 18x168: 6 frames of 28 rows, all of kit colour 0 (palette entry 5 of 16)
        f.put(0, png(18, 168, kitPalette(16, 5), 5, 632), 632);
        // 15x22: kit colour 0 at entry 3 of 12
        f.put(632, png(15, 22, kitPalette(12, 3), 3, 222), 222);
        write("q", f.b);
    }

    // n opaque entries; the patched part starts at first: yellow shirt, green shorts (the colours
    // left when nothing patches them, as for the keepers' sprites), grey elsewhere.
    static int[] kitPalette(int n, int first) {
        int[] p = new int[n];
        for (int i = 0; i < n; i++) {
            p[i] = 0xff000000 | (i == first ? 0xe0e000 : i == first + 1 ? 0x208020 : 0x808080);
        }
        return p;
    }

    // ---- /r: formations (GameCanvas.loadTables): 10 groups of (3 profile bytes, weight), then
    // weight-sum blocks of 32 bytes, each 10 x (x, y, role) and 2 spare. All blocks are one 4-4-2.

    static void formations() throws IOException {
        Res f = new Res(808);
        int blocks = 0;
        for (int g = 0; g < 10; g++) {
            // group 9 has 4 variants, so every word (groups 0-9, variants 0-3) picks a block
            int weight = g == 9 ? 4 : 2;
            // The three profile bytes of each group stay 0.
            f.u8(g * 4 + 3, weight);
            blocks += weight;
        }
        int[] xs = {-70, -70, -70, -70, -10, -10, -10, -10, 60, 60};
        int[] ys = {-90, -30, 30, 90, -90, -30, 30, 90, -30, 30};
        for (int k = 0; k < blocks; k++) {
            for (int i = 0; i < 10; i++) {
                // Negative positions are stored as signed bytes.
                f.u8(40 + k * 32 + i * 3, xs[i]);
                f.u8(41 + k * 32 + i * 3, ys[i]);
                // ROLES[1..10] gives four defenders, four midfielders and two forwards.
                f.u8(42 + k * 32 + i * 3, ROLES[i + 1]);
            }
        }
        write("r", f.b);
    }

    // ---- /t: HUD (GameState.loadImages, initAssets, the penalty buttons)

    static void hud() throws IOException {
        Res f = new Res(2887);
        // One opaque grey becomes a greyscale PNG with no PLTE, so it fits 89 bytes.
        f.put(0, png(fill(49, 4, 0x202020), 89), 89);
        f.put(89, png(fill(47, 2, 0xc0c0c0), 89), 89);
        // corner flag, drawn over the pitch: a pole and a pennant on transparent
        Img flag = new Img(9, 21, null);
        flag.rect(0, 0, 1, 21, 0xffffffff);
        flag.rect(1, 0, 8, 5, 0xffffffff);
        f.put(178, png(flag, 137), 137);
        f.put(315, png(fill(120, 20, 0x204080), 678), 678);
        // the goal: region 0 the frame (outline), region 1 the post
        Img goal = new Img(18, 24, null);
        goal.outline(0, 0, 16, 24, 0xffffffff);
        goal.rect(16, 0, 2, 24, 0xffffffff);
        f.put(993, png(goal, 1042), 1042);
        // Regions are (x, y, w, h): the frame is 16x24 at 0 and the post is 2x24 at 16.
        f.put(2035, new byte[] {0, 0, 16, 24, 16, 0, 2, 24}, 8);
        // one frame: layer 0 region 0 at (-8, -24), layer 1 region 1 at (-1, -24)
        f.put(2043, new byte[] {0, 0, -8, -24, 0, 1, -1, -24}, 8);
        // three sequences, each (start 0, 1 frame)
        f.put(2051, new byte[] {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1}, 12);
        // layer 0 of the players (their shadow): 4 images and 4 x (w, h)
        Img[] shadows = {fill(10, 3, 0x183018), fill(10, 3, 0x183018), fill(10, 3, 0x183018), fill(10, 3, 0x183018)};
        // 2063 + 481 = 2544, where the sizes follow.
        f.put(2063, chunk(shadows, 481), 481);
        f.put(2544, new byte[] {10, 3, 10, 3, 10, 3, 10, 3}, 8);
        f.put(2552, png(fill(14, 7, 0xc0c0c0), 101), 101);
        f.put(2653, png(fill(76, 13, 0xe0e0e0), 123), 123);
        f.put(2776, png(fill(28, 13, 0xa0a0a0), 111), 111);
        write("t", f.b);
    }

    // ---- /u: ball (RaceCourse.initRace): 9 images, 9 x (w, h), 5 frames, 1 sequence, the shadow

    static void ball() throws IOException {
        Res f = new Res(1093);
        Img[] balls = new Img[9];
        for (int i = 0; i < 9; i++) {
            balls[i] = fill(5, 5, 0xffffff);
        }
        f.put(0, chunk(balls, 916), 916);
        for (int i = 0; i < 9; i++) {
            f.put(931 + 2 * i, new byte[] {5, 5}, 2);
        }
        for (int i = 0; i < 5; i++) {
            // Frame i draws region i at (-2, -2), centring the 5x5 ball.
            f.put(949 + 4 * i, new byte[] {0, (byte) i, -2, -2}, 4);
        }
        f.u16(969, 0);
        // The sequence starts at frame 0 and runs 5 frames.
        f.u16(971, 5);
        // shadow: 4 columns of 8x5, one per height band
        f.put(973, png(fill(32, 5, 0x103010), 120), 120);
        write("u", f.b);
    }

    // ---- /v: player animation, path and keeper tables, player images (layout in the header)

    static void animation() throws IOException {
        Res f = new Res(62897);
        // path tables: actions 0-13 last rows - 1 ticks; 4, 5, 10, 11, 12 act at ticks 12-14; the
        // keeper's claim (13) outlasts his sequence 60 (16 ticks), whose end hands it on to 29, and
        // dives 48 a tick for 8 ticks, so that a ball he goes for at 816 comes within 480, where he
        // takes it
        int pos = 0;
        f.u16(pos, 14);
        pos += 2;
        for (int t = 0; t < 14; t++) {
            // Each table takes 4 + rows * 4 bytes; the rows sum to 161, giving 2 + 56 + 644 = 702
            // of the 866-byte slot.
            int rows = t == 13 ? 24 : t == 11 ? 16 : t == 12 ? 15 : t == 4 || t == 5 || t == 10 ? 14 : 8;
            f.u16(pos, rows);
            f.u16(pos + 2, 2);
            for (int r = 0; t == 13 && r < 8; r++) {
                // Only the first 8 rows of table 13 step 48 in dx: 8 * 48 = 384, and 816 - 384 =
                // 432, which is within 480.
                f.u16(pos + 4 + r * 4, 48);
            }
            pos += 4 + rows * 4;
        }
        // keeper dives: steps of 12 for 10 ticks in the rows at 0 (20 wide) and 60 (16 wide); body
        // segment of every keeper frame from (0, 0, 0) to (0, 0, 30)
        for (int row = 0; row < 3; row++) {
            for (int k = 0; k < 10; k++) {
                // The row at 866 has a stride of 20, and the row at 866 + 60 a stride of 16.
                f.u8(866 + row * 20 + k, 12);
                f.u8(866 + 60 + row * 16 + k, 12);
            }
        }
        // Entries are 6 bytes from 108 to the slot's end (866 + 756 = 1622); byte 5 is the
        // segment's end height.
        for (int p = 108; p < 756; p += 6) {
            f.u8(866 + p + 5, 30);
        }
        // kit chunk: legs (entry 6, kit colour 1) and shirt (entry 5, kit colour 0)
        int[] kit = kitPalette(16, 5);
        // The PNGs are unpadded (slot 0); the chunk pads the last one to 600.
        f.put(1622, chunk(new byte[][] {png(8, 6, kit, 6, 0), png(8, 8, kit, 5, 0)}, 600), 600);
        f.put(2222, new byte[] {8, 6, 8, 8}, 4);
        int[] skins = {0xf0c8a0, 0xd0a070, 0xa07040, 0x704020};
        Img[] heads = new Img[4];
        for (int n = 0; n < 4; n++) {
            heads[n] = fill(6, 6, skins[n]);
        }
        f.put(2226, chunk(heads, 400), 400);
        f.put(2626, new byte[] {6, 6}, 2);
        f.put(2628, chunk(new Img[] {new Img(1, 1, null)}, 200), 200);
        // frameBytes at 2828 stay (0, 0)
        // the marker arrows over the footballers: a downward arrow in each of four 5-px bands
        Img cursor = new Img(8, 20, null);
        int[] bands = {0xffffffff, 0xffffe040, 0xffff8000, 0xff40c040};
        for (int b = 0; b < 4; b++) {
            for (int row = 0; row < 4; row++) {
                // Row r spans x r..7-r, widths 8, 6, 4, 2, which narrows into a downward arrow.
                cursor.rect(row, b * 5 + row, 8 - 2 * row, 1, bands[b]);
            }
        }
        f.put(2830, png(cursor, 200), 200);
        // frames: layers 0 shadow, 1 legs, 2 shirt, 3 head, 4 ball (held ball: width > 0), 5-6 empty
        byte[] frame = {0, 0, -5, -2, 0, 0, -4, -6, 0, 1, -4, -14, 0, 0, -3, -20, 0, 0, -2, -2, 0, 0, 0, 0, 0, 0, 0, 0};
        // 64 frames are 8 direction blocks of 8 frames.
        for (int i = 0; i < 8 * 8; i++) {
            f.put(15317 + i * 28, frame, 28);
            f.put(47113 + i * 28, frame, 28);
        }
        for (int s = 0; s < 61; s++) {
            if (s < 46) {
                // Only the length, 8, is written; the start stays 0.
                f.u16(46929 + s * 4 + 2, 8);
            }
            f.u16(62653 + s * 4 + 2, 8);
        }
        write("v", f.b);
    }

    // ---- /w: pitch (TileMapRenderer): overlay sheet, tile map (all 255 = no overlay), transforms
    // (all 0), and three tile sets of 4 images 16x16

    static void pitch() throws IOException {
        Res f = new Res(34319);
        f.put(0, png(new Img(16, 16, null), 593), 593);
        // The tile map ends at 593 + 4257 = 4850; the transforms after it stay 0 up to the tile
        // sets.
        for (int i = 0; i < 4257; i++) {
            f.u8(593 + i, 255);
        }
        int[][] sets = {{31953, 788, 0x2e8b2e, 0x339933}, {32741, 751, 0x2a7f2a, 0x308c30},
            {33492, 827, 0x3a9a3a, 0x40a040}};
        for (int[] s : sets) {
            Img[] tiles = {fill(16, 16, s[2]), fill(16, 16, s[3]), fill(16, 16, s[2]), fill(16, 16, s[3])};
            f.put(s[0], chunk(tiles, s[1]), s[1]);
        }
        write("w", f.b);
    }

    // ---- helpers: images, PNG, image chunks, strings

    // An ARGB picture; a null pixel array starts fully transparent.
    static class Img {
        final int w;
        final int h;
        final int[] px;

        Img(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            // A fresh array is all 0, which is fully transparent.
            this.px = px != null ? px : new int[w * h];
        }

        void rect(int x, int y, int rw, int rh, int argb) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    // Pixels are not clipped; callers keep the rectangle inside the image.
                    px[j * w + i] = argb;
                }
            }
        }

        void outline(int x, int y, int rw, int rh, int argb) {
            rect(x, y, rw, 1, argb);
            rect(x, y + rh - 1, rw, 1, argb);
            rect(x, y, 1, rh, argb);
            rect(x + rw - 1, y, 1, rh, argb);
        }
    }

    static Img fill(int w, int h, int rgb) {
        Img img = new Img(w, h, null);
        img.rect(0, 0, w, h, 0xff000000 | rgb);
        return img;
    }

    // An indexed PNG of the picture's colours (fully transparent pixels share one entry).
    static byte[] png(Img img, int slot) {
        List<Integer> palette = new ArrayList<>();
        byte[] idx = new byte[img.px.length];
        for (int i = 0; i < idx.length; i++) {
            // All fully transparent pixels map to 0 and share one entry. More than 256 colours
            // would not fit a byte index.
            int c = img.px[i] >>> 24 == 0 ? 0 : img.px[i];
            if (!palette.contains(c)) {
                palette.add(c);
            }
            idx[i] = (byte) palette.indexOf(c);
        }
        return png(img.w, img.h, palette.stream().mapToInt(Integer::intValue).toArray(), idx, slot);
    }

    // An indexed PNG whose pixels are all one palette entry.
    static byte[] png(int w, int h, int[] palette, int entry, int slot) {
        byte[] idx = new byte[w * h];
        Arrays.fill(idx, (byte) entry);
        return png(w, h, palette, idx, slot);
    }

    // Signature, IHDR, PLTE (always right after IHDR), tRNS when needed, IDAT, IEND; padded to slot
    // bytes unless slot is 0.
    static byte[] png(int w, int h, int[] palette, byte[] idx, int slot) {
        // The bit depth is the smallest that indexes the palette: 2 entries give 1, 5..16 give 4.
        int depth = palette.length <= 2 ? 1 : palette.length <= 4 ? 2 : palette.length <= 16 ? 4 : 8;
        // one opaque grey is written as 8-bit greyscale: no PLTE, so it fits the 89-byte slots of /t
        int c = palette[0];
        // The greyscale sample is the colour's low byte: 0x202020 gives 0x20.
        boolean grey = palette.length == 1 && c >>> 24 == 255 && (c & 0xff) == (c >> 8 & 0xff)
            && (c & 0xff) == (c >> 16 & 0xff);
        if (grey) {
            depth = 8;
            idx = new byte[w * h];
            Arrays.fill(idx, (byte) c);
        }
        // The stride is bytes per row: w 49 at depth 8 gives 49, w 18 at depth 4 gives 9.
        int stride = (w * depth + 7) / 8;
        // One leading byte per row is filter type 0 (None).
        byte[] raw = new byte[h * (stride + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int bit = x * depth;
                int shift = 8 - depth - bit % 8;
                // Pixels are packed from the high bit, as PNG requires below 8 bits.
                raw[y * (stride + 1) + 1 + bit / 8] |= (idx[y * w + x] & 0xff) << shift;
            }
        }
        Deflater z = new Deflater(Deflater.BEST_COMPRESSION);
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] data = Arrays.copyOf(buf, z.deflate(buf));
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Only 16 bits of width and height are written, so sizes must stay below 65536. Colour
        // type is 0 (grey) or 3 (indexed); compression, filter and interlace are 0.
        chunk(o, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth,
            (byte) (grey ? 0 : 3), 0, 0, 0});
        if (!grey) {
            byte[] plte = new byte[palette.length * 3];
            int alphas = 0;
            for (int i = 0; i < palette.length; i++) {
                plte[i * 3] = (byte) (palette[i] >> 16);
                plte[i * 3 + 1] = (byte) (palette[i] >> 8);
                plte[i * 3 + 2] = (byte) palette[i];
                // tRNS runs only to the last non-opaque entry; entries after it count as opaque.
                if (palette[i] >>> 24 != 255) {
                    alphas = i + 1;
                }
            }
            chunk(o, "PLTE", plte);
            if (alphas > 0) {
                byte[] trns = new byte[alphas];
                for (int i = 0; i < alphas; i++) {
                    trns[i] = (byte) (palette[i] >>> 24);
                }
                chunk(o, "tRNS", trns);
            }
        }
        chunk(o, "IDAT", data);
        chunk(o, "IEND", new byte[0]);
        // Slot 0 leaves the PNG unpadded, for images inside a chunk.
        return slot > 0 ? repad(o.toByteArray(), slot) : o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] head = {(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8),
            (byte) data.length};
        o.writeBytes(head);
        CRC32 crc = new CRC32();
        // The CRC covers type and data, not the length.
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        o.writeBytes(type.getBytes(ISO_8859_1));
        o.writeBytes(data);
        long v = crc.getValue();
        o.writeBytes(new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
    }

    // The image chunk of GameState.loadImages: u16 count, count u16 offsets from the chunk start,
    // then the PNGs; the last one is padded to the chunk's length.
    static byte[] chunk(Img[] imgs, int len) {
        byte[][] pngs = new byte[imgs.length][];
        for (int i = 0; i < imgs.length; i++) {
            pngs[i] = png(imgs[i], 0);
        }
        return chunk(pngs, len);
    }

    static byte[] chunk(byte[][] pngs, int len) {
        int head = 2 + 2 * pngs.length;
        int total = head;
        for (int i = 0; i < pngs.length - 1; i++) {
            total += pngs[i].length;
        }
        // the last image runs to the end of the chunk
        pngs[pngs.length - 1] = repad(pngs[pngs.length - 1], len - total);
        Res r = new Res(len);
        r.u16(0, pngs.length);
        int pos = head;
        for (int i = 0; i < pngs.length; i++) {
            r.u16(2 + 2 * i, pos);
            r.put(pos, pngs[i], pngs[i].length);
            pos += pngs[i].length;
        }
        return r.b;
    }

    // Inserts a private ancillary chunk (decoders skip it) before IEND so the PNG is len bytes.
    static byte[] repad(byte[] png, int len) {
        if (png.length == len) {
            return png;
        }
        // 12 is the pad chunk's length, type and CRC; a gap of 1..11 bytes cannot be filled. A
        // 60-byte PNG in an 89-byte slot gets 17 pad bytes.
        int pad = len - png.length - 12;
        if (pad < 0) {
            throw new IllegalStateException("a PNG of " + png.length + " bytes cannot be padded to " + len);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // The last 12 bytes are the IEND chunk, which must stay last.
        o.write(png, 0, png.length - 12);
        // In the PNG naming rule, a lowercase first letter marks the chunk ancillary and a
        // lowercase second letter marks it private.
        chunk(o, "paDd", new byte[pad]);
        o.write(png, png.length - 12, 12);
        return o.toByteArray();
    }

    static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // writeUTF gives a 2-byte length, then modified UTF-8.
        new DataOutputStream(o).writeUTF(s);
        return o.toByteArray();
    }

    static byte[] exact(byte[] data, int len) {
        if (data.length != len) {
            throw new IllegalStateException(data.length + " bytes where " + len + " are due");
        }
        return data;
    }
}
