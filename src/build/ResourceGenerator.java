import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes every resource file the game reads (images, fonts, text table, sprite chunks, animations and
 * tables, tilesets, levels, sounds) into the directory given as the only argument. The build runs it as
 * {@code java src/build/ResourceGenerator.java target/classes}.
 * Art is placeholder: flat colours, one per kind (player, enemies, items, effects, scenery, HUD, machines).
 */
public class ResourceGenerator {
    static Path out;
    static ByteArrayOutputStream buf;
    static DataOutputStream d;

    public static void main(String[] args) throws IOException {
        // Without an argument the files go to target/classes, the same directory the build passes.
        out = Paths.get(args.length > 0 ? args[0] : "target/classes");
        Files.createDirectories(out);
        // sprites() must run before chunks(), which reads the sprite ids and sizes it assigns.
        sprites();
        screens();
        fonts();
        texts();
        chunks();
        anims();
        tiles();
        levels();
        sounds();
    }

    /**
     * Every file is built in this one shared buffer, and each call throws away whatever was there.
     * A file must be saved before the next begin(), including the one inside image().
     */
    static DataOutputStream begin() {
        buf = new ByteArrayOutputStream();
        return d = new DataOutputStream(buf);
    }

    /**
     * Writes only what was written since the last begin().
     */
    static void save(String name) throws IOException {
        d.flush();
        Files.write(out.resolve(name), buf.toByteArray());
    }

    // ---------------------------------------------------------------- images

    /** An 8-bit palette picture; index 0 is the background (transparent when the image has tRNS). */
    static class Pic {
        final int w, h;
        final byte[] p;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            // One palette index per pixel, row by row. Every pixel starts at 0, the background.
            p = new byte[w * h];
        }

        Pic fill(int x, int y, int fw, int fh, int c) {
            // The rectangle must lie inside the picture. A fill past the right edge runs on into
            // the next row, and past the bottom it throws.
            for (int j = y; j < y + fh; j++) Arrays.fill(p, j * w + x, j * w + x + fw, (byte) c);
            return this;
        }

        Pic mirror() {
            Pic m = new Pic(w, h);
            // i - i % w is the start of the row and w - 1 - i % w is the mirrored column. For w =
            // 4, pixel 5 (row 1, column 1) takes pixel 6 (column 2).
            for (int i = 0; i < p.length; i++) m.p[i] = p[i - i % w + w - 1 - i % w];
            return m;
        }
    }

    /** Writes a palette PNG cut into the game's container: IHDR, PLTE, tRNS or -1, one IDAT, with CRCs. */
    static void image(String name, Pic pic, boolean transparent, int... rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < pic.h; y++) {
            // Each PNG row starts with filter byte 0 (no filter), followed by the row's raw
            // indices.
            raw.write(0);
            raw.write(pic.p, y * pic.w, pic.w);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // Level 9 is the strongest compression. It helps keep IDAT under the limit checked below.
        Deflater deflater = new Deflater(9);
        try (DeflaterOutputStream zo = new DeflaterOutputStream(z, deflater)) {
            zo.write(raw.toByteArray());
        }
        // Closing the stream does not end a deflater passed in from outside, so it is ended here.
        deflater.end();
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(pic.w);
        h.writeInt(pic.h);
        // Bit depth 8, colour type 3 (palette), then the default compression, filter and no
        // interlace.
        h.write(new byte[] {8, 3, 0, 0, 0});
        byte[] plte = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            // Each cast keeps the low 8 bits, so 0x3070ff becomes the bytes 0x30, 0x70, 0xff.
            plte[3 * i] = (byte) (rgb[i] >> 16);
            plte[3 * i + 1] = (byte) (rgb[i] >> 8);
            plte[3 * i + 2] = (byte) rgb[i];
        }
        begin();
        // image() starts its own buffer, so it must not be called while another file is half
        // written.
        chunk("IHDR", ihdr.toByteArray());
        chunk("PLTE", plte);
        // A one-entry tRNS makes only palette index 0 fully transparent. Without it the container
        // holds -1 where the tRNS length would be.
        if (transparent) chunk("tRNS", new byte[] {0});
        else d.writeShort(-1);
        // Chunk lengths are written as shorts, so the data must stay at or below 32767 bytes.
        if (z.size() > 32767) throw new IllegalStateException(name + ": IDAT too big");
        chunk("IDAT", z.toByteArray());
        save(name);
    }

    static void chunk(String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as in PNG.
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        d.writeShort(data.length);
        d.write(data);
        // The cast keeps the 32 bits of the unsigned CRC.
        d.writeInt((int) crc.getValue());
    }

    /** An opaque image of one colour. */
    static void flat(String name, int w, int h, int rgb) throws IOException {
        // A new Pic is all index 0, so the single palette colour covers the whole image.
        image(name, new Pic(w, h), false, rgb);
    }

    static void screens() throws IOException {
        flat("logo", 240, 320, 0x102048);
        flat("menu", 240, 320, 0x183018);
        // seven menu labels in cursor order; label k shows k+1 blocks so the selected item can be told apart
        Pic menu = new Pic(160, 112);
        for (int k = 0; k < 7; k++) {
            // k+1 blocks 12 wide with 8 px gaps span (k+1) * 20 - 8 px, and this centres them in
            // 160. For k = 0 the block covers 74..86, and for k = 6 it covers 14..146.
            int x0 = (160 - (k + 1) * 20 + 8) / 2;
            // Labels are 16 px apart, and 7 of them fill the 112 px height.
            for (int i = 0; i <= k; i++) menu.fill(x0 + 20 * i, 16 * k + 3, 12, 10, 1);
        }
        image("t_menu", menu, true, 0, 0xf0d040);
        flat("level", 64, 16, 0xffc040);
        // Each banner is a step brighter. At n = 13 the colour is 0x4040a0 + 0x9c8200 = 0xdcc2a0,
        // with no channel carrying into the next.
        for (int n = 0; n <= 13; n++) flat("l" + n, 160, 48, 0x4040a0 + n * 0x0c0a00);
    }

    // ---------------------------------------------------------------- sprite sheets and /ch

    /** Sheet pairs (2k, 2k+1 = mirror), one flat colour per kind. */
    static final int PL = 0, EN = 1, IT = 2, FX = 3, SC = 4, HP = 5, HM = 6, MC = 7;
    static final int[] SHEET_RGB = {0x3070ff, 0xe03030, 0xffe000, 0xff8800, 0x30b040, 0x505068, 0xffffff, 0x20d0d0};
    static final int[] sheetW = new int[8], sheetH = new int[8];
    static final List<int[]> sprites = new ArrayList<>(); // sheet, x, y, w, h

    /** Adds a w x h cell to the one-row sheet of a kind and returns its sprite id. */
    static int cell(int sheet, int w, int h) {
        // Cells sit in one row at y 0 with a 1 px gap. Sprites point at the unmirrored image, m<2
        // * sheet>.
        sprites.add(new int[] {2 * sheet, sheetW[sheet], 0, w, h});
        sheetW[sheet] += w + 1;
        sheetH[sheet] = Math.max(sheetH[sheet], h);
        return sprites.size() - 1;
    }

    /**
     * A new id for the same rectangle. The array is cloned, so the two entries are never the same
     * object.
     */
    static int alias(int s) {
        sprites.add(sprites.get(s).clone());
        return sprites.size() - 1;
    }

    // sprites 0..7 are the status-screen icons: state 120 reads their sizes
    static int E_ICON, I_ITEM, P_STAND, P_CROUCH, P_ATT, P_DEAD, P_FLY, E_WALK, E_DEAD, E_BOSS, E_FLY, E_LONG, I_DOT;
    static int X_EXPL, X_SPARK, X_SPLASH, X_SHOT, S_DOOR, S_TELE, S_COVER, S_DECO, S_CLOUD, S_MARK;
    static int H_LEFT, H_RIGHT, H_BLOCK, H_BAR, H_LIFE, H_MARK, H_ARROW, H_DIGIT, H_SARROW, M_CRATE, M_ALARM, M_SPAWN, M_PUSH;

    static void sprites() throws IOException {
        // This must be the first cell so that the icons take ids 0..5 and the item takes ids 6..7.
        E_ICON = cell(EN, 16, 16);
        for (int i = 1; i < 6; i++) alias(E_ICON);
        I_ITEM = cell(IT, 12, 12);
        alias(I_ITEM);
        P_STAND = cell(PL, 16, 32);
        P_CROUCH = cell(PL, 16, 20);
        P_ATT = cell(PL, 24, 32);
        P_DEAD = cell(PL, 32, 12);
        P_FLY = cell(PL, 32, 16);
        E_WALK = cell(EN, 16, 32);
        E_DEAD = cell(EN, 24, 10);
        E_BOSS = cell(EN, 32, 48);
        E_FLY = cell(EN, 24, 16);
        E_LONG = cell(EN, 32, 12);
        I_DOT = cell(IT, 6, 6);
        X_EXPL = cell(FX, 32, 32);
        X_SPARK = cell(FX, 8, 8);
        X_SPLASH = cell(FX, 16, 8);
        X_SHOT = cell(FX, 8, 4);
        S_DOOR = cell(SC, 24, 40);
        S_TELE = cell(SC, 16, 32);
        S_COVER = cell(SC, 16, 24);
        S_DECO = cell(SC, 16, 16);
        S_CLOUD = cell(SC, 32, 16);
        S_MARK = cell(SC, 12, 24);
        H_LEFT = cell(HP, 64, 30);
        H_RIGHT = cell(HP, 48, 30);
        H_BLOCK = cell(HM, 8, 6);
        H_BAR = cell(HM, 4, 8);
        H_LIFE = cell(HM, 4, 6);
        H_MARK = cell(HM, 6, 4);
        H_ARROW = cell(HM, 12, 16);
        H_DIGIT = cell(HM, 14, 16);
        H_SARROW = cell(HM, 5, 8);
        M_CRATE = cell(MC, 16, 16);
        M_ALARM = cell(MC, 8, 16);
        M_SPAWN = cell(MC, 24, 24);
        M_PUSH = cell(MC, 24, 30);
        for (int k = 0; k < 8; k++) {
            Pic sheet = new Pic(sheetW[k], sheetH[k]);
            // Every cell is filled with palette index 1. Gaps and the space under shorter cells
            // stay transparent.
            for (int[] s : sprites) if (s[0] == 2 * k) sheet.fill(s[1], s[2], s[3], s[4], 1);
            image("m" + 2 * k, sheet, true, 0, SHEET_RGB[k]);
            // The mirror image keeps the same size and palette as its sheet.
            image("m" + (2 * k + 1), sheet.mirror(), true, 0, SHEET_RGB[k]);
        }
    }

    // range ids of our own (the fixed ids the code draws are set in chunks())
    static final int R_P = 1, R_PC = 2, R_PA = 3, R_PD = 4, R_PH = 5, R_PF = 6, R_E = 7, R_ED = 8, R_EA = 9,
            R_B = 10, R_ES = 11, R_EF = 12, R_EL = 13, R_CR = 14, R_AL = 15, R_SP = 16, R_PU = 17, R_ALR = 18,
            R_BA = 19, R_IT = 20, R_DOOR = 21, R_TELE = 22, R_COV = 23, R_DECO = 24, R_CLOUD = 25, R_MARK = 26,
            R_FRONT = 27, R_EXPL = 30, R_SPARK = 31, R_SPLASH = 32, R_SHOT = 33, R_BIG = 34, R_DIGIT = 40,
            R_HELP = 51, NRANGES = 522;
    /**
     * Java cannot create a generic array directly, hence the raw array and the suppressed warning.
     */
    @SuppressWarnings("unchecked")
    static final List<int[]>[] ranges = new List[NRANGES];

    /**
     * Ranges are created on first use. An id must stay below NRANGES; 521 is the highest used.
     */
    static void part(int id, int s, int dx, int dy) {
        if (ranges[id] == null) ranges[id] = new ArrayList<>();
        ranges[id].add(new int[] {s, dx, dy});
    }

    /** Sprite s anchored at its feet (bottom centre) in each of the ranges from..to. */
    static void feet(int from, int to, int s) {
        // The offset is -w/2, -h, so P_STAND (16 x 32) is drawn from (-8, -32) relative to the
        // anchor.
        for (int id = from; id <= to; id++) part(id, s, -sprites.get(s)[3] / 2, -sprites.get(s)[4]);
    }

    static void chunks() throws IOException {
        feet(R_P, R_P, P_STAND);
        feet(R_PC, R_PC, P_CROUCH);
        feet(R_PA, R_PA, P_ATT);
        feet(R_PD, R_PD, P_DEAD);
        part(R_PH, P_STAND, -14, -32);
        feet(R_PF, R_PF, P_FLY);
        feet(R_E, R_E, E_WALK);
        feet(R_ED, R_ED, E_DEAD);
        feet(R_EA, R_EA, E_WALK);
        part(R_EA, X_SPARK, 8, -24);
        feet(R_B, R_B, E_BOSS);
        feet(R_BA, R_BA, E_BOSS);
        part(R_BA, X_SPARK, 16, -36);
        feet(R_ES, R_ES, E_ICON);
        feet(R_EF, R_EF, E_FLY);
        feet(R_EL, R_EL, E_LONG);
        feet(R_CR, R_CR, M_CRATE);
        feet(R_AL, R_AL, M_ALARM);
        feet(R_ALR, R_ALR, M_ALARM);
        part(R_ALR, X_SPARK, -4, -26);
        feet(R_SP, R_SP, M_SPAWN);
        feet(R_PU, R_PU, M_PUSH);
        feet(R_IT, R_IT, I_ITEM);
        feet(R_DOOR, R_DOOR, S_DOOR);
        feet(R_TELE, R_TELE, S_TELE);
        feet(R_COV, R_COV, S_COVER);
        feet(R_DECO, R_DECO, S_DECO);
        feet(R_FRONT, R_FRONT, S_DECO);
        feet(R_CLOUD, R_CLOUD, S_CLOUD);
        feet(R_MARK, R_MARK, S_MARK);
        part(R_EXPL, X_EXPL, -16, -28);
        part(R_SPARK, X_SPARK, -4, -4);
        part(R_SPLASH, X_SPLASH, -8, -8);
        part(R_SHOT, X_SHOT, -4, -2);
        part(R_BIG, X_SPARK, -4, -4);
        part(R_DIGIT, H_DIGIT, 0, -8);
        part(R_HELP, I_ITEM, 0, 0);
        part(R_HELP + 1, E_ICON, 0, -2);
        part(R_HELP + 2, S_DECO, 0, -2);
        // fixed ids the code draws
        for (int id = 62; id <= 64; id++) part(id, X_SHOT, -4, -2); // effect kind 1
        part(402, X_SHOT, -4, -2); // effect kind 2
        feet(69, 70, P_ATT); // in the air, firing
        feet(77, 84, P_STAND); // falling, jumping
        feet(89, 92, P_STAND); // long fall
        feet(107, 107, E_WALK); // disguised, in the air
        feet(325, 328, I_ITEM); // bonus (type 7); 325 = status icon (sprite 6)
        feet(329, 340, I_ITEM); // extra life (type 6)
        part(341, H_RIGHT, -48, 0);
        for (int k = 0; k <= 6; k++) { // 342 = health 0, 343..348 = health steps
            part(342 + k, H_LEFT, 0, 0);
            // Health k shows k blocks 9 px apart (8 px wide plus a 1 px gap).
            for (int i = 0; i < k; i++) part(342 + k, H_BLOCK, 4 + 9 * i, 4);
        }
        // Ranges 382..390 show 1..9 lives, each icon 5 px apart. Range 381 stays empty for zero
        // lives.
        for (int k = 1; k <= 9; k++) for (int i = 0; i < k; i++) part(381 + k, H_LIFE, 5 * i, 0); // lives
        // Ranges 391..395 show 1..5 bars, 6 px apart.
        for (int k = 0; k <= 4; k++) for (int i = 0; i <= k; i++) part(391 + k, H_BAR, -44 + 6 * i, 4); // weapon
        feet(399, 401, I_ITEM); // disguise pickup (type 4)
        // The dot count falls as k rises: range 413 shows four dots and range 417 shows none.
        for (int k = 0; k <= 4; k++) for (int i = 0; i < 4 - k; i++) part(413 + k, I_DOT, -46 + 8 * i, 34);
        feet(427, 430, P_FLY); // special-level vehicle
        for (int id = 431; id <= 434; id++) part(id, X_SPARK, -4, -8); // under enemy 73
        feet(439, 442, P_STAND); // special-level player
        feet(457, 457, E_FLY);
        // The seventh icon reuses sprite 4.
        for (int k = 0; k < 7; k++) feet(458 + k, 458 + k, k == 6 ? 4 : k); // status icons
        part(465, H_SARROW, -5, 0);
        part(466, H_SARROW, -5, -8);
        part(467, H_MARK, 0, -4);
        feet(473, 475, S_DECO);
        feet(484, 488, S_DECO);
        feet(505, 508, S_DECO);
        feet(510, 511, E_WALK);
        part(518, H_ARROW, -14, -8);
        part(519, H_ARROW, -16, -8);
        part(520, H_ARROW, 2, -8);
        part(521, H_ARROW, 4, -8);

        begin();
        d.writeShort(sprites.size());
        // The table is written as columns: all sheets, then all x values, and so on. Each field is
        // one byte, so cell positions and sizes must stay below 256; the widest sheet is now 150
        // px.
        for (int f = 0; f < 5; f++) for (int[] s : sprites) d.write(s[f]); // sheet, srcX, srcY, w, h
        // One start offset per range, plus the end of the last. Range i covers parts offset[i] to
        // offset[i+1].
        d.writeShort(NRANGES + 1);
        List<int[]> parts = new ArrayList<>();
        // Unused ids, including range 0, get equal offsets and so draw nothing.
        for (List<int[]> r : ranges) {
            d.writeShort(parts.size());
            if (r != null) parts.addAll(r);
        }
        d.writeShort(parts.size()); // end of the last range
        d.writeShort(parts.size()); // part count
        for (int[] p : parts) d.writeShort(p[0]);
        // Offsets are stored as signed bytes and must fit in -128..127.
        for (int[] p : parts) d.write(p[1]);
        for (int[] p : parts) d.write(p[2]);
        save("ch");
    }

    // ---------------------------------------------------------------- fonts and text table

    /** Glyph map of both fonts: 0-9 digits, 13 '+', 14 times sign ('#' here), 15-40 A-Z; space = -1. */
    static final String GLYPHS = "0123456789.:-+#ABCDEFGHIJKLMNOPQRSTUVWXYZ!?<,'/*";

    static void fonts() throws IOException {
        int n = GLYPHS.length();
        // 16 glyphs per 12 px row. The 48 glyphs need 3 rows, so the sheet is 36 px high.
        Pic sheet = new Pic(128, 12 * ((n + 15) / 16));
        for (int i = 0; i < n; i++) sheet.fill(8 * (i % 16), 12 * (i / 16) + 1, 5, 10, 1);
        for (int f = 0; f < 2; f++) {
            // Both fonts share this definition and the sheet; only the colour differs.
            begin().write(n);
            for (int i = 0; i < n; i++) d.write(8 * (i % 16));
            for (int i = 0; i < n; i++) d.write(12 * (i / 16));
            for (int i = 0; i < n; i++) d.write(6);
            d.write(new byte[] {12, 4, 1}); // height, space width, spacing: advance 6, space 4
            save("f" + f + ".def");
            image("f" + f, sheet, true, 0, f == 0 ? 0xffffff : 0xffd020);
        }
    }

    /** Text to glyph bytes: ' ' = -1 (space), '\n' = -2 (line break), '@' = -5 (break, next line gets a sprite). */
    static byte[] enc(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = Character.toUpperCase(s.charAt(i));
            int g = c == ' ' ? -1 : c == '\n' ? -2 : c == '@' ? -5 : GLYPHS.indexOf(c);
            // indexOf returns -1 for an unknown character, the same code as a space. This test
            // tells the two apart.
            if (g == -1 && c != ' ') throw new IllegalArgumentException("no glyph for " + c);
            b[i] = (byte) g;
        }
        return b;
    }

    /** Help text, record 27: 25 lines, each ending with a break; a line ending with '@' gives the next one a sprite. */
    static final String HELP = (String.join("\n",
            "WALK RIGHT TO THE EXIT DOOR.",
            "",
            "LEFT, RIGHT: WALK",
            "UP, 1, 2, 3: JUMP",
            "DOWN: CROUCH",
            "FIRE, 5: ATTACK OR SHOOT",
            "LEFT SOFT KEY: NEXT WEAPON",
            "RIGHT SOFT KEY: MENU",
            "*: USE A TELEPORT",
            "@",
            "    PICK UP WEAPONS, AMMO,",
            "    HEALTH, LIVES AND BONUSES.",
            "    CRATES REFILL YOUR AMMO.@",
            "    KILL THE ENEMIES OR JUMP",
            "    OVER THEM. HIDE IN DISGUISE.@",
            "    TELEPORTS COME IN PAIRS.",
            "",
            "ON SOME LEVELS THE EXIT OPENS",
            "ONLY WHEN ALL STARS ARE TAKEN.",
            "FLYING LEVELS END ON THEIR",
            "TIMER: STAY ALIVE.",
            "THE LAST LEVEL HOLDS THE BOSS:",
            "SHOOT IT WITH THE GRENADE GUN.",
            "AN EXTRA LIFE EVERY 1000 POINTS.",
            "GOOD LUCK!") + "\n").replace("@\n", "@");

    static void texts() throws IOException {
        // Records 29 and 30 are null because the loop below writes raw bytes for them.
        String[] t = {"PLEASE WAIT", "CONTINUE", "NEW GAME", "HALL OF FAME", "OPTIONS", "HELP", "ABOUT", "EXIT", "",
            "TORPEDO", "VERSION 1.0.0", "PLACEHOLDER ART", "FLAT COLOURS ONLY", "ALL FILES MADE BY", "THE RESOURCE GENERATOR",
            "THANKS FOR PLAYING!", "CHANGE", "BACK", "DIFFICULTY", "EASY", "NORMAL", "HARD", "SOUND", "OFF", "ON",
            "VIBRATION", "PAUSED", HELP, "ENTER YOUR NAME", null, null, "OK", "PLAYER", "CONTINUE", "DELETE", "NEXT",
            "WELL DONE!", "", "1UP", "BONUS", "SCORE"};
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Offsets are laid out as in /ch: one per record, plus the end of the last.
        begin().writeShort(t.length + 1);
        for (int r = 0; r < t.length; r++) {
            d.writeShort(all.size());
            // 8 x 5 = 40 cells, matching the 40 characters of record 30.
            if (r == 29) all.write(new byte[] {8, 5}); // name grid: 8 columns, 5 rows
            else if (r == 30) all.write(enc("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.- <")); // last cell deletes
            else all.write(enc(t[r]));
        }
        d.writeShort(all.size()); // end of the last record
        d.writeShort(all.size()); // byte count
        d.write(all.toByteArray());
        save("tt0");
    }

    // ---------------------------------------------------------------- animations and tables /ani

    static short[] rep(int v, int n) {
        short[] a = new short[n];
        Arrays.fill(a, (short) v);
        return a;
    }

    static short[] seq(int... v) {
        short[] a = new short[v.length];
        for (int i = 0; i < v.length; i++) a[i] = (short) v[i];
        return a;
    }

    /** 30 per-kind values: a default, then (kind, value) pairs; kinds "1-7" are the walkers. */
    static short[] kinds(int def, int walkers, int... pairs) {
        // The order matters: walkers overwrite the default, then the pairs overwrite both.
        // kinds(0, 2, 2, 1) gives kind 2 the value 1.
        short[] a = rep(def, 30);
        for (int k = 1; k <= 7; k++) a[k] = (short) walkers;
        for (int i = 0; i < pairs.length; i += 2) a[pairs[i]] = (short) pairs[i + 1];
        return a;
    }

    static void anims() throws IOException {
        short[][] a = new short[189][];
        // 0: object sprite table, read as data[type]; type 0 must be empty
        short[] obj = rep(R_DECO, 50);
        obj[0] = 0;
        for (int t : new int[] {1, 2, 3, 5, 12, 13, 14}) obj[t] = R_IT;
        obj[4] = 399;
        obj[6] = 329;
        obj[7] = 325;
        obj[9] = R_DOOR;
        obj[15] = R_COV;
        obj[16] = obj[17] = obj[18] = R_TELE;
        obj[23] = R_FRONT;
        obj[24] = 505;
        obj[25] = 484;
        obj[26] = 473;
        for (int t = 27; t <= 32; t++) obj[t] = R_CLOUD;
        obj[33] = obj[34] = R_MARK;
        obj[35] = 0;
        a[0] = obj;
        // player
        for (int i = 1; i <= 11; i++) a[i] = seq(R_P);
        // This overwrites the entry set by the loop above, so it must come after it.
        a[6] = seq(R_E); // disguised walk
        for (int i = 7; i <= 10; i++) a[i] = seq(R_PC); // crawl
        a[12] = rep(R_PD, 10); // death
        for (int i = 13; i <= 22; i++) a[i] = rep(R_PA, 4); // attacks, melee connects
        // This overwrites the entry set by the attack loop above.
        a[17] = rep(R_E, 4); // disguise activation
        a[23] = rep(R_P, 4);
        a[24] = rep(R_PC, 4);
        for (int i = 25; i <= 29; i++) a[i] = rep(R_PH, 4); // hurt
        a[30] = rep(R_PA, 4);
        a[31] = seq(R_P);
        a[32] = rep(R_P, 8);
        a[33] = seq(R_PH);
        a[34] = rep(R_PA, 4);
        for (int i = 35; i <= 39; i++) a[i] = seq(R_P);
        a[40] = a[41] = seq(R_PF);
        // enemy state animations 42..151 (base = spriteRangeIds[kind], + state)
        for (int base : new int[] {42, 51, 60, 69, 78, 87}) { // walkers: walk, shoot, melee, die, hit, idle, spawn, shot x2
            short[][] w = {rep(R_E, 2), rep(R_EA, 4), rep(R_EA, 4), rep(R_ED, 4), rep(R_E, 3), seq(R_E), rep(R_E, 4),
                rep(R_E, 2), rep(R_E, 2)};
            System.arraycopy(w, 0, a, base, 9);
        }
        a[96] = a[97] = rep(R_ED, 2); // dormant 58/59
        short[][] boss = {rep(R_B, 2), rep(R_BA, 4), seq(R_B), rep(R_B, 8), rep(R_BA, 4), rep(R_B, 2)};
        System.arraycopy(boss, 0, a, 98, 6);
        fill(a, 104, 106, rep(R_PU, 2));
        fill(a, 107, 110, rep(R_CR, 2));
        fill(a, 111, 113, rep(R_AL, 2));
        a[114] = rep(R_ALR, 2);
        for (int base : new int[] {115, 119}) { // guards 69/70: patrol, shoot, to cover, hide
            // Patrol and to-cover share one array.
            a[base] = a[base + 2] = rep(R_E, 2);
            a[base + 1] = rep(R_EA, 2);
            a[base + 3] = rep(R_ES, 2);
        }
        fill(a, 123, 126, rep(R_SP, 2));
        fill(a, 127, 129, rep(R_ES, 2));
        fill(a, 130, 136, rep(R_EF, 2));
        fill(a, 137, 139, rep(R_EL, 2));
        fill(a, 140, 144, rep(R_ES, 2));
        // These override entries of the fill above and must follow it.
        a[141] = rep(R_ES, 4);
        a[143] = rep(R_ES, 6);
        // Range 0 has no parts, so the odd frames draw nothing.
        a[145] = a[146] = seq(R_ES, 0, R_ES, 0); // blinkers
        a[147] = rep(R_E, 2);
        a[148] = rep(R_EA, 4);
        fill(a, 149, 151, rep(R_E, 2));
        // effects -1..-4, level digits, help sprites
        a[152] = seq(0);
        a[153] = rep(R_EXPL, 6);
        a[154] = a[155] = rep(R_SPARK, 3);
        a[156] = rep(R_SPLASH, 4);
        fill(a, 157, 166, rep(R_DIGIT, 16));
        a[167] = seq(R_HELP, R_HELP + 1, R_HELP + 2);
        // per-kind tables (kind = type - 50); health 0 = never blocks the player nor takes hits
        a[168] = kinds(R_E, R_E, 8, R_ED, 9, R_ED, 10, R_CR, 11, R_CR, 12, R_B, 13, R_PU, 14, R_AL, 15, R_SP,
                16, R_CR, 17, R_CR, 18, R_SP, 21, R_ES, 22, R_ES, 23, R_EF, 24, R_EL, 25, R_ES, 26, R_ES, 28, R_ES);
        // effect kinds 0..5: 1 air shot, 2 weapon 2, 3 weapon 3 (grenade gun), 4 spare, 5 enemy shot
        a[169] = seq(0, 5, 10, 10, 5, 5); // damage
        // 62 and 402 are the fixed ids given parts in chunks().
        a[170] = seq(0, 62, 402, R_BIG, R_SHOT, R_SHOT); // range id
        a[171] = seq(0, 8, 8, 6, 6, 5); // speed
        a[172] = seq(0, 1, 1, 0, 1, 1); // removed past its limit ([3] must stay 0)
        a[173] = rep(0, 6); // no arcs
        a[174] = kinds(0, 1); // walker fires at anim timer 1
        a[175] = kinds(30, 30, 10, 40, 11, 40, 12, 40, 13, 0, 15, 20, 16, 40, 17, 40, 18, 20, 21, 40, 22, 40, 25, 60,
                26, 60, 27, 0, 28, 0, 29, 0); // cooldown
        a[176] = kinds(0, 8, 19, 8); // shot x offset
        a[177] = kinds(0, 20, 19, 20); // shot height
        a[178] = kinds(0, 5, 8, 5, 9, 5, 12, 20, 15, 5, 18, 5, 23, 10, 24, 10); // health
        a[179] = kinds(0, 2, 2, 1, 4, 1, 5, 3, 7, 1); // attack mode
        a[180] = kinds(0, 5, 12, 4, 19, 5, 20, 5, 21, 5, 22, 5, 23, 2, 24, 5); // damage to the player
        a[181] = kinds(6, 6, 12, 10, 13, 19, 23, 16, 24, 16); // half-width
        a[182] = kinds(0, 1, 23, 1, 24, 1, 27, 1); // melee can hit it
        a[183] = kinds(0, 0); // no idle variant
        a[184] = kinds(0, 10, 8, 10, 9, 10, 12, 100, 23, 20, 24, 20); // score
        a[185] = kinds(0, 5, 19, 5); // shot effect kind
        a[186] = seq(1, 1, 2, 2, 1); // sound per player attack
        a[187] = kinds(1, 1); // sound of an enemy's shot
        a[188] = new short[14];
        for (int n = 0; n < 14; n++) a[188][n] = (short) n; // level n shows banner /l<n>

        begin().writeShort(a.length);
        int total = 0;
        for (short[] x : a) total += x.length;
        d.writeShort(total);
        // The offset of each animation is the running sum of the earlier lengths. a[0] has 50
        // entries, so a[1] starts at 50.
        for (int i = 0, o = 0; i < a.length; o += a[i++].length) d.writeShort(o);
        for (short[] x : a) d.writeShort(x.length);
        // Every value is a short, and so are the offsets, so the total must stay at or below
        // 32767.
        for (short[] x : a) for (short v : x) d.writeShort(v);
        save("ani");
    }

    static void fill(short[][] a, int from, int to, short[] v) {
        for (int i = from; i <= to; i++) a[i] = v;
    }

    // ---------------------------------------------------------------- tilesets /w, /t<k>

    /** Tiles: 0 air, 1 ground surface (solid), 2 one-way ledge, 3 solid earth, 4 background (air). */
    static final int[] TILE_TYPE = {0, 3, 2, 3, 0};
    static final int[][] TILE_RGB = {
        {0x78b4ff, 0x40a040, 0xc08040, 0x805020, 0xa8d0ff}, // 0 outdoor
        {0x202838, 0x8890a0, 0xa08050, 0x505868, 0x303848}, // 1 indoor
        {0x90c8ff, 0x60c060, 0xd0b070, 0x907050, 0xf0f8ff}, // 2 sky
    };

    static void tiles() throws IOException {
        begin();
        for (int k = 0; k < TILE_RGB.length; k++) {
            int n = TILE_TYPE.length;
            // Each of the three tilesets gets the same entries: count, source x, source y and
            // type.
            d.write(n);
            for (int i = 0; i < n; i++) d.write(16 * i);
            for (int i = 0; i < n; i++) d.write(0);
            for (int i = 0; i < n; i++) d.write(TILE_TYPE[i]);
        }
        save("w");
        for (int k = 0; k < TILE_RGB.length; k++) {
            Pic p = new Pic(16 * TILE_TYPE.length, 16);
            // Tile i uses palette index i, so each row of TILE_RGB needs one colour per tile type.
            for (int i = 0; i < TILE_TYPE.length; i++) p.fill(16 * i, 0, 16, 16, i);
            image("t" + k, p, false, TILE_RGB[k]);
        }
    }

    // ---------------------------------------------------------------- levels /0 .. /13

    static final int GROUND = 17, FLOOR_Y = GROUND * 16;

    /** A level: W x 21 tiles, flat ground at row 17, entities (type, x, y, rangeMin/Max, homeMin/Max, aux). */
    static class Lv {
        final int n, ts, w, h = 21;
        final byte[] t;
        int px = 24, py = FLOOR_Y;
        final List<int[]> e = new ArrayList<>();
        int[] path = {};

        Lv(int n, int ts, int w, boolean ground) {
            this.n = n;
            this.ts = ts;
            this.w = w;
            t = new byte[w * h];
            // Row 17 is surface and rows 18..20 are solid earth.
            if (ground) for (int r = GROUND; r < h; r++) Arrays.fill(t, r * w, r * w + w, (byte) (r == GROUND ? 1 : 3));
        }

        Lv put(int... v) {
            e.add(v);
            return this;
        }

        /** A static object or pickup on the ground. */
        Lv add(int type, int... xs) {
            // Entity layout: type, x, y, rangeMin, rangeMax, homeMin, homeMax, aux.
            for (int x : xs) put(type, x, FLOOR_Y, 0, 0, 0, 0, 0);
            return this;
        }

        /** An enemy: chases within x +- 112, patrols within x +- 48. */
        Lv foe(int type, int x) {
            return put(type, x, FLOOR_Y, x - 112, x + 112, x - 48, x + 48, 0);
        }

        /** A spawner and its two free child slots (type 0, on the ground, same ranges). */
        Lv spawner(int type, int x) {
            int i = e.size();
            // aux is the spawner's own slot i. Its children take slots i+1 and i+2.
            put(type, x, FLOOR_Y, x - 160, x + 160, x - 48, x + 48, i);
            put(0, x, FLOOR_Y, x - 160, x + 160, x - 48, x + 48, 0);
            return put(0, x, FLOOR_Y, x - 160, x + 160, x - 48, x + 48, 0);
        }

        Lv exit() {
            // x is stored as x / 8, so it is rounded down to a multiple of 8. For w = 40 it is
            // 592.
            return add(9, (w * 16 - 48) & ~7);
        }

        /** Tile v in columns c0..c1 of row r (v = 0 with r = -1: a bottomless pit). */
        Lv tiles(int c0, int c1, int r, int v) {
            // For r < 0 every row of the columns is set.
            for (int c = c0; c <= c1; c++) for (int y = r < 0 ? 0 : r; y <= (r < 0 ? h - 1 : r); y++) t[y * w + c] = (byte) v;
            return this;
        }

        void save() throws IOException {
            begin().write(ts);
            d.writeShort(w);
            d.writeShort(h);
            d.write(t);
            d.writeShort(px);
            d.writeShort(py);
            int n = e.size();
            // Entity counts and indices are single bytes, so a level can hold at most 255
            // entities.
            d.write(n);
            for (int[] v : e) d.write(v[0]);
            // x must be a multiple of 8 and at most 2040 (255 * 8). The check below throws before
            // the file is saved.
            for (int[] v : e) d.write(v[1] / 8);
            for (int[] v : e) d.writeShort(v[2]);
            for (int[] v : e) d.write(7); // present at every difficulty
            d.write(n); // M = N: every entity has a second-block entry
            // Each range is clamped to 16..min(2040, width - 16) and stored / 8. For a 20-column
            // level the limit is 304. The columns go all rangeMin, then all rangeMax, then
            // homeMin, then homeMax.
            for (int k = 3; k <= 6; k++) for (int[] v : e) d.write(Math.max(16, Math.min(v[k], Math.min(2040, w * 16 - 16))) / 8);
            for (int[] v : e) d.writeShort(v[7]);
            d.writeShort(1); // one 1x1 cell listing every entity
            d.writeShort(1);
            d.writeShort(0);
            d.writeShort(n);
            d.writeShort(n);
            for (int i = 0; i < n; i++) d.write(i);
            d.write(path.length / 3);
            // Path triples are written as columns. The boss path gives the order 128, 240, 560,
            // 464, 272, 208.
            for (int k = 0; k < 3; k++) for (int i = k; i < path.length; i += 3) d.writeShort(path[i]);
            for (int[] v : e) if (v[1] > 2040 || v[1] % 8 != 0) throw new IllegalStateException("level " + this.n + " x " + v[1]);
            ResourceGenerator.save(String.valueOf(this.n));
        }
    }

    /** A flying level: all air with background tiles, scenery 27-34, enemies 73 and 74; ends on its timer. */
    static Lv special(int n, int w) {
        Lv l = new Lv(n, 2, w, false);
        // Two-column background strips every 7 columns, at rows 3..16. For c = 7 the row is 3 + 35
        // % 14 = 10.
        for (int c = 0; c < w - 1; c += 7) l.tiles(c, c + 1, 3 + (c * 5) % 14, 4);
        l.px = 120;
        l.py = 200;
        int[][] scenery = {{27, 200, 80}, {28, 400, 150}, {29, 600, 240}, {30, 104, 290}, {31, 304, 60}, {32, 704, 200},
            {33, 0, 40}, {34, 0, 56}, {73, 0, 100}, {74, 0, 160}};
        for (int[] s : scenery) l.put(s[0], s[1], s[2], 0, 0, 0, 0, 0);
        return l;
    }

    static void levels() throws IOException {
        // 0: intro cut-scene: walker 62 walks left to homeMinX 80, takes the type-19 object, walks out right
        new Lv(0, 0, 20, true).add(19, 64).put(62, 200, FLOOR_Y, 16, 304, 80, 304, 0).save();
        new Lv(1, 0, 80, true).add(7, 120).add(5, 200).add(1, 296).foe(51, 480).add(2, 560).foe(52, 720)
                .add(8, 800).add(10, 840).add(11, 880).add(20, 920).add(21, 960).add(22, 1000).add(15, 1040).exit().save();
        // 2: a teleport pair, and a pusher 63 on a ledge floor (it only moves over non-solid tiles) before a pit
        new Lv(2, 1, 96, true).add(16, 160).add(3, 240).foe(53, 400).add(6, 600).foe(54, 800).add(16, 1040)
                .tiles(70, 86, GROUND, 2).tiles(79, 80, -1, 0).put(63, 1200, FLOOR_Y, 0, 0, 0, 0, 0).exit().save();
        // 3: tileset 0 with three type-14 items: the exit waits for them
        new Lv(3, 0, 90, true).add(14, 320).foe(55, 480).add(14, 640).foe(56, 880).add(14, 1040).add(4, 1120)
                .add(24, 1200).exit().save();
        // 4: an alarm 64 that wakes the dormant 58/59 further on
        new Lv(4, 1, 80, true).foe(60, 240).add(12, 320).foe(64, 440).foe(58, 600).foe(59, 680)
                .add(25, 840).exit().save();
        special(5, 51).save();
        // 6: a spawner 65 woken by the crate 66 next to it (children go to the two free slots after it)
        new Lv(6, 0, 80, true).add(17, 160).foe(66, 456).spawner(65, 480).foe(57, 800).add(17, 960).add(26, 1040)
                .exit().save();
        special(7, 60).save();
        // 8: a spawner 68 woken by the type-13 pickup next to it; crate 67; guard 69
        new Lv(8, 1, 80, true).foe(67, 240).add(13, 544).spawner(68, 560).foe(69, 800).add(36, 880).add(37, 920)
                .add(38, 960).exit().save();
        // 9: guard 70 with the cover 15 inside its patrol; bouncer 71; teleport pair 18; static 19
        new Lv(9, 0, 80, true).add(18, 160).add(15, 560).put(70, 520, FLOOR_Y, 400, 720, 440, 680, 0).foe(71, 880)
                .add(18, 1000).add(19, 1104).add(39, 1144).add(40, 1160).exit().save();
        new Lv(10, 1, 80, true).foe(72, 400).foe(75, 560).foe(76, 640).add(35, 720).add(23, 800).add(41, 880)
                .add(42, 920).add(43, 960).exit().save();
        new Lv(11, 2, 80, true).foe(61, 240).foe(77, 400).foe(78, 560).foe(79, 720).add(44, 880).add(45, 920)
                .add(46, 960).exit().save();
        new Lv(12, 0, 96, true).add(7, 200).foe(51, 400).foe(53, 600).add(5, 704).foe(55, 800).add(6, 904)
                .foe(57, 1000).add(47, 1120).add(48, 1160).add(49, 1200).exit().save();
        // 13: the boss at slot 0, on a path of two heights: the floor and a ledge the player cannot reach
        Lv boss = new Lv(13, 1, 40, true).put(62, 400, FLOOR_Y, 128, 560, 128, 560, 0).foe(61, 64).add(3, 96, 128, 160);
        // A one-way ledge over columns 15..29 at row 13. Its edges are at x 240 and x 464, the
        // second path pair.
        boss.tiles(15, 29, 13, 2);
        // Each triple is two x bounds and a height. 13 * 16 = 208 puts the second height on the
        // ledge.
        boss.path = new int[] {128, 560, FLOOR_Y, 240, 464, 13 * 16};
        boss.save();
    }

    // ---------------------------------------------------------------- sounds /0.mid .. /10.mid

    static void sounds() throws IOException {
        for (int i = 0; i <= 10; i++) {
            begin().writeBytes("MThd");
            // The header chunk is always 6 bytes long.
            d.writeInt(6);
            d.writeShort(0); // format 0
            d.writeShort(1); // one track
            d.writeShort(96); // ticks per quarter note
            int note = 60 + i;
            // Program change, note on, then note off after a 96-tick delta (one quarter note),
            // then end of track. Deltas below 128 fit in one byte.
            byte[] track = {0, (byte) 0xc0, 0, 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64, 0,
                (byte) 0xff, 0x2f, 0};
            d.writeBytes("MTrk");
            d.writeInt(track.length);
            d.write(track);
            save(i + ".mid");
        }
    }
}
