/*
 * Checks the board's and canvas' rules one call at a time: the @Before method starts a fresh game
 * and clears gameThread, and each test then builds boards by hand and drives private methods
 * through Phone's reflection helpers. board() packs an 8x8 shape into the level bytes GameConfig
 * takes and then overwrites its tiles; marked() reads pendingTiles back as a list of cells.
 * GameCanvas statics and the record store are shared, so every test relies on fresh() having reset
 * them.
 */
package base;

import static base.Phone.*;
import static org.junit.Assert.*;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, through the board's and the canvas' own calls. */
public class RulesTest {

    @Before
    public void menuWithoutFrames() throws Exception {
        // fresh() deletes the record store and restarts, so each test begins at the menu with
        // defaults.
        fresh();
        set(canvas, "gameThread", null); // the tests call into the game themselves
    }

    /** A board of the given shape ('.' a hole, 'o' a cell, 'x' a blocked cell) and tiles (digits). */
    static GameConfig board(String shape, String tiles) throws Exception {
        // Both strings hold eight '/'-separated rows of eight characters.
        String[] rows = shape.split("/"), kinds = tiles.split("/");
        // Bytes 1 and 2 hold the dimensions, 8 and 8, and the 64 cell kinds follow from byte 3.
        byte[] level = new byte[67];
        level[1] = level[2] = 8;
        // Index i reads row i / 8, column i % 8, and '.', 'o', 'x' map to 0, 1, 3; i 12 is row 1,
        // column 4.
        for (int i = 0; i < 64; i++) level[3 + i] = (byte) ".o x".indexOf(rows[i / 8].charAt(i % 8));
        GameConfig board = new GameConfig(canvas, level, new int[] { 4, 3, 300, 3 });
        byte[][] t = (byte[][]) get(board, "tiles");
        // tiles is indexed [column][row], the reverse of the strings' row order.
        for (int i = 0; i < 64; i++) t[i % 8][i / 8] = (byte) (kinds[i / 8].charAt(i % 8) - '0');
        return board;
    }

    static final String FULL = "oooooooo/oooooooo/oooooooo/oooooooo/oooooooo/oooooooo/oooooooo/oooooooo";
    /** No run and no move anywhere: (col + 2 row) % 4. */
    static final String PATTERN = "01230123/23012301/01230123/23012301/01230123/23012301/01230123/23012301";

    /**
     * Lists cells whose pendingTiles is not -56 as column-row pairs, row by row; "31 41 51" is
     * columns 3 to 5 of row 1.
     */
    static String marked(GameConfig board) {
        byte[][] pending = (byte[][]) get(board, "pendingTiles");
        StringBuilder s = new StringBuilder();
        for (int r = 0; r < 8; r++)
            for (int c = 0; c < 8; c++)
                if (pending[c][r] != -56) s.append(c).append(r).append(' ');
        return s.toString().trim();
    }

    @Test
    public void runsStopAtHolesAndRunThroughBlockedCellsWhichAMatchUnlocks() throws Exception {
        // Row 0 reads 0,1,1,0,1,1,2,3 with a hole at column 3; row 1 reads 2,3,1,3,3,3,0,1 with a
        // blocked cell at (4,1).
        GameConfig board = board("ooo.oooo/ooooxooo/oooooooo/oooooooo/oooooooo/oooooooo/oooooooo/oooooooo",
                "01101123/23133301/01230123/23012301/01230123/23012301/01230123/23012301");
        // Run lengths along row 0: the 1s at columns 1-2 and 4-5 count 2 each and the hole counts
        // 0.
        assertArrayEquals(new int[] { 1, 2, 0, 2, 1, 1 }, (int[]) call(board, "rowRuns", 0, true));
        assertTrue((boolean) call(board, "findMatches"));
        assertEquals("31 41 51", marked(board)); // through the blocked cell, not across the hole
        // Unlocking turns (4,1) into kind 1 and drops it from the marked list, keeping its tile 3.
        call(board, "unlockCells");
        assertEquals(1, ((byte[][]) get(board, "cells"))[4][1]);
        assertEquals("31 51", marked(board));
        assertEquals(3, ((byte[][]) get(board, "tiles"))[4][1]);
        assertEquals(2, ((byte[]) call(board, "takePendingEffects"))[0]);
    }

    @Test
    public void aNineByNineBoardAnimatesATileInItsLastColumnAndRow() throws Exception {
        canvas.gameData.load("a.l");
        // A 9x9 level of all playable cells: 3 header bytes plus 81 kinds.
        byte[] level = new byte[3 + 81];
        level[1] = level[2] = 9;
        java.util.Arrays.fill(level, 3, level.length, (byte) 1);
        GameConfig board = new GameConfig(canvas, level, new int[] { 4, 3, 300, 3 });
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Seven paints let the tiles appear before the animation is added.
        for (int i = 0; i < 7; i++) board.paintBoard(g, 0, 0); // the tiles appear
        // Column 8, row 8 is the last of both on a 9x9 board; six more paints end the slide and
        // clear busyCells there.
        call(board, "addAnimation", (byte) 0, 8, 8, (byte) 1, 0);
        byte[][] busy = (byte[][]) get(board, "busyCells");
        assertEquals(1, busy[8][8]); // the resting tile is hidden while it slides
        for (int i = 0; i < 6; i++) board.paintBoard(g, 0, 0);
        assertEquals(0, busy[8][8]);
    }

    @Test
    public void eachSpecialClearsItsArea() throws Exception {
        // Row 0 has a hole at column 6; FULL from character 9 supplies the other seven rows.
        GameConfig board = board("oooooo.o/" + FULL.substring(9), PATTERN);
        board.boardReady = true;
        // Expected per kind: 25 row 0 up to the hole, 26 all of column 2, 27 the 2x2 block from
        // (0,0), 28 the seventeen cells listed, 29 only (2,0).
        String[] areas = { "00 10 20 30 40 50", "20 21 22 23 24 25 26 27", "00 10 01 11",
                "10 20 50 31 71 12 52 33 73 14 54 35 75 16 56 37 77", "20" };
        // pendingTiles is reset before each kind, so only that effect's cells show.
        for (int kind = 25; kind <= 29; kind++) {
            byte[][] pending = new byte[8][8];
            for (byte[] column : pending) java.util.Arrays.fill(column, (byte) -56);
            set(board, "pendingTiles", pending);
            int col = kind == 27 ? 0 : 2;
            call(board, "applyEffect", (Object) new int[] { kind, col, 0, 1 });
            assertEquals(areas[kind - 25], marked(board));
        }
        // bonusTime stands at 30000 after the five effects.
        assertEquals(30000L, get(board, "bonusTime"));
    }

    @Test
    public void theHintFindsAPairAndAThirdOrAGapButNoBlockedCellAndNoMoveEndsTheLevel() throws Exception {
        // Only columns 0 to 4 of rows 2 and 3 are playable.
        String twoRows = "......../......../ooooo.../ooooo.../......../......../......../........";
        // Row 2 reads 3,2,0,1,2 and row 3 0,0,1,2,3; swapping (2,3) up with (2,2) makes row 3
        // start 0,0,0.
        GameConfig pair = board(twoRows, "00000000/00000000/32012000/00123000/00000000/00000000/00000000/00000000");
        assertArrayEquals(new int[] { 2, 3, 2, 2 }, (int[]) call(pair, "findHint"));
        // Rows 3,0,2,1,2 and 0,1,0,3,2: swapping (1,3) with (1,2) fills the gap in 0,_,0.
        GameConfig gap = board(twoRows, "00000000/00000000/30212000/01032000/00000000/00000000/00000000/00000000");
        assertArrayEquals(new int[] { 1, 3, 1, 2 }, (int[]) call(gap, "findHint"));

        // The same tiles as the pair, but (2,2) is blocked, so that swap is not offered.
        GameConfig blocked = board("......../......../ooxoo.../ooooo.../......../......../......../........",
                "00000000/00000000/32012000/00123000/00000000/00000000/00000000/00000000");
        assertNull(call(blocked, "findHint"));
        // With the board ready, no animation and lastHintTime 0, one input step finds no move,
        // sets overlayState -1 and failed.
        blocked.boardReady = true;
        set(blocked, "animationCount", 0);
        set(blocked, "lastHintTime", 0L);
        blocked.handleInput(-1);
        assertEquals(-1, blocked.overlayState);
        assertTrue((boolean) get(blocked, "failed"));
    }

    @Test
    public void runsScoreMoreOnUnmarkedCellsCombosAddABonusAndScoreIsPaidOutPerTick() throws Exception {
        // Row 0 starts 1,1,1 and row 5 holds 2,2,2 at columns 3 to 5: two runs of three.
        GameConfig board = board(FULL, "11130123/23012301/01230123/23012301/01230123/23022201/01230123/23012301");
        board.boardReady = true;
        set(board, "animationCount", 0); // as when the tiles have appeared
        assertTrue((boolean) call(board, "findMatches"));
        // 6 × 250 + 2 × 6 × 10 = 1500 + 120 = 1620.
        assertEquals(6 * 250 + 2 * 6 * 10, get(board, "frameScore"));
        assertEquals(1, get(board, "comboCount"));
        assertEquals(2, get(board, "maxCombo"));

        // With every cell marked drawn, each tile pays 50: 300 + 120 = 420.
        byte[][] drawn = (byte[][]) get(board, "drawnCells");
        for (byte[] column : drawn) java.util.Arrays.fill(column, (byte) 1);
        set(board, "frameScore", 0);
        call(board, "findMatches");
        assertEquals(6 * 50 + 2 * 6 * 10, get(board, "frameScore"));

        set(board, "frameScore", 250);
        // From frameScore 250, one step pays 85 and two more pay the remaining 165.
        GameConfig.score = 0;
        board.handleInput(-1);
        assertEquals(85, GameConfig.score);
        board.handleInput(-1);
        board.handleInput(-1);
        assertEquals(250, GameConfig.score);
    }

    @Test
    public void theSavedRecordHolds134BytesAndAShortOneGivesTheDefaults() throws Exception {
        GameCanvas.settings = new int[] { 0, 1, 1 };
        GameCanvas.progress = 17;
        GameCanvas.hintShown = 1;
        GameCanvas.lives = 2;
        GameCanvas.savedScore = 258;
        GameCanvas.score = 70000;
        // Ten letters, of which the record keeps eight.
        GameCanvas.names[0] = "ABCDEFGHIJ";
        GameCanvas.scores[0] = 123456;
        call(canvas, "saveGame");
        byte[] data = record();
        assertEquals(134, data.length);
        // Settings, progress 17, hintShown 1, lives 2, then 2, 1, 0, 0, which is 258 with the low
        // byte first.
        assertArrayEquals(new byte[] { 0, 1, 1, 17, 1, 2, 2, 1, 0, 0 }, java.util.Arrays.copyOf(data, 10));
        assertEquals("ABCDEFGH", new String(data, 14, 8));

        // Zeroing first shows that loadGame reads each value back.
        GameCanvas.progress = GameCanvas.lives = 0;
        GameCanvas.savedScore = GameCanvas.score = 0;
        call(canvas, "loadGame");
        assertArrayEquals(new int[] { 0, 1, 1 }, GameCanvas.settings);
        assertEquals(17, GameCanvas.progress);
        assertEquals(2, GameCanvas.lives);
        assertEquals(258, GameCanvas.savedScore);
        assertEquals(70000, GameCanvas.score);
        assertEquals("ABCDEFGH", GameCanvas.names[0]);
        assertEquals(123456, GameCanvas.scores[0]);
        // An unused slot comes back as Empty padded with spaces to eight characters.
        assertEquals("Empty   ", GameCanvas.names[1]);

        // A record of 10 bytes instead of 134 makes loadGame fall back to a fresh game's defaults.
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.RECORD_STORE_NAME, false);
        rs.setRecord(1, new byte[10], 0, 10);
        rs.closeRecordStore();
        call(canvas, "loadGame");
        assertEquals(0, GameCanvas.progress);
        assertEquals(3, GameCanvas.lives);
        assertArrayEquals(new int[] { 1, 1, 0 }, GameCanvas.settings);
        assertEquals("Empty", GameCanvas.names[0]);
    }

    @Test
    public void theMenuDataIsReadWholeFromAStreamThatGivesAFewBytesAtATime() throws Exception {
        // Defines MenuScreen itself from the built class, so MenuScreen's getResourceAsStream
        // calls come through this loader.
        ClassLoader trickle = new ClassLoader(Phone.class.getClassLoader()) {
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals("base.sprites.MenuScreen")) return super.loadClass(name, resolve);
                try {
                    byte[] b = Files.readAllBytes(Paths.get("target/classes/base/sprites/MenuScreen.class"));
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String name) {
                return new FilterInputStream(getParent().getResourceAsStream(name)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Each read gives at most 100 bytes, so MenuScreen must keep reading until
                        // the stream ends to fill data.
                        return super.read(b, off, Math.min(len, 100));
                    }
                };
            }
        };
        Object menu = trickle.loadClass("base.sprites.MenuScreen").getConstructor(String.class).newInstance("m.n");
        byte[] file = Files.readAllBytes(Paths.get("src/main/resources/m.n"));
        // data may be longer than the file, so only its first file.length bytes are compared.
        assertArrayEquals(file, java.util.Arrays.copyOf((byte[]) get(menu, "data"), file.length));
    }

    @Test
    public void theCheatNeedsItsSixKeysInARow() throws Exception {
        GameCanvas.progress = 0;
        // The 4 after 72614 breaks the sequence, and the 38 after it is not enough alone.
        for (int key : "7261438".toCharArray()) canvas.keyPressed(key);
        assertFalse(canvas.cheatActivated);
        // 726138 typed straight through turns the cheat on and sets progress to 39.
        for (int key : "726138".toCharArray()) canvas.keyPressed(key);
        assertTrue(canvas.cheatActivated);
        assertEquals(39, GameCanvas.progress);
    }
}
