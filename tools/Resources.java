import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game loads into src/main/resources, laid out exactly as the readers in
 * src/main/java read them. Run from the project root: java tools/Resources.java
 *
 * Images and sounds are blank placeholders (one plain colour, silent); texts, level, map, tile
 * tables, sprite metadata and the default store are the game's data and are written here.
 */
public class Resources {
    /**
     * Paths are relative to the working directory, so the tool must run from the project root.
     */
    static final String OUT = "src/main/resources/";

    // ---------------------------------------------------------------- texts (/hlp)
    static final String[] TEXTS = {
        /* 0 */ "0/8/0/Main menu/New game/Continue/High scores/Options/Help/About/Exit/",
        /* 1 */ "0/2/0/Options/Sound/",
        /* 2 */ "4/2/1/Help/Get out of the prison. Arrows or 2 4 6 8 walk, climb and crouch, # ducks. 0 takes an item, searches a cupboard or drops the selected item, * selects the next one and 5 uses it. Keep out of spotlights, lasers, cameras and the guards' sight. Checkpoints save the game. |The right soft key pauses. /",
        /* 3 */ "4/2/1/About/A prison escape for MIDP 2.0 phones. |Version ~/",
        /* 4 */ "0/3/0/Level/Training/Escape/",
        /* 5 */ "0/6/0/Pause/High scores/Options/Help/About/Quit/",
        /* 6 */ "4/2/1/Light/A light above you stops you ducking. Break it with the hammer: select it with * and press 5. /",
        /* 7 */ "4/2/1/Noise/Breaking things is loud. Guards and dogs come to look. /",
        /* 8 */ "4/2/1/Items/Press 0 to take the item at your feet. It goes into your bag below. /",
        /* 9 */ "4/2/1/Training 1/Walk with left and right. Press down to crouch and walk on crouched. /",
        /* 10 */ "4/2/1/Training 2/Open cupboards with 0 to search them. /",
        /* 11 */ "4/2/1/Training 3/Crouch under the beam of a trap. /",
        /* 12 */ "4/2/1/Training 4/Lasers are invisible. Night vision shows them in the dark corridor. /",
        /* 13 */ "4/2/1/Training 5/The code notes give the digits of the lock. Fire at the lock and type them. /",
        /* 14 */ "4/2/1/Training 6/The fuse box turns the big lights off. Fire at it. /",
        /* 15 */ "4/2/1/Training 7/Press up to climb a ladder, down to climb down. /",
        /* 16 */ "4/2/1/Training 8/The camera turns. Pass while it looks away. /",
        /* 17 */ "4/2/1/Training 9/Push a door open with the crowbar. /",
        /* 18 */ "4/2/1/Training 10/Hold # to duck when a guard comes by. /",
        /* 19 */ "4/2/1/Training 11/Dial a phone's number with the mobile and the guard goes to answer it. /",
        /* 20 */ "4/2/1/Training 12/Take the uniform and the guards take you for one of them. /",
        /* 21 */ "4/2/1/Training 13/Walking off an edge you fall down. Do not fall into the pit. /",
        /* 22 */ "4/2/1/Training 14/Tie rope and hook together and throw them over the gap. Hang on and move along. /",
        /* 23 */ "4/2/1/Training 15/Let the rope ladder down from the rope and climb down outside. /",
        /* 24 */ "Select",
        /* 25 */ "Back",
        /* 26 */ " on",
        /* 27 */ " off",
        /* 28 */ "Spoon",
        /* 29 */ "Hammer",
        /* 30 */ "Rope",
        /* 31 */ "Crowbar",
        /* 32 */ "Rope ladder",
        /* 33 */ "Soap",
        /* 34 */ "Mobile phone",
        /* 35 */ "Night vision",
        /* 36 */ "Code note",
        /* 37 */ "Wire",
        /* 38 */ "Hook",
        /* 39 */ "Firecracker",
        /* 40 */ "Cigarettes",
        /* 41 */ "Pliers",
        /* 42 */ "Uniform",
        /* 43 */ "Wire and pliers",
        /* 44 */ "Dial number:",
        /* 45 */ "GAME OVER",
        /* 46 */ "Wrong number",
        /* 47 */ "Enter code:",
        /* 48 */ "Wrong code",
        /* 49 */ "Bag full",
        /* 50 */ "Nothing found",
        /* 51 */ "?",
        /* 52 */ "!",
        /* 53 */ "Stop!",
        /* 54 */ "Hello?",
        /* 55 */ "Delete",
        /* 56 */ "Done",
        /* 57 */ "No use here",
        /* 58 */ "Not ready yet",
        /* 59 */ "Cancel",
        /* 60 */ "Press 5",
    };

    // Item type 17..36 -> text index - 28.
    static final int[] ITEM_TEXT = {0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 9, 10, 11, 12, 14, 12, 13, 11, 3};

    // ---------------------------------------------------------------- the map (layer 0)
    static final int W = 140, H = 40;
    /**
     * Each constant starts a tile range; tiles() gives every range up to the next constant its own
     * alpha.
     */
    static final int EMPTY = 0, SOLID = 0xab, LADDER = 0xeb, OBJECT = 0x11b, PHONE = 0x146, TRAP = 0x14a;
    /**
     * Indexed [row][column]: 40 rows of 140 columns of 8 px, 1120 by 320 pixels.
     */
    static final int[][] map = new int[H][W];

    /**
     * Bounds are inclusive: fill(0, 0, 1, 39) covers two columns of 40 rows.
     */
    static void fill(int x0, int y0, int x1, int y1, int tile) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                map[y][x] = tile;
            }
        }
    }

    // ---------------------------------------------------------------- cells (/1.lvl)
    static final List<int[]> statics = new ArrayList<>();
    static final List<int[]> props = new ArrayList<>();
    static final List<int[]> guards = new ArrayList<>();
    static final List<int[]> items = new ArrayList<>();
    static final List<int[]> frontProps = new ArrayList<>();

    /**
     * Every cell is four bytes in /1.lvl: x, y, type, phase, with the phase masked to its low
     * byte.
     */
    static void cell(List<int[]> section, int x, int y, int type, int phase) {
        section.add(new int[] {x, y, type, phase & 0xff});
    }

    /** An object whose class-4 tiles start at even (x, y), two wide and rows high. */
    static void object(int x, int y, int type, int phase, int rows) {
        // Two columns by rows rows from (x, y): the 3-row cupboard at (12, 34) fills columns
        // 12..13, rows 34..36.
        fill(x, y, x + 1, y + rows - 1, OBJECT);
        // A container's phase is its held item type minus 16, 0 for none: the cupboard's 17 - 16
        // holds the spoon, type 17.
        cell(statics, x, y, type, phase);
    }

    // Floors: G row 37 (the player stands at charRow 33), U row 21 (17), T row 6 (2), yard row 39 (35).
    static final int G = 33, U = 17, T = 2, Y = 35;

    // Checkpoints (charCol, charRow, facing 0 left / 1 right), index 0 is the start.
    static final int[][] CHECKPOINTS = {{4, G, 1}, {26, G, 1}, {64, G, 1}, {44, U, 0}, {16, U, 0}, {17, T, 1}, {103, Y, 1}};
    // Hotspots: charCol, charRow, then the outline box (x/y offset, width, height) in pixels.
    static final int[][] HOTSPOTS = {
        {48, G, 0, 0, 0, 0},    // 0: east end of the dark corridor
        {34, G, 0, 0, 0, 0},    // 1: west end of the dark corridor
        {66, T, 16, 16, 16, 8}, // 2: rope bridge
        {103, T, 8, 8, 16, 8},  // 3: rope ladder
        {64, G, 8, 8, 16, 16},  // 4: fuse box
        {43, T, 24, 16, 8, 24}, // 5: the jammed door
        {130, Y, 0, 0, 0, 0},   // 6: the exit
    };
    // Training points in route order; point i opens page 9 + i.
    static final int[][] TRAINING = {
        {6, G}, {10, G}, {20, G}, {32, G}, {50, G}, {62, G}, {68, G}, {69, U}, {54, U}, {40, U},
        {31, U}, {22, U}, {13, U}, {50, T}, {100, T},
    };
    // Spotlights: the first nine circle (radius 32) round these points, over stretches with nothing
    // to do: U east, the rope ladder, the rope bridge (two), T, the yard (three) and the sky; each
    // leaves a gap that a careful prisoner can take (python3 ../shared/spotlights checks the route).
    // The last three patrol x 592..812 over the east end of U.
    static final int[][] SPOTS = {
        {650, 125}, {858, 125}, {600, 8}, {392, 8}, {760, 8}, {872, 270}, {960, 270}, {1048, 270}, {1100, 150},
        {600, 125}, {700, 125}, {800, 125},
    };

    static void level() {
        fill(0, 0, 1, 39, SOLID);           // west wall
        fill(139, 0, 139, 39, SOLID);       // east wall
        // G is rows 37..39, columns 2..73; charRow 33 is four rows above its top.
        fill(2, 37, 73, 39, SOLID);         // G
        fill(74, 39, 75, 39, SOLID);        // the pit's bottom
        fill(76, 22, 100, 39, SOLID);       // the block east of the pit
        fill(12, 21, 100, 21, SOLID);       // U; walking west off it drops onto G
        fill(12, 6, 68, 6, SOLID);          // T; the rope bridge spans east of it
        fill(101, 7, 101, 39, SOLID);       // the outer wall
        fill(102, 39, 138, 39, SOLID);      // the yard
        // Ladders end one row above the lower floor: rows 21..36 stop at G's top row 37.
        fill(70, 21, 71, 36, LADDER);       // G <-> U
        fill(14, 6, 15, 20, LADDER);        // U <-> T

        // Section 0: static objects (sorted by row then column when written). Objects are two
        // columns wide with class-4 tiles from their even top-left cell.
        object(12, 34, 3, 17 - 16, 3);      // G: cupboard holding the spoon
        object(18, 34, 6, 0, 3);            // G: locker holding nothing
        fill(22, 34, 23, 35, TRAP);         // G: a trap beam
        cell(statics, 22, 34, 0, 2);
        cell(statics, 40, 30, 8, 0);        // G: lasers in the dark corridor
        cell(statics, 44, 36, 7, 0);
        // Its phase is set in main after sorting, as an index into the sorted statics.
        object(58, 34, 4, 0, 3);            // G: the code lock; its phase names the door
        door(62, 34, 9);                    // G: the door the lock opens
        door(42, 18, 11);                   // U: a door to push open
        fill(26, 17, 27, 20, OBJECT);       // U: wardrobe holding cigarettes (tiles one row down)
        // 31 - 16 = 15 names item type 31, the cigarettes.
        cell(statics, 26, 16, 10, 31 - 16);
        object(22, 18, 1, 0, 3);            // U: object 1 for item 30
        object(18, 20, 5, 0, 1);            // U: object 5 for item 35
        door(46, 2, 9);                     // T: the jammed door at hotspot 5
        object(22, 4, 6, 22 - 16, 2);       // T: locker holding soap

        // Section 1: props.
        fill(30, 18, 31, 19, PHONE);
        cell(props, 30, 18, 12, 0);         // U: phone
        cell(props, 62, 14, 13, 0);         // U: camera
        cell(props, 6, 36, 14, 0);          // G: hothouse
        cell(props, 34, 16, 15, 0);         // U: light over the cop's beat
        cell(props, 84, 16, 15, 0);         // U: light over the dog's beat
        // Section 2: guards at (x, charRow + 1); phase >= 0 walks x..x+phase+1.
        cell(guards, 20, U + 1, 36, 15);    // U: the cop
        // main replaces this phase with the index of the cell it watches.
        cell(guards, 18, T + 1, 37, 0);     // T: type 37, who puts the big light back on
        cell(guards, 80, U + 1, 38, 14);    // U east: the dog
        // Section 3: items, one of each type, at (charCol + 2, charRow + 3) of where it is taken.
        int[][] it = {
            {18, 8, G}, {33, 15, G}, {24, 28, G}, {25, 50, G}, {26, 52, G}, {27, 54, G},
            {28, 54, U}, {20, 52, U}, {23, 44, U}, {30, 38, U}, {32, 19, U},
            {35, 26, T}, {34, 30, T}, {19, 34, T}, {29, 38, T}, {21, 58, T},
        };
        for (int[] i : it) {
            // The hammer taken at column 8 on G (row 33) lies at cell (10, 36).
            cell(items, i[1] + 2, i[2] + 3, i[0], 0);
        }
        // Section 4: props drawn in front: the big light over U, off while the fuse box is out.
        cell(frontProps, 46, U + 1 - 12, 16, 0);
    }

    /** A closed door: class-4 tiles in its west column, three rows from its even top cell. */
    static void door(int x, int y, int type) {
        fill(x, y, x, y + 2, OBJECT);
        cell(statics, x, y, type, 0);
    }

    // ---------------------------------------------------------------- writers
    static DataOutputStream out;
    static ByteArrayOutputStream bytes;

    /**
     * Every file starts with begin(), which drops the previous buffer; end() writes only what
     * followed.
     */
    static void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    static void b(int v) throws IOException {
        out.writeByte(v);
    }

    /**
     * Little-endian, low byte first: 0x1234 goes out as 34 12. header() uses big-endian writeShort
     * instead.
     */
    static void le16(int v) throws IOException {
        out.writeByte(v & 0xff);
        out.writeByte((v >> 8) & 0xff);
    }

    static void end(String name) throws IOException {
        out.flush();
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(bytes.toByteArray());
        }
    }

    static void png(String name, int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, argb);
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /** A sprite sheet: frames side by side, one colour, and its .nfo (or the font's .bin). */
    static void sheet(String name, int colour, int[][] frames) throws IOException {
        // As wide as all frames together and as tall as the tallest: player_sp2 is 64 by 24.
        int w = 0, h = 0;
        for (int[] f : frames) {
            w += f[2];
            h = Math.max(h, f[3]);
        }
        png(name + ".png", w, h, colour);
        begin();
        // Layout: frame count, each frame's x as le16, then one byte run each for f[0] to f[3]
        // across all frames.
        b(frames.length);
        int x = 0;
        for (int[] f : frames) {
            // Frames sit side by side: x 0, 16, 32, 48 for four 16-pixel frames.
            le16(x);
            x += f[2];
        }
        for (int[] f : frames) b(f[0]);
        for (int[] f : frames) b(f[1]);
        for (int[] f : frames) b(f[2]);
        for (int[] f : frames) b(f[3]);
        end(name + ".nfo");
    }

    static int[][] frames(int n, int ox, int oy, int w, int h) {
        int[][] f = new int[n][];
        for (int i = 0; i < n; i++) {
            f[i] = new int[] {ox, oy, w, h};
        }
        return f;
    }

    /** The font: glyphs 32..126 packed in rows as TextSprite packs them. */
    static void font() throws IOException {
        // Space is 3 px, the rest 5. Rows wrap at 128 px: 26 glyphs fit the first (3 + 25 × 5 =
        // 128), so 95 glyphs take four rows (26, 25, 25, 19) in a 128 by 32 image.
        int n = 95, width = 128, rowHeight = 8, rows = 1, x = 0;
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) {
            widths[i] = i == 0 ? 3 : 5;
            x += widths[i];
            if (i < n - 1 && x + widths[i + 1] > width) {
                x = 0;
                rows++;
            }
        }
        png("font_sp2.png", width, rows * rowHeight, 0xffffffff);
        begin();
        b(rows);
        b(n);
        for (int i = 0; i < n; i++) le16(0);
        for (int i = 0; i < n; i++) b(0);
        for (int i = 0; i < n; i++) b(0);
        for (int i = 0; i < n; i++) b(widths[i]);
        for (int i = 0; i < n; i++) b(rowHeight - 1);
        end("font_sp2.bin");
    }

    static void wav(String name) throws IOException {
        // One second of 8-bit mono at 8000 Hz; 0x80 is silence for unsigned 8-bit PCM.
        int samples = 8000;
        begin();
        out.writeBytes("RIFF");
        le32(36 + samples);
        out.writeBytes("WAVEfmt ");
        le32(16);
        le16(1);
        le16(1);
        le32(8000);
        le32(8000);
        le16(1);
        le16(8);
        out.writeBytes("data");
        le32(samples);
        for (int i = 0; i < samples; i++) b(0x80);
        end(name);
    }

    static void le32(int v) throws IOException {
        le16(v & 0xffff);
        le16(v >>> 16);
    }

    /** The tile atlas: one colour; each tile's opacity shows its collision class. */
    static void tiles(String name, int rgb) throws IOException {
        int count = 384;
        // 384 tiles of 8 px in 32 columns make a 256 by 96 atlas, with tile t at ((t & 31) × 8, (t
        // >> 5) × 8).
        BufferedImage img = new BufferedImage(256, (count / 32) * 8, BufferedImage.TYPE_INT_ARGB);
        for (int t = 0; t < count; t++) {
            int alpha = t < SOLID ? 0 : t < LADDER ? 255 : t < OBJECT ? 128 : t < PHONE ? 200 : t < TRAP ? 160 : t < 361 ? 96 : 128;
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    img.setRGB((t & 31) * 8 + x, (t >> 5) * 8 + y, alpha << 24 | rgb);
                }
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }

    /** /tbg: layers 2 and 1 are one plain background tile; layer 0 gets its 2x2 block table. */
    static List<Integer> blocks(Map<String, Integer> table, int[][] cells, int w, int h) {
        // 2x2 blocks, row by row, so w and h must be even. Identical blocks share an id in
        // first-seen order; the map is 70 × 20 = 1400 ids.
        List<Integer> order = new ArrayList<>();
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                // Top-left, top-right, bottom-left, bottom-right, the order tileData writes them
                // back.
                String key = cells[y][x] + "," + cells[y][x + 1] + "," + cells[y + 1][x] + "," + cells[y + 1][x + 1];
                Integer id = table.get(key);
                if (id == null) {
                    id = table.size();
                    table.put(key, id);
                }
                order.add(id);
            }
        }
        return order;
    }

    static void header(int w, int h, int palettes, int tiles) throws IOException {
        b(0);
        out.writeShort(w);
        out.writeShort(h);
        b(0);
        out.writeShort(palettes);
        b(0);
        out.writeShort(tiles);
        b(0);
    }

    static void tileData() throws IOException {
        // LinkedHashMap keeps insertion order, so keySet() lists blocks by id.
        Map<String, Integer> table = new LinkedHashMap<>();
        List<Integer> layer0 = blocks(table, map, W, H);
        // The map stores each block id in one byte, hence the limit of 256.
        if (table.size() > 256) {
            throw new IllegalStateException("more than 256 map blocks");
        }
        begin();
        for (int layer = 2; layer >= 1; layer--) {
            header(4, 1, 1, 1);                                     // one block of four cells
            // Sixteen shorts of palette 0, one value per layer.
            for (int c = 0; c < 16; c++) out.writeShort(layer == 2 ? 0x223 : 0x334);
            b(0);                                                   // tile 0 uses palette 0
            for (int i = 0; i < 32; i++) b(0);                      // tile 0: colour 0
            for (int i = 0; i < 8; i++) b(0);                       // block 0: tile 0 four times
        }
        // Layer 0: width counts cells, four per block; no palettes and no tile images.
        header(table.size() * 4, 1, 0, 0);
        for (String key : table.keySet()) {
            for (String t : key.split(",")) {
                out.writeShort(Integer.parseInt(t));
            }
        }
        end("tbg");
        begin();
        for (int i = 0; i < 17 * 7; i++) b(0);
        for (int i = 0; i < 2 * 20; i++) b(0);
        for (int id : layer0) b(id);
        end("map");
    }

    // ---------------------------------------------------------------- /m
    // Cell types 0..16: outline dx, dy, width, height, start state.
    static final int[][] CELL_TYPES = {
        {0, 0, 0, 0, 0}, {8, 8, 16, 24, 0}, {0, 0, 0, 0, 0}, {8, 8, 16, 24, 0}, {8, 8, 16, 24, 0},
        {8, 8, 16, 8, 0}, {8, 8, 16, 24, 0}, {0, 0, 0, 0, 0}, {0, 0, 0, 0, 0}, {8, 8, 8, 24, 0},
        {8, 16, 16, 32, 0}, {8, 8, 8, 24, 0}, {8, 8, 16, 16, 0xff}, {0, 0, 8, 8, 0}, {0, 0, 16, 16, 0},
        {4, 0, 8, 8, 0}, {0, 0, 16, 8, 0},
    };

    // Player animations 0..28: frame ids per step (sheet frames 0/1 stand, 2/3 crouch).
    static int[][] playerAnims(boolean uniform) {
        int[][] a = new int[29][];
        int[] len = {1, 1, 4, 4, 5, 5, 4, 4, 1, 4, 4, 1, 4, 4, 5, 5, 5, 5, 3, 3, 1, 1, 4, 4, 6, 5, 5, 2, 2};
        for (int i = 0; i < 29; i++) {
            // Below 24, odd animations face right; of 24..28 only 26 and 28 do.
            int right = i < 24 ? i & 1 : i == 26 || i == 28 ? 1 : 0;
            // Without the uniform, animations 4..7, 12 and 13 use crouch frames 2/3: animation 5
            // is frame 3 in every step.
            boolean low = !uniform && (i >= 4 && i <= 7 || i == 12 || i == 13);
            a[i] = new int[len[i]];
            for (int k = 0; k < len[i]; k++) {
                a[i][k] = (low ? 2 : 0) + right;
            }
        }
        return a;
    }

    // A guard script state: action (frame table row), then entries of condition, next state (-1
    // only sets the status), status word, wait.
    static int[] st(int action, int... entries) {
        int[] s = new int[entries.length + 1];
        s[0] = action;
        System.arraycopy(entries, 0, s, 1, entries.length);
        return s;
    }

    /** A guard script of scripted states only (no choice states). */
    static void script(int[][] states) throws IOException {
        // Both counts equal the state count, as no choice states are written.
        b(states.length);
        b(states.length);
        for (int[] s : states) {
            b(s[0]);
            // Entries come in fours: dog[0] has 12 values after its action, so 3.
            b((s.length - 1) / 4);
            for (int i = 1; i < s.length; i++) b(s[i]);
        }
    }

    static int[][] idle(int n) {
        int[][] s = new int[n][];
        for (int i = 0; i < n; i++) {
            s[i] = st(2);
        }
        return s;
    }

    static void m() throws IOException {
        begin();
        for (int[] t : CELL_TYPES) {
            for (int v : t) b(v);
        }
        // Guard frame tables: set 1 (dog, 14 actions) then set 0 (cop and type 37, 20 actions).
        for (int set = 1; set >= 0; set--) {
            int n = set == 1 ? 14 : 20;
            for (int a = 0; a < n; a++) {
                b(1);
                b(4);
                b(a & 1);
            }
        }
        // Scripts: set 2 (dog), set 1 (type 37), set 0 (cop). Conditions (GameLevel.update): 0 wait
        // over, 1/2 at the west/east end of the beat, 3/4 player seen within 8 west/east, 5/6
        // within 6 (caught), 8/9 phone ringing west/east on the beat, 10 at that phone, 19 the
        // watched cell off, 20/21 noise with the player near. Status 1 "?", 2 "!", 3 "Stop!",
        // 4 "Hello?" spelled out, 11 the player's alarm at the cop's feet.
        int[][] dog = idle(24);
        // Entry 5, -1, 2, 0 reads: caught within 6 west, stay in this state and show status 2,
        // "!".
        dog[0] = st(2, 5, -1, 2, 0, 6, -1, 2, 0, 0, 22, 0, 0);                     // barking
        dog[22] = st(0, 0, -1, 0, 0, 5, -1, 2, 0, 20, 0, 1, 20, 1, 23, 0, 0);       // walking west
        dog[23] = st(1, 0, -1, 0, 0, 6, -1, 2, 0, 21, 0, 1, 20, 2, 22, 0, 0);       // walking east
        script(dog);
        int[][] warden = {st(2, 19, 1, 1, 250), st(19, 0, 0, 0, 0)};               // relights it
        script(warden);
        int[][] cop = idle(30);
        cop[24] = st(0, 5, -1, 3, 0, 10, 26, 4, 40, 1, 29, 0, 0);                  // to the phone, west
        cop[25] = st(1, 6, -1, 3, 0, 10, 26, 4, 40, 2, 28, 0, 0);                  // to the phone, east
        cop[26] = st(11, 11, 28, 2, 0, 0, 28, 0, 0);                               // answering
        cop[28] = st(0, 0, -1, 0, 0, 3, -1, 2, 0, 5, -1, 3, 0, 8, 24, 1, 0, 1, 29, 0, 0);
        cop[29] = st(1, 0, -1, 0, 0, 4, -1, 2, 0, 6, -1, 3, 0, 9, 25, 1, 0, 2, 28, 0, 0);
        script(cop);
        // Player animation sets: 1 (uniform) then 0.
        for (int set = 1; set >= 0; set--) {
            for (int[] a : playerAnims(set == 1)) {
                b(a.length);
                for (int f : a) b(f);
            }
        }
        // Checkpoints, hotspots, training points, door tables, spotlights and item texts all go
        // out last index first.
        for (int i = 6; i >= 0; i--) {
            b(CHECKPOINTS[i][0]);
            b(CHECKPOINTS[i][1]);
            b(CHECKPOINTS[i][2]);
        }
        for (int i = 6; i >= 0; i--) {
            // A hotspot's charCol goes into the store instead, where play sets a used one to -1.
            b(HOTSPOTS[i][1]);
            for (int k = 2; k < 6; k++) b(HOTSPOTS[i][k]);
        }
        for (int i = 14; i >= 0; i--) {
            b(TRAINING[i][0]);
            b(TRAINING[i][1]);
        }
        // Door tile tables for types 9, 10, 11 (tables 2, 1, 0 in file order), filled from the last
        // index down: each holds the closed door's tiles, i = 2 * row + column.
        int[][] doors = {
            {EMPTY, EMPTY, OBJECT, EMPTY, OBJECT, EMPTY, OBJECT, EMPTY},
            {OBJECT, OBJECT, OBJECT, OBJECT, OBJECT, OBJECT, OBJECT, OBJECT},
            {OBJECT, EMPTY, OBJECT, EMPTY, OBJECT, EMPTY},
        };
        for (int i = 2; i >= 0; i--) {
            b(doors[i].length);
            for (int k = doors[i].length - 1; k >= 0; k--) le16(doors[i][k]);
        }
        // Spotlight centres are pixels: 872, 270 is column 109, row 33.
        for (int i = 11; i >= 0; i--) {
            le16(SPOTS[i][0]);
            le16(SPOTS[i][1]);
        }
        // ITEM_TEXT maps types 17..36 to a text index minus 28: type 18 gives 1, text 29,
        // "Hammer"; types 25..27 share "Code note".
        for (int i = 19; i >= 0; i--) b(ITEM_TEXT[i]);
        end("m");
    }

    // ---------------------------------------------------------------- /1.lvl and the default store
    static List<int[]> sorted(List<int[]> cells) {
        List<int[]> s = new ArrayList<>(cells);
        // Row first, then column; static indices refer to this order, so sort before any index is
        // taken.
        s.sort((a, c) -> a[1] != c[1] ? a[1] - c[1] : a[0] - c[0]);
        return s;
    }

    static void lvl(List<int[]> all) throws IOException {
        begin();
        // A le32 cell count, then four bytes per cell.
        le32(all.size());
        for (int[] c : all) {
            for (int v : c) b(v);
        }
        end("1.lvl");
    }

    /**
     * Six 11-byte score entries (bytes 0..65), sound flag 66, saved-game flag 67, then cell state
     * in /1.lvl order, padded to exactly 300 bytes.
     */
    static void store(List<int[]> st, List<int[]> pr, int generated) throws IOException {
        begin();
        String[] names = {"Ace", "Bones", "Chip", "Dodger", "Eddie", "Fingers"};
        int[] times = {300, 420, 540, 660, 780, 900};
        for (int i = 0; i < 6; i++) {
            b(names[i].length());
            // Names are zero-padded to eight letters.
            for (int c = 0; c < 8; c++) b(c < names[i].length() ? names[i].charAt(c) : 0);
            le16(times[i]);
        }
        b(1);                                   // sound on
        b(0);                                   // no saved game
        // Props start at their type's start state, so the phone, type 12, starts at 0xff.
        for (int[] c : st) b(0);
        for (int[] c : pr) b(CELL_TYPES[c[2]][4]);
        for (int[] c : guards) b(c[0]);
        // One three-byte slot, 0, 0, -1, per container of type 3, 6 or 10 with a phase above 0 and
        // per type-36 guard, as counted in main.
        for (int i = 0; i < generated; i++) {
            b(0);
            b(0);
            b(-1);
        }
        for (int[] c : items) {
            b(c[0]);
            b(c[1]);
            b(0);
        }
        for (int[] c : frontProps) b(CELL_TYPES[c[2]][4]);
        b(0);                                   // rope bridge and rope ladder not yet there
        b(0);                                   // checkpoint 0
        b(0);                                   // not in uniform
        b(0);                                   // empty bag
        for (int i = 0; i < 5; i++) b(0);
        for (int i = 6; i >= 0; i--) b(HOTSPOTS[i][0]);
        for (int i = 0; i < 3; i++) b(0xff);    // code digits not drawn yet
        le16(0);                                // seconds
        b(0xff);                                // level kept as chosen
        for (int i = 0; i < 4; i++) b(0);       // hint flags, training index
        while (bytes.size() < 300) b(0);
        if (bytes.size() > 300) {
            throw new IllegalStateException("store too long");
        }
        end("default_store.bin");
    }

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        level();
        List<int[]> st = sorted(statics);
        List<int[]> pr = sorted(props);
        // The lock's phase names the door it opens: the door right of it.
        for (int[] c : st) {
            if (c[2] == 4) {
                for (int i = 0; i < st.size(); i++) {
                    if (st.get(i)[2] == 9 && st.get(i)[1] == c[1]) {
                        c[3] = i;
                    }
                }
            }
        }
        int generated = 0;
        // store() writes one generated slot for each cell counted here.
        for (int[] c : st) {
            if ((c[2] == 3 || c[2] == 6 || c[2] == 10) && c[3] > 0) generated++;
        }
        for (int[] c : guards) {
            if (c[2] == 36) generated++;
        }
        // Section order in /1.lvl: statics, props, guards, items, front props; store() keeps it,
        // with the generated slots after the guards.
        List<int[]> all = new ArrayList<>(st);
        all.addAll(pr);
        all.addAll(guards);
        all.addAll(items);
        // Type 37's phase is the file index of the cell it watches: the first front prop.
        for (int[] c : guards) {
            // all.size() before the front props are added is the index of the first one, the big
            // light.
            if (c[2] == 37) c[3] = all.size();
        }
        all.addAll(frontProps);
        lvl(all);
        store(st, pr, generated);
        m();
        tileData();

        begin();
        // A one-byte count, then each text by writeUTF (two-byte length, modified UTF-8). A menu's
        // second field counts its labels, title included: 8 for "Main menu" and its seven entries.
        b(TEXTS.length);
        for (String s : TEXTS) out.writeUTF(s);
        end("hlp");

        font();
        png("bar.png", 176, 40, 0xff404040);
        png("logo.png", 176, 40, 0xff202060);
        png("spotlight.png", 32, 32, 0x80ffff80);
        png("eg.png", 176, 208, 0xff8080c0);
        png("title.png", 176, 208, 0xff4060a0);
        png("wd.png", 176, 208, 0xff40a060);
        png("break.png", 16, 16, 0xffffffff);
        png("flashlight.png", 12, 12, 0xffffff00);
        png("brick.png", 24, 8, 0xff804020);
        tiles("tiles.png", 0xa0a0a0);
        tiles("green_tiles.png", 0x00c000);
        sheet("player_sp2", 0xffff8000, new int[][] {{10, 9, 16, 24}, {10, 9, 16, 24}, {10, 17, 16, 16}, {10, 17, 16, 16}});
        sheet("cop_sp2", 0xff2040ff, frames(2, 10, 9, 16, 24));
        sheet("Dog_sp2", 0xff806040, frames(2, 10, 12, 24, 12));
        sheet("inventory_sp2", 0xffc0c0c0, frames(20, 2, 2, 16, 16));
        sheet("phone", 0xff000000, frames(2, 0, 0, 16, 16));
        sheet("camera", 0xff303030, frames(3, 0, 0, 8, 8));
        sheet("hothouse", 0xff208020, frames(1, 0, 0, 16, 16));
        sheet("light", 0xffffff00, frames(1, 0, 0, 8, 8));
        sheet("biglight", 0xffffffc0, frames(1, 0, 0, 16, 8));
        sheet("items", 0xffff00ff, frames(19, 7, 5, 8, 8));
        for (int i = 0; i < 6; i++) wav(String.valueOf(i));
    }
}
