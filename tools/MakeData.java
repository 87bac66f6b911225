/*
 * Generates the binary data files, PNG images and WAV tones the game loads, and writes them all
 * beneath OUT. main makes the output folders, then menuData and gameData each draw and save their
 * images as they go. Each also describes frames, groups or levels, items and screens to a Pack,
 * whose build packs them into a header of absolute offsets followed by the records. Level strings
 * are checked while they are encoded, and an oversized file or an out-of-range short throws before
 * that file is written.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the game's data and placeholder files into src/main/resources: the menu data m.n,
 * the game data a.l with the 40 levels, the flat-colour images /img/a.png to i.png and the
 * six short tones /snd/0.wav to 5.wav. Run from the project root: java tools/MakeData.java
 */
public class MakeData {
    static final String OUT = "src/main/resources/";
    /**
     * Anchors are written as one byte each. The three top ones share the 16 bit and the two
     * centred ones share the 1 bit, as the names pair them. NONE, 255, marks an unused timer slot.
     */
    static final int TOP_LEFT = 20, TOP_HCENTER = 17, TOP_RIGHT = 24, BOTTOM_HCENTER = 33, NONE = 255;

    public static void main(String[] args) throws Exception {
        new File(OUT + "img").mkdirs();
        new File(OUT + "snd").mkdirs();
        write("m.n", menuData());
        write("a.l", gameData());
        // Tone 0 is 523 Hz for 400 ms (3200 samples); tones 1 to 5 last 150 ms (1200 samples)
        // each.
        for (int i = 0; i < 6; i++) write("snd/" + i + ".wav", tone(new int[] { 523, 220, 880, 660, 1046, 165 }[i], i == 0 ? 400 : 150));
    }

    // ===== the binary layout that MenuScreen reads =====

    /** One data file: its images' frames, groups (or levels), items, screens and limits. */
    static class Pack {
        /**
         * Written as the file's first byte: 0 for the menu data, 1 for the game data.
         */
        int mode;
        /**
         * One list per image: entry 0 is a one-element array holding the id, and the rest are
         * frame rectangles.
         */
        List<List<int[]>> frames = new ArrayList<>();
        List<byte[]> table1 = new ArrayList<>(), items = new ArrayList<>(), screens = new ArrayList<>();
        byte[] limits;

        /** Adds an image with its id (/img/<letter>.png) and frames {x, y, w, h}; returns its index. */
        int image(int id, int[][] rects) {
            List<int[]> list = new ArrayList<>();
            list.add(new int[] { id });
            for (int[] r : rects) list.add(r);
            frames.add(list);
            // Placements refer to this position in frames, not to the image id. The two differ in
            // the game data, where id 8 sits at index 0.
            return frames.size() - 1;
        }

        byte[] build() {
            // Seven tables in file order: frames, table1, items, an always-empty table, screens,
            // limits, and another empty table.
            int[] counts = { frames.size(), table1.size(), items.size(), 0, screens.size(), limits == null ? 0 : 1, 0 };
            // Header size, which is where the body starts: mode byte, image count, one id byte per
            // image, then for each table a count byte and two bytes per entry. For the menu data
            // this is 10 + 17 + 21 + 11 + 1 + 59 + 1 + 1 = 121.
            int pos = 2 + frames.size();
            for (int c : counts) pos += 1 + 2 * c;
            Out body = new Out(), head = new Out();
            List<Integer> offsets = new ArrayList<>();
            for (int i = 0; i < frames.size(); i++) {
                // Offsets are absolute from the start of the file, because pos already counts the
                // header.
                offsets.add(pos + body.size());
                for (int[] r : frames.get(i).subList(1, frames.get(i).size())) {
                    // Each frame record is 9 bytes: the image's index, then x, y, width and height
                    // as shorts. The leading id entry is skipped.
                    body.b(i).s(r[0]).s(r[1]).s(r[2]).s(r[3]);
                }
            }
            // Records follow in the same order as counts, so the single offsets list can be handed
            // out table by table below.
            List<byte[]> rest = new ArrayList<>(table1);
            rest.addAll(items);
            rest.addAll(screens);
            if (limits != null) rest.add(limits);
            for (byte[] b : rest) {
                offsets.add(pos + body.size());
                body.bytes(b);
            }
            head.b(mode).b(frames.size());
            for (List<int[]> f : frames) head.b(f.get(0)[0]);
            int k = 0;
            // k walks offsets in step with the counts; an empty table writes only its count byte.
            for (int c : counts) {
                head.b(c);
                for (int i = 0; i < c; i++) head.s(offsets.get(k++));
            }
            head.bytes(body.toByteArray());
            byte[] all = head.toByteArray();
            if (all.length > 10000) throw new IllegalStateException("over 10000 bytes");
            return all;
        }
    }

    static class Out extends ByteArrayOutputStream {
        /**
         * ByteArrayOutputStream.write(int) keeps only the low eight bits, so 255 and -1 both
         * become byte 0xFF.
         */
        Out b(int v) { write(v); return this; }
        Out s(int v) {
            // Shorts are big-endian and must lie in 0 to 65535; anything else, including a
            // negative coordinate, throws.
            if (v < 0 || v > 0xffff) throw new IllegalArgumentException("short " + v);
            write(v >> 8); write(v & 0xff); return this;
        }
        Out bytes(byte[] v) { write(v, 0, v.length); return this; }
    }

    /** Placements {image, frame, x, y} as a group: a count, then 6 bytes each. */
    static byte[] group(int[]... placements) {
        Out o = new Out().b(placements.length);
        for (int[] p : placements) o.b(p[0]).b(p[1]).s(p[2]).s(p[3]);
        return o.toByteArray();
    }

    /** An item: its steps, each a list of placements {image, frame, x, y}, and its height. */
    static byte[] item(int height, int[][]... steps) {
        // Layout: step count, height, a start and a count byte per step, then every placement in
        // order. For example, item(16, {A}, {B}) gives 2, 16, 0, 1, 1, 1, then A and B, for 18
        // bytes.
        Out o = new Out().b(steps.length).b(height), places = new Out();
        int start = 0;
        for (int[][] step : steps) {
            o.b(start).b(step.length);
            for (int[] p : step) places.b(p[0]).b(p[1]).s(p[2]).s(p[3]);
            start += step.length;
        }
        return o.bytes(places.toByteArray()).toByteArray();
    }

    static int[] at(int image, int frame, int x, int y) { return new int[] { image, frame, x, y }; }

    /** A screen: groups and items {index, x, y}, texts {text, x, y, anchor, width}, 10 timer bytes. */
    static byte[] screen(int[][] groups, int[][] items, int[][] texts, int... timers) {
        Out o = new Out().b(groups.length);
        // Groups and items share an 8-byte entry: index, a zero byte, a zero short, then x and y.
        for (int[] g : groups) o.b(g[0]).b(0).s(0).s(g[1]).s(g[2]);
        o.b(items.length);
        for (int[] i : items) o.b(i[0]).b(0).s(0).s(i[1]).s(i[2]);
        o.b(texts.length);
        // Each text is 10 bytes: zero, string number, x, y, anchor, zero, width, and a constant 2.
        for (int[] t : texts) o.b(0).b(t[0]).s(t[1]).s(t[2]).b(t[3]).b(0).b(t[4]).b(2);
        // Missing timer slots default to NONE, except slot 9, which defaults to 0. A screen given
        // new int[0] therefore ends in nine 255 bytes and a 0.
        for (int i = 0; i < 10; i++) o.b(i < timers.length ? timers[i] : i == 9 ? 0 : NONE);
        return o.toByteArray();
    }

    /** Timers: right, left, up, down, fire, soft 1, soft 2, any key. */
    static int[] keys(int right, int left, int up, int down, int fire, int soft1, int soft2, int any) {
        // Slots 8 and 9 stay NONE and 0 here; newGame in menuData overrides both.
        return new int[] { right, left, up, down, fire, soft1, soft2, any, NONE, 0 };
    }

    static int[] text(int str, int x, int y, int anchor, int width) { return new int[] { str, x, y, anchor, width }; }

    static int[] xy(int index, int x, int y) { return new int[] { index, x, y }; }

    // ===== menu data m.n and the menu images a.png to h.png =====

    static byte[] menuData() throws Exception {
        int navy = 0x1A237E, light = 0x90CAF9, edge = 0x424242;
        BufferedImage bg = sheet(240, 320, navy);
        fill(bg, 0, 0, 240, 40, light);
        fill(bg, 0, 300, 240, 20, light);
        png(bg, 0);
        // Colour -1 leaves this sheet transparent; the panels drawn on it match image 1's five
        // frames in order.
        BufferedImage ui = sheet(220, 294, -1);
        panel(ui, 0, 0, 160, 22, 0xE0E0E0, edge);
        panel(ui, 0, 22, 160, 22, 0xFFCA28, edge);
        panel(ui, 160, 0, 16, 16, 0x43A047, edge);
        panel(ui, 176, 0, 16, 16, 0xE53935, edge);
        panel(ui, 0, 44, 220, 250, 0xF5F5F5, edge);
        png(ui, 1);
        int[] worldColours = { 0x2E7D32, 0x1565C0, 0x6A1B9A, 0xEF6C00 };
        // The four world sheets are saved as c, g, d and h.png (ids 2, 6, 3, 7), the ids the other
        // images leave free.
        int[] worldSlots = { 2, 6, 3, 7 };
        for (int w = 0; w < 4; w++) {
            BufferedImage world = sheet(240, 320, worldColours[w]);
            fill(world, 20, 100, 200, 120, mix(worldColours[w], 0xFFFFFF));
            png(world, worldSlots[w]);
        }
        BufferedImage map = sheet(232, 66, -1);
        panel(map, 0, 0, 232, 50, 0x81C784, 0x2E7D32);
        fill(map, 0, 50, 16, 16, 0x9E9E9E);
        fill(map, 16, 50, 16, 16, 0x616161);
        fill(map, 32, 50, 16, 16, 0xFFEB3B);
        fill(map, 48, 50, 16, 16, 0xFF9800);
        fill(map, 64, 50, 10, 10, 0xE53935);
        png(map, 4);
        png(sheet(220, 270, 0xFFFFFF), 5);

        Pack p = new Pack();
        p.mode = 0;
        int[][] full = { { 0, 0, 240, 320 } };
        // Ids 0 to 7 are added in order, so in the menu data each image's Pack index equals its
        // id.
        for (int id = 0; id < 8; id++) {
            // Image 4's frames 0 and 2 are 12 by 12 cuts from inside the grey and yellow squares,
            // and frame 5 is the whole 232 by 50 band.
            if (id == 1) p.image(id, new int[][] { { 0, 0, 160, 22 }, { 0, 22, 160, 22 }, { 160, 0, 16, 16 }, { 176, 0, 16, 16 }, { 0, 44, 220, 250 } });
            else if (id == 4) p.image(id, new int[][] { { 4, 52, 12, 12 }, { 16, 50, 16, 16 }, { 36, 52, 12, 12 }, { 48, 50, 16, 16 }, { 64, 50, 10, 10 }, { 0, 0, 232, 50 } });
            else if (id == 5) p.image(id, new int[][] { { 0, 0, 220, 270 } });
            else p.image(id, full); // the background and the four world panels
        }
        // groups
        int gBg = 0, gMenu = 1, gSettings = 2, gPanel = 3, gHelp = 4, gMap = 5, gWorld = 6;
        int[][] menuButtons = new int[6][], settingButtons = new int[4][], bands = new int[4][];
        // Menu buttons stack 36 pixels apart from y 70, settings buttons 44 apart from y 80, and
        // map bands 62 apart from y 50.
        for (int i = 0; i < 6; i++) menuButtons[i] = at(1, 0, 40, 70 + i * 36);
        for (int i = 0; i < 4; i++) settingButtons[i] = at(1, 0, 30, 80 + i * 44);
        for (int i = 0; i < 4; i++) bands[i] = at(4, 5, 4, 50 + i * 62);
        // Each group's index is its position in table1, matching the g constants above; the world
        // groups take 6 to 9.
        p.table1.add(group(at(0, 0, 0, 0)));
        p.table1.add(group(menuButtons));
        p.table1.add(group(settingButtons));
        p.table1.add(group(at(1, 4, 10, 45)));
        p.table1.add(group(at(5, 0, 10, 40)));
        p.table1.add(group(bands));
        for (int w = 0; w < 4; w++) p.table1.add(group(at(worldSlots[w], 0, 0, 0)));
        // items
        int iHighlight = 0, iSwitch = 1, iPlaces = 2, iMarker = 3, iLives = 4;
        p.items.add(item(22, new int[][] { at(1, 1, 0, 0) }));
        p.items.add(item(16, new int[][] { at(1, 2, 0, 0) }, new int[][] { at(1, 3, 0, 0) }));
        int[][] places = new int[40][];
        // Ten places per band row. For example, i = 23 gives x = 12 + 3 * 22 = 78 and y = 67 + 2 *
        // 62 = 191, which is 17 pixels below its band's top.
        for (int i = 0; i < 40; i++) places[i] = at(4, 0, 12 + (i % 10) * 22, 67 + (i / 10) * 62);
        // places is an int[][], so varargs wraps it as one step holding all 40 placements.
        p.items.add(item(16, places));
        // The 12-pixel frames are drawn 2 pixels in, so all four steps centre on the same 16-pixel
        // square.
        p.items.add(item(16, new int[][] { at(4, 0, 2, 2) }, new int[][] { at(4, 1, 0, 0) },
                new int[][] { at(4, 2, 2, 2) }, new int[][] { at(4, 3, 0, 0) }));
        p.items.add(item(10, new int[][] { at(4, 4, 0, 0), at(4, 4, 14, 0), at(4, 4, 28, 0) }));
        // screens by id
        byte[][] screens = new byte[29][];
        int[] menuIds = { 1, 4, 5, 6, 7, 8 }, menuTargets = { 26, 101, 9, 13, 21, 105 };
        for (int k = 0; k < 6; k++) {
            int[][] texts = new int[7][];
            texts[0] = text(6, 120, 12, TOP_HCENTER, 220);
            for (int i = 0; i < 6; i++) texts[i + 1] = text(i, 120, 74 + i * 36, TOP_HCENTER, 160);
            // Up and down wrap through the six menu ids: k = 0 goes up to 8 and down to 4, and k =
            // 5 goes down to 1. The highlight sits on button k.
            screens[menuIds[k]] = screen(new int[][] { xy(gBg, 0, 0), xy(gMenu, 0, 0) },
                    new int[][] { xy(iHighlight, 40, 70 + k * 36) }, texts,
                    keys(NONE, NONE, menuIds[(k + 5) % 6], menuIds[(k + 1) % 6], menuTargets[k], NONE, NONE, NONE));
        }
        int[][] bgPanel = { xy(gBg, 0, 0), xy(gPanel, 0, 0) };
        // Screens 2 and 3 share the background and the large panel; any key on screen 2 returns to
        // 1.
        screens[2] = screen(bgPanel, new int[0][], new int[][] { text(7, 120, 12, TOP_HCENTER, 220),
                text(8, 120, 110, TOP_HCENTER, 190), text(9, 120, 260, TOP_HCENTER, 190) }, keys(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 1));
        int[] newGame = keys(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 26);
        newGame[8] = 26; // and moves on to the map by itself after 30 frames
        newGame[9] = 30;
        screens[3] = screen(bgPanel, new int[0][], new int[][] { text(10, 120, 12, TOP_HCENTER, 220),
                text(11, 120, 110, TOP_HCENTER, 190), text(9, 120, 260, TOP_HCENTER, 190) }, newGame);
        for (int k = 0; k < 4; k++) {
            int[][] texts = new int[6][];
            texts[0] = text(12, 120, 12, TOP_HCENTER, 220);
            for (int i = 0; i < 4; i++) texts[i + 1] = text(13 + i, 100, 84 + i * 44, TOP_HCENTER, 120);
            texts[5] = text(16, 236, 304, TOP_RIGHT, 100);
            // Settings rows 0 to 3 are screens 9 to 12, so up from row 0 gives 9 + 3 = 12. Fire on
            // rows 0 to 2 passes 102 to 104 and on the last row goes to 1; soft 2 also returns to
            // 1.
            screens[9 + k] = screen(new int[][] { xy(gBg, 0, 0), xy(gSettings, 0, 0) },
                    new int[][] { xy(iHighlight, 30, 80 + k * 44), xy(iSwitch, 166, 83), xy(iSwitch, 166, 127), xy(iSwitch, 166, 171) }, texts,
                    keys(NONE, NONE, 9 + (k + 3) % 4, 9 + (k + 1) % 4, k < 3 ? 102 + k : 1, NONE, 1, NONE));
        }
        for (int k = 0; k < 7; k++) {
            // Seven help pages, ids 13 to 19. Right moves to the next id except on the last page,
            // left to the previous id except on the first, and page k shows strings 18 + k and 25
            // + k.
            screens[13 + k] = screen(new int[][] { xy(gHelp, 0, 0) }, new int[0][], new int[][] { text(17, 120, 12, TOP_HCENTER, 220),
                    text(18 + k, 120, 70, TOP_HCENTER, 190), text(25 + k, 120, 240, TOP_HCENTER, 190),
                    text(43, 120, 260, TOP_HCENTER, 200), text(16, 236, 304, TOP_RIGHT, 100) },
                    keys(k < 6 ? 14 + k : NONE, k > 0 ? 12 + k : NONE, NONE, NONE, NONE, NONE, 1, NONE));
        }
        screens[21] = screen(bgPanel, new int[0][], new int[][] { text(32, 120, 12, TOP_HCENTER, 220), text(16, 236, 304, TOP_RIGHT, 100) },
                keys(NONE, NONE, NONE, NONE, 1, NONE, 1, NONE));
        for (int w = 0; w < 4; w++) {
            // The world pictures 22 to 25 get no timers, so every key slot stays NONE.
            screens[22 + w] = screen(new int[][] { xy(gWorld + w, 0, 0) }, new int[0][],
                    new int[][] { text(33 + w, 120, 150, BOTTOM_HCENTER, 200), text(9, 120, 200, BOTTOM_HCENTER, 200) }, new int[0]);
        }
        // The map reuses the places, marker and lives items; fire passes 100, and soft 2 goes back
        // to 1.
        screens[26] = screen(new int[][] { xy(gMap, 0, 0) }, new int[][] { xy(iPlaces, 0, 0), xy(iMarker, 0, 0), xy(iLives, 6, 6) },
                new int[][] { text(37, 120, 24, TOP_HCENTER, 220), text(38, 4, 304, TOP_LEFT, 120), text(16, 236, 304, TOP_RIGHT, 100) },
                keys(NONE, NONE, NONE, NONE, 100, NONE, 1, NONE));
        screens[27] = screen(bgPanel, new int[0][], new int[][] { text(39, 120, 90, TOP_HCENTER, 190),
                text(40, 120, 170, TOP_HCENTER, 190), text(9, 120, 260, TOP_HCENTER, 190) }, keys(NONE, NONE, NONE, NONE, NONE, NONE, NONE, 26));
        screens[28] = screen(bgPanel, new int[0][], new int[][] { text(41, 120, 12, TOP_HCENTER, 220),
                text(42, 120, 55, TOP_HCENTER, 200) }, new int[0]);
        // Null slots are filled, so the file still holds 29 screens and screen offsets keep lining
        // up with ids.
        for (int i = 0; i < screens.length; i++) p.screens.add(screens[i] != null ? screens[i] : screen(new int[0][], new int[0][], new int[0][]));
        return p.build();
    }

    // ===== game data a.l: the tile sheet i.png, the items and the 40 levels =====

    /** Per level: rows top to bottom, '.' a hole, 'o' a cell, 'c' the cursor's cell, 'x' a blocked cell. */
    static final String[] LEVELS = {
        "......../.oooooo./.oooooo./.ooocoo./.oooooo./.oooooo./.oooooo./........",
        "oooooooo/oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/oooooooo",
        ".oooooo./oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/.oooooo.",
        "..oooo../..oooo../oooooooo/oooocooo/oooooooo/oooooooo/..oooo../..oooo..",
        "...oo.../..oooo../.oooooo./oooocooo/oooooooo/.oooooo./..oooo../...oo...",
        "ooo..ooo/ooo..ooo/ooo..ooo/ooo..ooo/oooocooo/oooooooo/oooooooo/........",
        "oooooooo/oooooooo/oooooooo/oooocooo/oooooooo/oxoooxoo/oooooooo/oooooooo",
        "oooooooo/oooooooo/.oooooo./.ooocoo./..oooo../..oooo../...oo.../...oo...",
        "...oo.../...oo.../..oooo../..oooo../.ooocoo./.oooooo./oooooooo/oooooooo",
        "oooooooo/oxooooxo/oooooooo/oooocooo/oooooooo/oooooooo/oxooooxo/oooooooo",
        "......../oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/........",
        "ooo..ooo/ooo..ooo/oooooooo/oooocooo/oooooooo/oooooooo/ooo..ooo/ooo..ooo",
        "oooooooo/oooooooo/oooooooo/oooxcooo/oooxoooo/oooooooo/oooooooo/oooooooo",
        "o......o/oo....oo/ooo..ooo/oooocooo/oooooooo/oooooooo/oooooooo/oooooooo",
        "oooooooo/oooooooo/oooooooo/ooocoooo/ooo..ooo/oo....oo/o......o/........",
        "..oooo../.oooooo./oooooooo/ooxocxoo/oooooooo/oooooooo/.oooooo./..oooo..",
        "ooo..ooo/ooo..ooo/ooo..ooo/oooocooo/oooooooo/ooo..ooo/ooo..ooo/ooo..ooo",
        "oooooooo/oxoooxoo/oooooooo/oooocooo/oooooooo/ooxoooxo/oooooooo/oooooooo",
        "......../......../oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/oooooooo",
        "oooooooo/oooooooo/oooooooo/oooxcxoo/oooooooo/oooooooo/.oooooo./..oooo..",
        "xooooooo/oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/ooooooox",
        "...oo.../..oooo../.oooooo./oooocooo/oooooooo/ooxooxoo/oooooooo/oooooooo",
        "oooooooo/.oooooo./..oooo../..ocoo../..oooo../..oooo../.oooooo./oooooooo",
        "ooo..ooo/ooo..ooo/ooox.ooo/oooocooo/oooooooo/oooooooo/ooo..ooo/ooo..ooo",
        "oooooooo/oooooooo/ooxxoooo/oooocooo/oooooooo/oooooxxo/oooooooo/oooooooo",
        "oo....oo/ooo..ooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/oooooooo",
        "......../oooooooo/oxooooxo/oooocooo/oooooooo/oxooooxo/oooooooo/........",
        "oooooooo/oooooooo/oooooooo/xoooocox/oooooooo/oooooooo/oooooooo/oooooooo",
        "..oooo../..oooo../oooooooo/oooxcooo/oooooooo/oooxoooo/..oooo../..oooo..",
        "oxooooxo/oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/oxooooxo",
        "oooooooo/oooooooo/oooooooo/oooocooo/ooo..ooo/ooo..ooo/ooo..ooo/ooo..ooo",
        "oooooooo/oxooooxo/oooooooo/oooxcooo/oooooooo/oooooooo/oxooooxo/oooooooo",
        "ooo..ooo/oooooooo/oooooooo/ooxocxoo/oooooooo/oooooooo/oooooooo/ooo..ooo",
        ".oooooo./oooooooo/ooxooxoo/oooocooo/oooooooo/ooxooxoo/oooooooo/.oooooo.",
        "oooooooo/oooooooo/xooooooo/oooocooo/oooooooo/ooooooox/oooooooo/oooooooo",
        "...oo.../..oooo../.oooooo./ooxocxoo/oooooooo/.oooooo./..oooo../...oo...",
        "oooooooo/ooxooxoo/oooooooo/xoooocox/oooooooo/oooooooo/ooxooxoo/oooooooo",
        "oooooooo/oooooooo/oxooooxo/oooxcooo/oooxoooo/oxooooxo/oooooooo/oooooooo",
        "xoooooox/oooooooo/oooooooo/oooocooo/oooooooo/oooooooo/oooooooo/xoooooox",
        "oooooooo/oxooooxo/ooxooxoo/oooocooo/oooooooo/ooxooxoo/oxooooxo/oooooooo",
    };

    static byte[] gameData() throws Exception {
        int[] pieces = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA };
        int[] specials = { 0xECEFF1, 0x00E5FF, 0xFF6D00, 0xFF4081, 0xC6FF00 };
        int[][] rects = new int[36][];
        BufferedImage t = sheet(9 * 29, 270, -1);
        for (int i = 0; i < 5; i++) {
            // Frames 0 to 4 are plain pieces and 5 to 9 the same colours inside grey. Frames 10 to
            // 14 are the specials and 15 to 19 their lighter versions, each with a black centre.
            rects[i] = cell(i, 0);
            fill(t, i * 29 + 3, 3, 23, 23, pieces[i]);
            rects[5 + i] = cell(i, 1);
            fill(t, i * 29 + 1, 29 + 1, 27, 27, 0x757575);
            fill(t, i * 29 + 7, 29 + 7, 15, 15, pieces[i]);
            rects[10 + i] = cell(i, 2);
            rects[15 + i] = cell(i, 3);
            for (int s = 0; s < 2; s++) {
                fill(t, i * 29 + 3, (2 + s) * 29 + 3, 23, 23, s == 0 ? specials[i] : mix(specials[i], 0xFFFFFF));
                fill(t, i * 29 + 10, (2 + s) * 29 + 10, 9, 9, 0x000000);
            }
        }
        rects[20] = new int[] { 145, 0, 33, 33 };
        frame(t, rects[20], 0xFFFFFF, 2);
        rects[21] = new int[] { 145, 33, 21, 21 };
        frame(t, rects[21], 0xFFEB3B, 2);
        rects[22] = new int[] { 0, 116, 130, 9 };
        frame(t, rects[22], 0xFFFFFF, 1);
        rects[23] = new int[] { 0, 125, 120, 5 };
        fill(t, 0, 125, 120, 5, 0xFFB300);
        rects[24] = new int[] { 166, 33, 8, 8 };
        fill(t, 166, 33, 8, 8, 0xE53935);
        rects[25] = new int[] { 166, 43, 12, 8 };
        fill(t, 166, 43, 12, 8, 0xBDBDBD);
        rects[26] = new int[] { 0, 130, 149, 46 };
        frame(t, rects[26], 0x0D47A1, 2);
        rects[27] = new int[] { 0, 176, 149, 92 };
        frame(t, rects[27], 0x0D47A1, 2);
        int[] sizes = { 25, 5, 11, 17, 23 };
        for (int i = 0; i < 5; i++) {
            // Squares of side 25, 5, 11, 17 and 23 are centred in a 29-wide column at x 149, in
            // rows 25 apart from y 116. For example, side 5 gives x = 149 + 12 = 161.
            rects[28 + i] = new int[] { 149 + (29 - sizes[i]) / 2, 116 + i * 25, sizes[i], sizes[i] };
            fill(t, rects[28 + i][0], rects[28 + i][1], sizes[i], sizes[i], 0xFFFFFF);
        }
        rects[33] = new int[] { 182, 116, 25, 25 };
        fill(t, 182, 116, 25, 25, 0xFFF59D);
        rects[34] = new int[] { 178, 0, 29, 29 };
        panel(t, 178, 0, 29, 29, 0x455A64, 0x37474F);
        rects[35] = new int[] { 207, 0, 29, 29 };
        panel(t, 207, 0, 29, 29, 0x263238, 0x1C262B);
        png(t, 8);

        Pack p = new Pack();
        p.mode = 1;
        // The only image here, so its Pack index is 0 and every at(0, …) below refers to i.png.
        p.image(8, rects);
        // table 1: the 40 level records of 67 bytes
        Out levels = new Out();
        // table1 holds one record: all 40 levels back to back, 40 * 67 = 2680 bytes.
        for (String level : LEVELS) levels.bytes(level(level));
        p.table1.add(levels.toByteArray());
        // items 0 to 26
        p.items.add(item(33, new int[][] { at(0, 20, 0, 0) }));
        p.items.add(item(21, new int[][] { at(0, 21, 0, 0) }, new int[0][]));
        for (int i = 0; i < 5; i++) {
            int[] plain = at(0, i, 0, 0), flash = at(0, 28, 2, 2);
            // Items 2 to 6, one per colour, with these steps: plain, grey-backed, the white
            // 25-pixel square, plain, the square again, then an empty step.
            p.items.add(item(29, new int[][] { plain }, new int[][] { at(0, 5 + i, 0, 0) },
                    new int[][] { flash }, new int[][] { plain }, new int[][] { flash }, new int[0][]));
        }
        // Items 7 to 11 alternate each special tile with its lighter version.
        for (int i = 0; i < 5; i++) p.items.add(item(29, new int[][] { at(0, 10 + i, 0, 0) }, new int[][] { at(0, 15 + i, 0, 0) }));
        // Item 12 has two steps: the outlined bar, then the amber fill offset 5 by 2 so that it
        // falls inside the outline.
        p.items.add(item(9, new int[][] { at(0, 22, 0, 0) }, new int[][] { at(0, 23, 5, 2) }));
        for (int s = 0; s < 2; s++) {
            for (int i = 0; i < 5; i++) {
                int[] tile = at(0, s == 0 ? i : 10 + i, 0, 0);
                // Items 13 to 22 use offsets 12, 9, 6 and 3, which equal (29 - side) / 2, so the
                // growing squares stay centred before the tile, a square and the tile again. When
                // s = 1 they use the special tiles and frame 33.
                p.items.add(item(29, new int[][] { at(0, 29, 12, 12) }, new int[][] { at(0, 30, 9, 9) }, new int[][] { at(0, 31, 6, 6) },
                        new int[][] { at(0, 32, 3, 3) }, new int[][] { tile }, new int[][] { s == 0 ? at(0, 28, 2, 2) : at(0, 33, 2, 2) },
                        new int[][] { tile }));
            }
        }
        p.items.add(item(46, new int[][] { at(0, 26, 0, 0) }));
        p.items.add(item(92, new int[][] { at(0, 27, 0, 0) }));
        p.items.add(item(8, new int[][] { at(0, 24, 0, 0) }));
        p.items.add(item(8, new int[][] { at(0, 25, 0, 0) }));
        p.limits = new Out().s(232).s(232).toByteArray();
        return p.build();
    }

    /** A level record: image 0, 8 columns, 8 rows, then 64 cells; each cell must lie in a line of 3. */
    static byte[] level(String rows) {
        String[] r = rows.split("/");
        // Each record is 67 bytes: image 0, width 8, height 8, then one code per cell, row by row.
        Out o = new Out().b(0).b(8).b(8);
        int cursors = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                char c = r[y].charAt(x);
                // Codes: '.' is 0, 'o' 1, 'c' 2 and 'x' 3.
                o.b(".ocx".indexOf(c));
                cursors += c == 'c' ? 1 : 0;
                // Every non-hole cell, the cursor and blocked cells included, must belong to a
                // horizontal or vertical run of at least three non-hole cells, or the tool stops.
                if (c != '.' && line(r, x, y, 1, 0) < 3 && line(r, x, y, 0, 1) < 3) throw new IllegalStateException("cell " + x + "," + y + " of " + rows);
            }
        }
        // Exactly one 'c' per level; zero or two both throw.
        if (cursors != 1) throw new IllegalStateException("one cursor cell: " + rows);
        return o.toByteArray();
    }

    static int line(String[] r, int x, int y, int dx, int dy) {
        // n counts the cell itself, then walks forward and backward along (dx, dy) until it
        // reaches a hole or the edge. In the first level's row ".oooooo.", x = 1 gives 1 + 5 + 0 =
        // 6.
        int n = 1;
        for (int i = 1; x + i * dx < 8 && y + i * dy < 8 && r[y + i * dy].charAt(x + i * dx) != '.'; i++) n++;
        for (int i = 1; x - i * dx >= 0 && y - i * dy >= 0 && r[y - i * dy].charAt(x - i * dx) != '.'; i++) n++;
        return n;
    }

    // ===== images and sounds =====

    static BufferedImage sheet(int w, int h, int colour) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (colour != -1) fill(img, 0, 0, w, h, colour);
        return img;
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int colour) {
        Graphics2D g = img.createGraphics();
        // new Color(int) ignores the top byte, so every fill is opaque.
        g.setColor(new Color(colour));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    static void panel(BufferedImage img, int x, int y, int w, int h, int colour, int edge) {
        fill(img, x, y, w, h, edge);
        fill(img, x + 1, y + 1, w - 2, h - 2, colour);
    }

    static void frame(BufferedImage img, int[] r, int colour, int width) {
        // Top, bottom, left and right bands of the given width, all inside the rectangle.
        fill(img, r[0], r[1], r[2], width, colour);
        fill(img, r[0], r[1] + r[3] - width, r[2], width, colour);
        fill(img, r[0], r[1], width, r[3], colour);
        fill(img, r[0] + r[2] - width, r[1], width, r[3], colour);
    }

    static int[] cell(int col, int row) { return new int[] { col * 29, row * 29, 29, 29 }; }

    static int mix(int a, int b) {
        // Gives the per-channel average rounded down; the mask drops the bits shifted into the
        // next channel. For example, mix(0x2E7D32, 0xFFFFFF) = 0x173E19 + 0x7F7F7F = 0x96BD98.
        return ((a >> 1) & 0x7F7F7F) + ((b >> 1) & 0x7F7F7F);
    }

    static void png(BufferedImage img, int id) throws Exception {
        // Ids map to letters: 0 is a.png and 8 is i.png.
        ImageIO.write(img, "png", new File(OUT + "img/" + (char) ('a' + id) + ".png"));
    }

    /** A short 8 kHz 8-bit mono square tone. */
    static byte[] tone(int hz, int ms) {
        // Sample count at 8 kHz; for example, 150 ms gives 1200 samples.
        int n = 8000 * ms / 1000;
        Out o = new Out();
        // 44-byte RIFF header: PCM format 1, one channel, 8000 Hz, 8000 bytes per second, block
        // align 1 and 8 bits.
        o.bytes("RIFF".getBytes()).bytes(le(36 + n)).bytes("WAVEfmt ".getBytes()).bytes(le(16)).b(1).b(0).b(1).b(0)
                .bytes(le(8000)).bytes(le(8000)).b(1).b(0).b(8).b(0).bytes("data".getBytes()).bytes(le(n));
        // The level flips every half period. 8-bit WAV samples are unsigned around 128, so 160 and
        // 96 sit 32 above and below it; at 523 Hz a half period is about 7.6 samples.
        for (int i = 0; i < n; i++) o.b((i * hz * 2 / 8000) % 2 == 0 ? 160 : 96);
        return o.toByteArray();
    }

    /**
     * Little-endian, as RIFF sizes require.
     */
    static byte[] le(int v) { return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) }; }

    static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream f = new FileOutputStream(OUT + name)) {
            f.write(data);
        }
    }
}
