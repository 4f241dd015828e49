/*
 * Builds the game's binary resources from the text sources in res/ and writes them to the output
 * folder. res.dat packs PNG images, intro frames, sounds, the start script and a saved map as
 * int-length blocks, in the order the game reads them. font.font packs a glyph table and a glyph
 * strip, the text files become string tables, and the level files become lvs1..8.dat. Each text
 * source is read through Source, which skips blank and // lines and reports errors by file and
 * line. Its number method checks ranges, so each value fits the byte or field it is written as.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads from the sources in res/: res.dat (placeholder art drawn
 * here, intro, sounds, start script, saved map), font.font, the string tables and lvs1..8.dat.
 * Usage: java src/tool/ResourceTool.java res target/classes
 */
public class ResourceTool {
    /** 3 x 5 digit patterns, five rows of three bits from the top (bit 2 = left column). */
    static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF,
        0x7BCF};
    /** Colours of sprite kinds 0..20 (kind 11 is the closed door). */
    static final int[] KIND_COLOURS = {0xFFFF4040, 0xFF40C040, 0xFF4080FF, 0xFFFFD040, 0xFFFF80FF, 0xFF40E0E0,
        0xFFC0C0FF, 0xFFFFA040, 0xFFA0FFA0, 0xFFD8C890, 0xFF404040, 0xFFD02020, 0xFF2060FF, 0xFFA06030,
        0xFF909090, 0xFFFFFFFF, 0xFF9080A0, 0xFFFF8000, 0xFFE040A0, 0xFF20C0A0, 0xFFC0E020};
    /**
     * DARK draws digits and outlines; OPEN and DONE colour the open and done doors in the markers
     * and the sprite sheet.
     */
    static final int DARK = 0xFF202020, LIGHT = 0xFFF0E0C0, OPEN = 0xFF20C020, DONE = 0xFFE0B000;
    /**
     * Set at the start of main; Source and open resolve every path against them, so they must be
     * set before any writer runs.
     */
    static File src, out;

    public static void main(String[] args) throws IOException {
        // Headless AWT lets BufferedImage and ImageIO work without a display.
        System.setProperty("java.awt.headless", "true");
        src = new File(args[0]);
        out = new File(args[1]);
        out.mkdirs();
        writeResData();
        writeFont();
        writeTexts();
        writeLevels();
    }

    // *** res.dat, in the order the game reads it ***
    static void writeResData() throws IOException {
        // Each image goes in as an int length then its PNG bytes, so the reader can take the
        // blocks one after another.
        try (DataOutputStream d = open("res.dat")) {
            image(d, filled(176, 220, 0xFF1E0000));
            d.writeByte(2);
            image(d, logo(0xFFE8B030, 0xFF9C1010, true));
            image(d, logo(0xFF2858C0, 0xFFF0F0F0, false));
            // A frame count byte, then each frame's length byte and its bytes; intro keeps both
            // within 1..127.
            byte[][] frames = intro();
            d.writeByte(frames.length);
            for (byte[] f : frames) {
                d.writeByte(f.length);
                d.write(f);
            }
            sounds(d);
            // A strip of 64 tiles, each 24 pixels, and a strip of 8-pixel ones: tile i sits at y =
            // i * 24 in the first and i * 8 in the second, so tile 10 sits at 240 and 80.
            BufferedImage tiles = canvas(24, 64 * 24), mini = canvas(8, 64 * 8), img = canvas(24, 24);
            for (int i = 0; i < 64; i++) {
                tile(tiles, i * 24, i, tileColour(i));
                rect(mini, 0, i * 8, 8, 8, tileColour(i));
            }
            image(d, tiles);
            // A 2-pixel yellow frame on a clear 24 x 24 image.
            frame(img, 0, 0, 24, 24, 2, 0xFFFFE040);
            image(d, img); // selector
            image(d, hatch());
            image(d, mini);
            image(d, markers());
            image(d, icons());
            img = filled(60, 15, 0xFF9C0808);
            frame(img, 0, 0, 60, 15, 1, LIGHT);
            image(d, img); // left banner
            image(d, img); // right banner
            // Two 3 x 15 strips of black at alpha 0x80.
            image(d, filled(3, 15, 0x80000000));
            image(d, filled(3, 15, 0x80000000));
            // The digit 5 at scale 2 beside a triangle, on a dark 16 x 12 box at alpha 0xC0.
            img = filled(16, 12, 0xC0000000);
            text(img, "5", 2, 1, 2, LIGHT);
            triangle(img, 10, 1, 9);
            image(d, img); // skip cursor
            img = canvas(4, 7);
            triangle(img, 0, 0, 7);
            image(d, img); // menu arrow
            // The script and the saved map go in as plain int-length byte blocks, not images.
            bytes(d, script());
            bytes(d, savedMap());
            image(d, spriteSheet());
            img = canvas(24, 24);
            // Masking with 0xFEFEFE clears alpha and each channel's low bit, so the shift halves
            // every channel without spilling into the next. OR 0xFF808080 then gives full alpha
            // and 128 + c / 2 per channel: a channel of 0x40 becomes 0x20 | 0x80 = 0xA0.
            tile(img, 0, 45, (tileColour(45) & 0xFEFEFE) >> 1 | 0xFF808080);
            image(d, img); // blink image: tile 45 brighter
        }
    }

    /** Tile i: its own light colour (hues spread by the golden ratio) for dark digits. */
    static int tileColour(int i) {
        // The fraction of i * 0.618034 spreads neighbouring hues apart; saturation follows i's
        // parity and brightness i % 4. Tile 1 gets hue 0.618, saturation 0.6, brightness 1; tile 2
        // gets hue 0.236, saturation 0.35, brightness 0.85.
        return Color.HSBtoRGB(i * 0.618034f % 1, i % 2 == 0 ? 0.35f : 0.6f, i % 4 < 2 ? 1f : 0.85f);
    }

    static void tile(BufferedImage img, int y, int i, int colour) {
        rect(img, 0, y, 24, 24, colour);
        // The number goes at scale 1, two pixels in from the tile's top left corner.
        text(img, "" + i, 2, y + 2, 1, DARK);
    }

    /** Tile 55 as drawn over the sprites: a see-through hatch with its number. */
    static BufferedImage hatch() {
        BufferedImage img = canvas(24, 24);
        for (int p = 0; p < 24 * 24; p++) {
            // A pixel is set where (x + y) % 6 < 2, giving diagonal stripes two pixels wide every
            // six; the rest stays transparent.
            if ((p % 24 + p / 24) % 6 < 2) img.setRGB(p % 24, p / 24, tileColour(55));
        }
        text(img, "55", 15, 17, 1, DARK);
        return img;
    }

    /** A 150 x 32 logo half: a framed block with five discs or squares. */
    static BufferedImage logo(int fill, int mark, boolean round) {
        BufferedImage img = filled(150, 32, fill);
        frame(img, 0, 0, 150, 32, 2, DARK);
        // p runs over five 19 x 19 cells: p / 361 picks the mark, and dx and dy run -9..9 around
        // its centre at x = 19 + 28 * mark, y = 16. A round mark keeps dx² + dy² <= 81, a disc of
        // radius 9, while a square mark keeps every pixel.
        for (int p = 0; p < 5 * 19 * 19; p++) {
            int dx = p % 19 - 9, dy = p / 19 % 19 - 9;
            if (!round || dx * dx + dy * dy <= 81) img.setRGB(19 + 28 * (p / 361) + dx, 16 + dy, mark);
        }
        return img;
    }

    /** Minimap markers: rows by kind 0..19, then the open (20) and done (21) door. */
    static BufferedImage markers() {
        BufferedImage img = canvas(8, 22 * 8);
        for (int k = 0; k < 22; k++) {
            // Kinds 0..19 take KIND_COLOURS; rows 20 and 21 are the doors, in OPEN and DONE.
            int c = k < 20 ? KIND_COLOURS[k] : k == 20 ? OPEN : DONE;
            // Kinds 10 and 12 and both door rows are hollow 2-pixel frames; the others are filled
            // squares inside a dark 1-pixel border.
            if (k == 10 || k == 12 || k >= 20) {
                frame(img, 0, k * 8, 8, 8, 2, c);
            } else {
                rect(img, 0, k * 8, 8, 8, DARK);
                rect(img, 1, k * 8 + 1, 6, 6, c);
            }
        }
        return img;
    }

    /** Icons 0..8 in 12-pixel rows: the item's colour and digit. */
    static BufferedImage icons() {
        BufferedImage img = canvas(12, 9 * 12);
        for (int i = 0; i < 9; i++) {
            // Icon i takes KIND_COLOURS[i], so icons share their colours with kinds 0..8.
            rect(img, 1, i * 12 + 1, 10, 10, KIND_COLOURS[i]);
            text(img, "" + i, 4, i * 12 + 3, 1, DARK);
        }
        return img;
    }

    /** Rows by kind, four columns: facing (0 up .. 3 left) for kinds 15..20, open/closed/done doors. */
    static BufferedImage spriteSheet() {
        BufferedImage img = canvas(96, 21 * 24);
        // Per facing column, up, right, down and left, the notch's x, y, width and height inside
        // the 24-pixel cell.
        int[][] notches = {{9, 3, 6, 4}, {17, 9, 4, 6}, {9, 17, 6, 4}, {3, 9, 4, 6}};
        for (int p = 0; p < 21 * 4; p++) {
            // p covers 21 kinds times 4 columns; the cell for kind k, column col, sits at (col *
            // 24, k * 24).
            int k = p / 4, col = p % 4, x = col * 24, y = k * 24, c = KIND_COLOURS[k];
            if (k < 10) { // items and skull
                rect(img, x + 4, y + 4, 16, 16, DARK);
                rect(img, x + 5, y + 5, 14, 14, c);
                text(img, "" + k, x + 9, y + 7, 2, DARK);
            } else if (k == 11 && col == 1) { // closed door
                rect(img, x, y, 24, 24, c);
            } else if (k < 13) { // pit, open or done door, switch: hollow so a sprite inside shows
                // For kind 11, column 0 is the open door and columns 2 and 3 the done door, column
                // 1 being drawn above; kinds 10 and 12 keep their own colour.
                frame(img, x, y, 24, 24, 3, k != 11 ? c : col == 0 ? OPEN : DONE);
            } else if (k == 13) { // crate
                rect(img, x + 2, y + 2, 20, 20, c);
                frame(img, x + 2, y + 2, 20, 20, 2, 0xFF503010);
                // Both diagonals across the 20-pixel face.
                for (int i = 0; i < 20; i++) {
                    rect(img, x + 2 + i, y + 2 + i, 1, 1, 0xFF503010);
                    rect(img, x + 21 - i, y + 2 + i, 1, 1, 0xFF503010);
                }
            } else if (k == 14) { // block
                rect(img, x + 1, y + 1, 22, 22, c);
                frame(img, x + 1, y + 1, 22, 22, 2, 0xFF606060);
            } else { // player, shadow, creatures: a dark notch on the facing side
                // Kinds 15..20 fill all four columns, the notch showing the facing.
                int[] n = notches[col];
                rect(img, x + 2, y + 2, 20, 20, DARK);
                rect(img, x + 3, y + 3, 18, 18, c);
                rect(img, x + n[0], y + n[1], n[2], n[3], DARK);
                text(img, "" + k, x + 9, y + 10, 1, DARK);
            }
        }
        return img;
    }

    /** Intro frames: hold count, then image, x, y triples in 2-pixel units. */
    static byte[][] intro() throws IOException {
        Source s = new Source("intro.txt");
        List<byte[]> frames = new ArrayList<>();
        while (s.more()) {
            String[] t = s.tokens(1, 127);
            // Hold first, then three values a part, so the token count must leave 1 when divided
            // by 3.
            if (t.length % 3 != 1) throw s.fail("expected hold, then image x y triples");
            byte[] f = new byte[t.length];
            for (int i = 0; i < t.length; i++) {
                // hold 0..127, image 0..1, x and y signed bytes
                f[i] = (byte) s.number(t[i], i == 0 || i % 3 == 1 ? 0 : -128, i % 3 == 1 ? 1 : 127);
            }
            frames.add(f);
        }
        // The frame count is written as one byte.
        if (frames.isEmpty() || frames.size() > 127) throw s.fail("an intro needs 1 to 127 frames");
        return frames.toArray(new byte[0][]);
    }

    /** Sounds: a count byte, then per cue an int length and a WAV file (length 0: none). */
    static void sounds(DataOutputStream d) throws IOException {
        Source s = new Source("sounds.txt");
        // Cue numbers 0..126 index this table; cues not listed stay null and are written with
        // length 0.
        byte[][] wavs = new byte[127][];
        int count = 0;
        while (s.more()) {
            String[] t = s.tokens(3, 3);
            int cue = s.number(t[0], 0, 126);
            if (wavs[cue] != null) throw s.fail("cue " + cue + " given twice");
            // Frequency 20..3999 Hz stays under half the 8000 Hz sample rate; duration 1..5000 ms.
            wavs[cue] = wav(s.number(t[1], 20, 3999), s.number(t[2], 1, 5000));
            // count is one past the highest cue, so cues 0 and 5 give six entries, with 1..4
            // empty.
            count = Math.max(count, cue + 1);
        }
        d.writeByte(count);
        for (int i = 0; i < count; i++) bytes(d, wavs[i] == null ? new byte[0] : wavs[i]);
    }

    /** A sine tone as a WAV file, 8000 Hz, 8-bit unsigned mono, fading in and out over 10 ms. */
    static byte[] wav(int hz, int ms) {
        // 8 samples a millisecond; the fade is at most 80 samples (10 ms), at most half the tone
        // and at least 1. 5 ms gives n = 40 and a fade of 20.
        int n = 8 * ms, fade = Math.max(1, Math.min(80, n / 2));
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF chunk size 36 + n, then a 16-byte fmt chunk.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16);
        // PCM format 1, one channel, 8000 Hz, a byte rate of 8000 as each sample is one byte.
        b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000);
        // Block align 1 and 8 bits a sample, then a data chunk of n bytes.
        b.putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // level climbs from 0 to 1 over the fade at each end; samples centre on 128 with
            // amplitude 96, so they stay within 32..224.
            double level = Math.min(1, Math.min(i, n - 1 - i) / (double) fade);
            b.put((byte) (128 + Math.round(96 * level * StrictMath.sin(2 * Math.PI * hz * i / 8000))));
        }
        return b.array();
    }

    /** Start script: four signed bytes a line (x, type, arg1, arg2), at most 30 lines. */
    static byte[] script() throws IOException {
        Source s = new Source("start.txt");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (s.more()) {
            // Each value becomes one byte, and -128..127 keeps it in signed range.
            for (String v : s.tokens(4, 4)) b.write(s.number(v, -128, 127));
            // Checked after each line, so a 31st line fails as soon as it is read.
            if (b.size() > 30 * 4) throw s.fail("more than 30 script lines");
        }
        return b.toByteArray();
    }

    /** Saved tile map: the tiles only, of level 0's size. */
    static byte[] savedMap() throws IOException {
        Source s = new Source("savedmap.txt");
        byte[] m = map(s, legend());
        // Compares the first two bytes, width and height, with level 0's map; the legend is read
        // afresh for each map.
        if (!Arrays.equals(m, 0, 2, map(new Source("levels/00.txt"), legend()), 0, 2)) {
            throw s.fail("the saved map must have level 0's size");
        }
        // Only the tiles are kept, without the width and height bytes.
        return Arrays.copyOfRange(m, 2, m.length);
    }

    // *** font.font: header, glyph table, glyph strip ***
    static void writeFont() throws IOException {
        Source s = new Source("font.txt");
        // The first line must be height followed by H.
        String[] t = s.tokens(2, 2);
        if (!t[0].equals("height")) throw s.fail("expected height H");
        int height = s.number(t[1], 1, 127);
        String chars = "";
        String[] strip = new String[height];
        Arrays.fill(strip, "");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream table = new DataOutputStream(b);
        while (s.more()) {
            // Each glyph starts with char X, where the word space stands for a blank; a repeated
            // character fails.
            String line = s.line(), c = line.startsWith("char ") ? line.substring(5).trim() : "";
            c = c.equals("space") ? " " : c;
            if (c.length() != 1 || chars.contains(c)) throw s.fail("expected char X, X a new character");
            chars += c;
            // Per glyph the table holds the char, its short x offset in the strip and a width
            // byte.
            table.writeChar(c.charAt(0));
            int x = strip[0].length();
            table.writeShort(x);
            for (int y = 0; y < height; y++) {
                // The glyph's H rows are appended to the strip rows, so every strip row grows by
                // the same amount; a row of another length fails.
                strip[y] += s.line();
                if (!strip[y].matches("[.#]+") || strip[y].length() != strip[0].length()) {
                    throw s.fail("glyph rows must be . and # of one length");
                }
            }
            // The width is how far the strip grew from x: a glyph 3 columns wide that follows 10
            // columns gets x 10 and width 3.
            if (strip[0].length() - x > 127) throw s.fail("glyph wider than 127");
            table.writeByte(strip[0].length() - x);
        }
        // At least 1 pixel wide, so a font with no glyphs still makes an image.
        BufferedImage img = canvas(Math.max(strip[0].length(), 1), height);
        // p walks column by column: x = p / height, y = p % height.
        for (int p = 0; p < strip[0].length() * height; p++) {
            if (strip[p % height].charAt(p / height) == '#') img.setRGB(p / height, p % height, 0xFFFFFFFF);
        }
        try (DataOutputStream d = open("font.font")) {
            // Glyph count as a short and height as a byte, then the table and the strip as PNG.
            d.writeShort(chars.length());
            d.writeByte(height);
            d.write(b.toByteArray());
            image(d, img);
        }
    }

    // *** string tables: every line counts ***
    static void writeTexts() throws IOException {
        // Only names of the form menu_, names_ or tutorial_ followed by a word and .txt are kept.
        for (File f : new File(src, "text").listFiles()) {
            String name = f.getName().replace(".txt", "");
            if (!f.getName().matches("(menu|names|tutorial)_\\w+\\.txt")) continue;
            List<String> lines = Files.readAllLines(f.toPath());
            // A menu table needs 36 lines, names and tutorial files 40.
            if (lines.size() != (name.startsWith("menu") ? 36 : 40)) {
                throw new IllegalArgumentException(f + ": wrong line count " + lines.size());
            }
            // A tutorial file splits into four tables of 10 lines, named with suffixes _1 to _4.
            for (int i = 0; i < 4 && name.startsWith("tutorial"); i++) {
                strings(name + "_" + (i + 1), lines.subList(i * 10, i * 10 + 10));
            }
            if (!name.startsWith("tutorial")) strings(name, lines);
        }
    }

    static void strings(String name, List<String> lines) throws IOException {
        try (DataOutputStream d = open(name + ".dat")) {
            // An int count, then each line through writeUTF, which throws for a line over 65535
            // encoded bytes.
            d.writeInt(lines.size());
            for (String line : lines) d.writeUTF(line);
        }
    }

    // *** lvs1.dat .. lvs8.dat: five levels a file, three sections a level ***
    static void writeLevels() throws IOException {
        Map<Character, Integer> legend = legend();
        for (int file = 1; file <= 8; file++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            // File f holds levels 5f - 5 to 5f - 1, so lvs2.dat holds 05..09; each level adds its
            // map, spawns and objects as three int-length blocks.
            for (int n = file * 5 - 5; n < file * 5; n++) {
                for (byte[] section : level(new Source(String.format("levels/%02d.txt", n)), legend)) {
                    bytes(d, section);
                }
            }
            Files.write(new File(out, "lvs" + file + ".dat").toPath(), b.toByteArray());
        }
    }

    static Map<Character, Integer> legend() throws IOException {
        Source s = new Source("levels/legend.txt");
        Map<Character, Integer> legend = new HashMap<>();
        while (s.more()) {
            String[] t = s.tokens(2, 2);
            // put returns the old value, so a repeated character fails; tile numbers 0..63 match
            // the 64 tiles drawn into res.dat.
            if (t[0].length() != 1 || legend.put(t[0].charAt(0), s.number(t[1], 0, 63)) != null) {
                throw s.fail("expected a new single character and its tile number");
            }
        }
        return legend;
    }

    /** Reads map, rows, end: returns width, height, then the tiles row by row. */
    static byte[] map(Source s, Map<Character, Integer> legend) {
        if (!s.line().equals("map")) throw s.fail("expected map");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Two bytes kept for width and height, overwritten once the rows are counted.
        b.write(0);
        b.write(0);
        int width = 0, height = 0;
        // The loop ends at the end line; a file that runs out first fails in line().
        for (String row = s.line(); !row.equals("end"); row = s.line(), height++) {
            if (height > 0 && row.length() != width) throw s.fail("row is not " + width + " long");
            width = row.length();
            for (char c : row.toCharArray()) {
                Integer tile = legend.get(c);
                if (tile == null) throw s.fail("unknown legend character " + c);
                b.write(tile);
            }
        }
        // The playfield draws at least 8 x 10 tiles; the sizes are signed bytes.
        if (width < 8 || width > 127 || height < 10 || height > 127) {
            throw s.fail("a map must be 8..127 wide and 10..127 high, not " + width + " x " + height);
        }
        byte[] map = b.toByteArray();
        map[0] = (byte) width;
        map[1] = (byte) height;
        return map;
    }

    /** A level's sections: tile map, trigger spawns, objects (one of them the player). */
    static byte[][] level(Source s, Map<Character, Integer> legend) {
        byte[] map = map(s, legend);
        ByteArrayOutputStream spawns = new ByteArrayOutputStream(), objects = new ByteArrayOutputStream();
        // The spawn section starts with one zero byte.
        spawns.write(0);
        int players = 0;
        while (s.more()) {
            String[] t = s.tokens(4, 9);
            boolean spawn = t[0].equals("spawn");
            int n = spawn ? 4 : 8;
            if (!spawn && !t[0].equals("object") || t.length != n && t.length != n + 1) {
                throw s.fail("expected spawn kind x y [o] or object kind x y param mode tx ty [o]");
            }
            // o may be above 0 only for kinds 15..20, up to 3.
            int kind = s.number(t[1], 0, 20), o = t.length > n ? s.number(t[n], 0, kind < 15 ? 0 : 3) : 0;
            ByteArrayOutputStream b = spawn ? spawns : objects;
            // Kinds 0..14 pack as themselves, and kinds 15..20 take four values each from 15, plus
            // o: kind 16 with o 2 packs to 15 + 4 + 2 = 21.
            int packed = kind < 15 ? kind : 15 + 4 * (kind - 15) + o;
            // Objects start with the kind, spawns end with it.
            if (!spawn) b.write(packed);
            // Coordinates must fall inside the map, whose width and height bytes are at most 127.
            b.write(s.number(t[2], 0, map[0] - 1));
            b.write(s.number(t[3], 0, map[1] - 1));
            if (spawn) b.write(packed);
            // An object's remaining four values, from param to ty, take one unsigned byte each;
            // spawns have none.
            for (int i = 4; i < n; i++) b.write(s.number(t[i], 0, 255));
            players += !spawn && kind == 15 ? 1 : 0;
        }
        // Counts kind-15 objects only; spawns of kind 15 are not counted.
        if (players != 1) throw s.fail("a level needs one player object (kind 15), not " + players);
        return new byte[][] {map, spawns.toByteArray(), objects.toByteArray()};
    }

    // *** helpers ***
    /** A source file's lines, trimmed, without comments and blank lines, read one at a time. */
    static final class Source {
        final String name;
        final List<String> lines;
        /**
         * next is the index of the next unread line, last the index of the line returned most
         * recently, which fail reports.
         */
        int next, last;

        Source(String file) throws IOException {
            name = new File(src, file).getPath();
            lines = Files.readAllLines(new File(name).toPath());
        }

        boolean more() {
            while (next < lines.size() && lines.get(next).trim().matches("(//.*)?")) next++;
            return next < lines.size();
        }

        String line() {
            if (!more()) throw fail("unexpected end of file");
            // Records the index for fail before moving on.
            return lines.get(last = next++).trim();
        }

        String[] tokens(int min, int max) {
            String[] t = line().split("\\s+");
            if (t.length < min || t.length > max) throw fail("expected " + min + ".." + max + " values");
            return t;
        }

        int number(String token, int min, int max) {
            // Anything but an optional minus and 1 to 9 digits becomes MIN_VALUE, which fails
            // every range used here; nine digits keep parseInt from overflowing.
            int v = token.matches("-?\\d{1,9}") ? Integer.parseInt(token) : Integer.MIN_VALUE;
            if (v < min || v > max) throw fail(token + " is not a number in " + min + ".." + max);
            return v;
        }

        /** An error at the line read last. */
        IllegalArgumentException fail(String message) {
            // The index is 0-based, so 1 is added for the message.
            return new IllegalArgumentException(name + ":" + (last + 1) + ": " + message);
        }
    }

    static DataOutputStream open(String name) throws IOException {
        // Buffered; the caller closes it, as writeResData and writeFont do with
        // try-with-resources.
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(out, name))));
    }

    static void bytes(DataOutputStream d, byte[] b) throws IOException {
        d.writeInt(b.length);
        d.write(b);
    }

    static void image(DataOutputStream d, BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The PNG bytes are gathered first so their length can be written before them.
        ImageIO.write(img, "png", b);
        bytes(d, b.toByteArray());
    }

    static BufferedImage canvas(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static BufferedImage filled(int w, int h, int argb) {
        BufferedImage img = canvas(w, h);
        rect(img, 0, 0, w, h, argb);
        return img;
    }

    static void rect(BufferedImage img, int x, int y, int w, int h, int argb) {
        // p walks the rectangle row by row: x = p % w, y = p / w.
        for (int p = 0; p < w * h; p++) img.setRGB(x + p % w, y + p / w, argb);
    }

    static void frame(BufferedImage img, int x, int y, int w, int h, int t, int argb) {
        // Four bands t pixels thick along the edges; the corners are drawn twice.
        rect(img, x, y, w, t, argb);
        rect(img, x, y + h - t, w, t, argb);
        rect(img, x, y, t, h, argb);
        rect(img, x + w - t, y, t, h, argb);
    }

    /** A light right-pointing triangle, h pixels high (h odd) and (h + 1) / 2 wide. */
    static void triangle(BufferedImage img, int x, int y, int h) {
        // Row r is min(r, h - 1 - r) + 1 wide, so h 7 gives rows of 1 2 3 4 3 2 1.
        for (int r = 0; r < h; r++) rect(img, x, y + r, Math.min(r, h - 1 - r) + 1, 1, LIGHT);
    }

    /** Draws digits in the 3 x 5 patterns, each pattern pixel scale x scale. */
    static void text(BufferedImage img, String digits, int x, int y, int scale, int argb) {
        for (char c : digits.toCharArray()) {
            for (int bit = 0; bit < 15; bit++) {
                // Bit 14 is the pattern's top left pixel, and pattern bit b goes to column b % 3,
                // row b / 3; c - '0' indexes DIGITS, so every character must be a digit.
                if ((DIGITS[c - '0'] >> 14 - bit & 1) != 0) {
                    rect(img, x + bit % 3 * scale, y + bit / 3 * scale, scale, scale, argb);
                }
            }
            // Each digit takes three pattern columns plus one of gap, all scaled.
            x += 4 * scale;
        }
    }
}
