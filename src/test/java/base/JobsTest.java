/*
 * Drives the game end to end through Phone: each test starts it with fresh(), presses keys into
 * the canvas, then checks GameCanvas statics, private board fields read by reflection, and pixels
 * of the 240x320 screen. Tests share the static state of Phone and GameCanvas, so each begins with
 * fresh(), which deletes the record store and restarts the MIDlet; restart() inside a test keeps
 * the record, to check what is saved. Colours are compared as 0xRRGGBB, since pixel masks off
 * alpha.
 */
package base;

import static base.Phone.*;
import static org.junit.Assert.*;

import base.sprites.MenuScreen;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of shared/jobs.md, each driven through the MIDlet with the phone's keys. */
public class JobsTest {
    /**
     * LIFE and OFF hold one value, so a pixel check alone cannot tell a life from an off toggle.
     */
    static final int HIGHLIGHT = 0xFFCA28, ON = 0x43A047, OFF = 0xE53935, LIFE = 0xE53935, BAR = 0xFFB300;
    /**
     * Indexed by tile value, as in PIECES[tiles[c][r]] below, so tiles there are expected to hold
     * 0 to 4.
     */
    static final int[] PIECES = { 0xE53935, 0x43A047, 0x1E88E5, 0xFDD835, 0x8E24AA };

    /** Whether black text in the rectangle shows on some frames and not on others. */
    static boolean blinks(int x, int y, int w, int h) throws InterruptedException {
        // shown records a frame with black in the rectangle and hidden a frame without; both must
        // occur within 12 frames.
        boolean shown = false, hidden = false;
        // frames(1) waits for one flip of blinkPhase, so a blink slower than twelve frames reads
        // as steady.
        for (int i = 0; i < 12; i++) {
            boolean text = painted(x, y, w, h, 0);
            shown |= text;
            hidden |= !text;
            frames(1);
        }
        return shown && hidden;
    }

    /** Level 1's 6x6 tiles with no run and one move: (4,3) right makes column 5 a run of 2s. */
    static byte[][] oneMove(GameConfig board) throws Exception {
        // Waits for animations to end first, so the game's own clearing cannot overwrite the
        // planted tiles.
        settle(board);
        byte[][] tiles = (byte[][]) get(board, "tiles");
        // (c + 2r) % 4 down column 5 gives 3,1,3,1,3,1 and along row 3 gives 3,0,1,2,3,0, so no
        // three alike anywhere.
        for (int c = 1; c < 7; c++)
            for (int r = 1; r < 7; r++)
                tiles[c][r] = (byte) ((c + 2 * r) % 4);
        // Column 5 now reads 3,2,3,2,3,1 down rows 1 to 6; tile (4,3) is (4+6)%4 = 2, so swapping
        // it right puts a 2 at (5,3) and rows 2 to 4 read 2,2,2.
        tiles[5][2] = tiles[5][4] = 2;
        return tiles;
    }

    @Test
    public void startShowsMenuScreenOneWithDefaults() throws Exception {
        fresh();
        assertEquals(54, GameCanvas.texts.length);
        assertNotNull(GameCanvas.frames[1]);
        assertEquals(1, GameCanvas.screenId);
        assertEquals(0, GameCanvas.progress);
        assertEquals(3, GameCanvas.lives);
        // Sound and vibration on, rotated play off, as settings[0], [1] and [2] are used below.
        assertArrayEquals(new int[] { 1, 1, 0 }, GameCanvas.settings);
        for (int i = 0; i < 10; i++) {
            assertEquals("Empty", GameCanvas.names[i]);
            assertEquals(0, GameCanvas.scores[i]);
        }
        assertEquals(HIGHLIGHT, pixel(50, 75)); // Play
        assertTrue(painted(80, 12, 80, 14, 0)); // the title
        RecordStore.deleteRecordStore(GameCanvas.RECORD_STORE_NAME); // the empty store was closed again
    }

    @Test
    public void menuKeysFollowTheTimersAndAScreenMovesOnByItself() throws Exception {
        fresh();
        // The highlight moves from y 75 to y 111, one menu row of 36 px.
        press(DOWN);
        assertEquals(4, GameCanvas.screenId);
        assertEquals(HIGHLIGHT, pixel(50, 111)); // New game
        assertNotEquals(HIGHLIGHT, pixel(50, 75));
        // From screen 4 one UP returns to 1 and the next wraps to the last entry.
        press(UP, UP);
        assertEquals(8, GameCanvas.screenId); // round to Exit
        press(LEFT, SOFT1);
        assertEquals(8, GameCanvas.screenId); // no target
        // From 8 two DOWNs wrap to 1 and then 4, New game.
        press(DOWN, DOWN, FIRE);
        assertEquals(3, GameCanvas.screenId); // a new game begins
        assertTrue(painted(30, 100, 180, 40, 0));
        // Screen 3 passes to the map, 26, with no key pressed; until allows 15 s.
        until(() -> GameCanvas.screenId == 26);
        // a first word wider than the line stands on a line of its own
        assertEquals(2, canvas.gameData.drawWrappedText(Image.createImage(240, 320).getGraphics(), "WIDEWORD A", 0, 0, 0, 0, 20, 0));
    }

    @Test
    public void settingsToggleShowAndComeBackAfterARestart() throws Exception {
        fresh();
        // Downward the menu runs 1, 4, 9, 13, 21 and ends at 8.
        press(DOWN, DOWN, FIRE);
        assertEquals(9, GameCanvas.screenId);
        // The three toggles are sampled at x 174, 44 px apart: y 91, 135, 179.
        assertEquals(ON, pixel(174, 91));
        // FIRE flips the setting under the cursor and DOWN moves on: sound and vibration go off,
        // rotation goes on.
        press(FIRE, DOWN, FIRE, DOWN, FIRE);
        assertArrayEquals(new int[] { 0, 0, 1 }, GameCanvas.settings);
        assertEquals(OFF, pixel(174, 91));
        assertEquals(OFF, pixel(174, 135));
        assertEquals(ON, pixel(174, 179));
        press(DOWN, FIRE);
        assertEquals(1, GameCanvas.screenId);

        // restart keeps the record store, so these settings must come back from the save.
        restart();
        assertArrayEquals(new int[] { 0, 0, 1 }, GameCanvas.settings);
        // without ISROTATE in cfg.d rotated play does not stay on
        GameCanvas.rotateEnabled = 0;
        // Rotation was 1 from the save; one FIRE turns it off, and a second cannot turn it on
        // while rotateEnabled is 0.
        press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE);
        assertEquals(0, GameCanvas.settings[2]);
        press(FIRE);
        assertEquals(0, GameCanvas.settings[2]);
        press(SOFT2);
        assertEquals(1, GameCanvas.screenId);
    }

    @Test
    public void helpPagesTurnWithTheKeys() throws Exception {
        fresh();
        // The fourth entry, Help, opens its first page, screen 13.
        press(DOWN, DOWN, DOWN, FIRE);
        assertEquals(13, GameCanvas.screenId);
        assertEquals(GameCanvas.COLOR_LIGHT_CYAN, pixel(2, 2));
        assertTrue(painted(20, 60, 200, 40, 0));
        press(LEFT);
        assertEquals(13, GameCanvas.screenId);
        // Seven RIGHTs reach only screen 19, 13 plus 6, so a RIGHT on the last page is ignored.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(19, GameCanvas.screenId);
        press(LEFT);
        assertEquals(18, GameCanvas.screenId);
        press(SOFT2);
        assertEquals(1, GameCanvas.screenId);
    }

    @Test
    public void newGameResetsTheGameAndShowsScreenThreeThenTheMap() throws Exception {
        fresh();
        // Leftovers of a game in progress that New game must wipe.
        GameCanvas.progress = 12;
        GameCanvas.lives = 1;
        GameCanvas.score = 300;
        GameCanvas.savedScore = 900;
        GameCanvas.hintShown = 1;
        press(DOWN, FIRE);
        assertEquals(3, GameCanvas.screenId);
        assertEquals(0, GameCanvas.progress);
        assertEquals(3, GameCanvas.lives);
        assertEquals(0, GameCanvas.score + GameCanvas.savedScore);
        assertEquals(0, GameCanvas.hintShown);
        // Byte 3 of the record holds progress, so the reset is already written to the store.
        assertEquals(0, record()[3]);
        // FIRE leaves screen 3 for the map without waiting.
        press(FIRE);
        assertEquals(26, GameCanvas.screenId);
    }

    @Test
    public void levelMapShowsProgressOnceTheHintAndTheCheatChoosesLevels() throws Exception {
        fresh();
        // On a fresh game the map first shows its hint, screen 27, which LEFT closes.
        press(FIRE);
        assertEquals(27, GameCanvas.screenId);
        press(LEFT);
        assertEquals(26, GameCanvas.screenId);
        assertEquals(0x9E9E9E, pixel(128, 73)); // marker 6, ahead
        assertEquals(0x616161, pixel(218, 75)); // marker 10, ahead on a tenth level
        // Three lives, 14 px apart from x 10: 10, 24, 38.
        for (int i = 0; i < 3; i++) assertEquals(LIFE, pixel(10 + 14 * i, 10));
        assertTrue(painted(170, 3, 66, 14, 0)); // the score
        press(SOFT2, FIRE);
        assertEquals(26, GameCanvas.screenId); // the hint shows once

        // The cheat sets progress to 39, and the trailing 8 acting as DOWN brings it to 38.
        press('7', '2', '6', '1', '3', '8'); // the 8 also moves down
        assertEquals(38, GameCanvas.progress);
        // UP moves to a later level but stops at 39.
        press(UP, UP, UP);
        assertEquals(39, GameCanvas.progress);
        press(DOWN);
        assertEquals(38, GameCanvas.progress);
        // Back on the menu, two DOWNs and FIRE open Settings and FIRE turns sound off; the record
        // still shows sound 1 and progress 0.
        press(SOFT2, DOWN, DOWN, FIRE, FIRE);
        assertEquals(0, GameCanvas.settings[0]);
        byte[] saved = record();
        assertEquals(1, saved[0]); // nothing is saved while the cheat is on
        assertEquals(0, saved[3]);
    }

    @Test
    public void aLevelPlaysSwapsClearsAndShowsItsHud() throws Exception {
        fresh();
        // playLevel fires through menu and map until the board reports boardReady.
        GameConfig board = playLevel();
        assertEquals(GameCanvas.STATE_GAME, MenuScreen.mode);
        // cells holds a kind per position, as RulesTest builds them: 0 a hole and 1 a playable
        // cell, so (0,0) lies outside the play area.
        byte[][] cells = (byte[][]) get(board, "cells");
        assertEquals(0, cells[0][0]);
        assertEquals(1, cells[1][1]);
        assertArrayEquals(new int[] { 4, 3 }, (int[]) get(board, "cursor"));
        byte[][] tiles = oneMove(board);
        // FIRE picks (4,3) and LEFT swaps it with (3,3); with no run the swap is taken back, yet
        // it vibrates and opens a sound line.
        press(FIRE, LEFT);
        assertEquals(2, tiles[4][3]); // taken back
        assertEquals(1, tiles[3][3]);
        assertTrue(vibrations > 0);
        assertTrue(ToneLine.opened > 0);
        settle(board);
        // The cursor is still on (4,3), so FIRE and RIGHT make the one move that forms the run of
        // 2s in column 5.
        press(FIRE, RIGHT);
        settle(board);
        assertEquals(2, cells[5][2]);
        assertEquals(2, cells[5][4]);
        // No tile of the 6x6 area is left holding 9 once the board settles.
        for (int c = 1; c < 7; c++)
            for (int r = 1; r < 7; r++)
                assertNotEquals(9, tiles[c][r]);
        // 250 for each of the run's three tiles, the price RulesTest gives a tile on an unmarked
        // cell.
        until(() -> GameConfig.score >= 3 * 250);

        GameCanvas.settings[0] = GameCanvas.settings[1] = 0; // sound and vibration off
        // Counters are zeroed so any call made during the silent move would show.
        vibrations = ToneLine.opened = 0;
        oneMove(board);
        moveTo(board, 4, 3);
        press(FIRE, LEFT);
        assertEquals(1, tiles[3][3]); // taken back, silently
        assertEquals(0, vibrations + ToneLine.opened);

        until(() -> (boolean) get(board, "hintShown"));
        int[] hint = { (int) get(board, "hintCol"), (int) get(board, "hintRow") };
        // Cells are 29 px from a grid origin at (4, 39); for column 2, row 1 the sampled point is
        // (66, 72).
        until(() -> pixel(4 + 29 * hint[0] + 4, 39 + 29 * hint[1] + 4) == 0xFFEB3B);

        set(board, "startTime", (long) get(board, "startTime") - 180000);
        // With startTime 180 s earlier the bar has shrunk; the wait ends once x 118 no longer
        // shows its colour.
        until(() -> pixel(118, 307) != BAR);
        assertEquals(BAR, pixel(100, 307)); // half the time bar left
        assertEquals(LIFE, pixel(8, 5));
        assertEquals(0xBDBDBD, pixel(230, 315));
        assertTrue(painted(200, 3, 36, 14, 0xFFFFFF));
    }

    @Test
    public void aWonLevelShowsItsResultAndTheWorldCompleteScreen() throws Exception {
        fresh();
        // With progress 9 the level played is level 10.
        GameCanvas.progress = 9;
        GameConfig board = playLevel();
        assertEquals(3, ((byte[][]) get(board, "cells"))[1][1]); // level 10 has blocked cells
        // win waits for previousOverlay 1, the won result.
        win(board);
        assertTrue(painted(50, 120, 140, 20, 0)); // the result table
        // Read before FIRE, which banks it into savedScore and zeroes score.
        long total = GameConfig.score + GameConfig.remainingScore;
        press(FIRE);
        assertEquals(10, GameCanvas.progress);
        assertEquals(total, GameCanvas.savedScore);
        assertEquals(0, GameCanvas.score);
        // After the tenth level the game shows screen 22 in menu mode, whose text blinks, and LEFT
        // moves on to the map.
        assertEquals(22, GameCanvas.screenId);
        assertEquals(GameCanvas.STATE_MENU, MenuScreen.mode);
        assertTrue(blinks(80, 136, 80, 15));
        press(LEFT);
        assertEquals(26, GameCanvas.screenId);
    }

    @Test
    public void aLostLevelCostsALifeAndTheLastOneItsTenLevels() throws Exception {
        fresh();
        // startTime 0 puts the level's start far in the past, so its time is up at once.
        GameCanvas.progress = 13;
        GameConfig board = playLevel();
        set(board, "startTime", 0L); // time up
        // previousOverlay -1 marks a lost level; FIRE takes one life and returns to the map with
        // progress unchanged.
        until(() -> board.previousOverlay == -1);
        press(FIRE);
        assertEquals(2, GameCanvas.lives);
        assertEquals(13, GameCanvas.progress);
        assertEquals(26, GameCanvas.screenId);

        // Losing the last life resets lives to 3, drops progress from 13 to 10, the first of its
        // ten, and sends score 500 to name entry, screen 28.
        GameCanvas.lives = 1;
        GameCanvas.score = 500;
        GameConfig last = playLevel();
        set(last, "startTime", 0L);
        until(() -> last.previousOverlay == -1);
        press(FIRE);
        assertEquals(3, GameCanvas.lives);
        assertEquals(10, GameCanvas.progress);
        assertEquals(28, GameCanvas.screenId);
        assertEquals(500, GameCanvas.pendingScore);
    }

    @Test
    public void softKeyTwoLeavesALevelThatResumesWithItsTimePaused() throws Exception {
        fresh();
        GameConfig board = playLevel();
        // Time used so far, measured from the board's startTime.
        long used = System.currentTimeMillis() - (long) get(board, "startTime");
        press(SOFT2);
        assertEquals(1, GameCanvas.screenId);
        assertEquals(GameCanvas.STATE_MENU, MenuScreen.mode);
        // The second away must not count: after FIRE twice resumes the level, time used grows by
        // less than 700 ms.
        Thread.sleep(1000);
        press(FIRE, FIRE);
        until(() -> MenuScreen.mode == GameCanvas.STATE_GAME);
        // The paused board is resumed, not rebuilt.
        assertSame(board, board());
        long usedAfter = System.currentTimeMillis() - (long) get(board, "startTime");
        assertTrue(usedAfter - used < 700);
        assertEquals(0, GameCanvas.score);
    }

    @Test
    public void nameEntryTakesAtMostEightLettersAndSavesTheScore() throws Exception {
        fresh();
        // Name entry is entered directly, with a score waiting to be saved.
        GameCanvas.pendingScore = 4321;
        GameCanvas.screenId = 28;
        frames(4);
        press(DOWN, DOWN, FIRE); // DEL on an empty name
        assertEquals("", GameCanvas.nameInput);
        // From DEL two UPs reach the letters, RIGHT moves to B, FIRE adds it and LEFT returns to
        // A.
        press(UP, UP, RIGHT, FIRE, LEFT);
        for (int i = 0; i < 8; i++) press(FIRE); // the ninth letter is not taken
        assertEquals("BAAAAAAA", GameCanvas.nameInput);
        assertEquals(0xFFFFFF, pixel(62, 82)); // the input box
        // Two DOWNs reach DEL again, which removes one letter.
        press(DOWN, DOWN, FIRE);
        assertEquals("BAAAAAA", GameCanvas.nameInput);
        // RIGHT from DEL reaches the key that ends entry: the name and score go into slot 0 and
        // the table, screen 21, shows.
        press(RIGHT, FIRE);
        assertEquals(21, GameCanvas.screenId);
        assertEquals("BAAAAAA", GameCanvas.names[0]);
        assertEquals(4321, GameCanvas.scores[0]);
        assertEquals(0, GameCanvas.selectedSlot);
    }

    @Test
    public void highScoresShowTheNewEntryBlinkingAndAreKept() throws Exception {
        fresh();
        GameCanvas.pendingScore = 77;
        GameCanvas.screenId = 28;
        frames(4);
        // Two RIGHTs pick C, then the same keys as the test above end entry.
        press(RIGHT, RIGHT, FIRE, DOWN, DOWN, RIGHT, FIRE);
        assertEquals(21, GameCanvas.screenId);
        // The new entry in slot 0, at y 80, blinks; slot 1 at y 100 is drawn steadily.
        assertTrue(blinks(20, 80, 60, 14));
        assertTrue(painted(20, 100, 60, 14, 0));
        press(SOFT2);
        assertEquals(-1, GameCanvas.selectedSlot);

        // Names come back from the record padded to eight characters, so they are trimmed before
        // comparing.
        restart();
        assertEquals("C", GameCanvas.names[0].trim());
        assertEquals(77, GameCanvas.scores[0]);
        assertEquals("Empty", GameCanvas.names[1].trim());
        // Four DOWNs from screen 1 reach the high scores, screen 21.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(21, GameCanvas.screenId);
    }

    @Test
    public void afterTheLastLevelWithoutATableScoreTheGameStartsOver() throws Exception {
        fresh();
        // A table full of 1000000 leaves no place for the game's score.
        for (int i = 0; i < 10; i++) GameCanvas.scores[i] = 1000000;
        // Progress 39 makes this the last level; winning it sets progress to 40.
        GameCanvas.progress = 39;
        GameConfig board = playLevel();
        win(board);
        press(FIRE);
        assertEquals(40, GameCanvas.progress);
        // Screen 25 follows; FIRE moves to screen 2 with progress back to 0, and LEFT reaches the
        // menu.
        assertEquals(25, GameCanvas.screenId);
        press(FIRE);
        assertEquals(2, GameCanvas.screenId);
        assertEquals(0, GameCanvas.progress);
        press(LEFT);
        assertEquals(1, GameCanvas.screenId);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        fresh();
        // UP from Play wraps to Exit; FIRE there ends the MIDlet, so the current MIDlet stops
        // being a gameMIDlet.
        press(UP);
        assertEquals(8, GameCanvas.screenId);
        press(FIRE);
        until(() -> !(MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet));
    }

    @Test
    public void aPausedPhoneLeavesTheLevelAndShowsTheMenuAgain() throws Exception {
        fresh();
        playLevel();
        // Pausing mid-level returns to screen 1; after a second pause and start the menu keys
        // still move the highlight.
        midlet.pauseApp();
        assertEquals(1, GameCanvas.screenId);
        midlet.startApp();
        until(() -> pixel(50, 75) == HIGHLIGHT);
        midlet.pauseApp();
        midlet.startApp();
        press(DOWN);
        assertEquals(HIGHLIGHT, pixel(50, 111));
    }

    @Test
    public void rotatedPlayDrawsTheLevelTurned() throws Exception {
        fresh();
        // Settings, the third toggle on, SOFT2 back: rotated play is on.
        press(DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, SOFT2);
        assertEquals(1, GameCanvas.settings[2]);
        GameConfig board = playLevel();
        byte[][] tiles = oneMove(board);
        frames(3);
        // cell (2, 1) lies 29 px left of cell (1, 1) when turned: x = 207 - 29 * row, y = 44 + 29 * col
        assertEquals(PIECES[tiles[2][1]], pixel(207 - 29 + 14, 44 + 58 + 14));
        // Column 1, row 2: x 207 - 58 + 14 = 163, y 44 + 29 + 14 = 87, the middle of its 29 px
        // cell.
        assertEquals(PIECES[tiles[1][2]], pixel(207 - 58 + 14, 44 + 29 + 14));
        // The HUD turns too: the life moves to the top right, the grey mark to the bottom left.
        assertEquals(LIFE, pixel(227, 5));
        assertEquals(0xBDBDBD, pixel(4, 310));
        assertEquals(BAR, pixel(12, 110)); // the time bar runs down the left side
        assertTrue(painted(225, 290, 15, 28, 0xFFFFFF)); // the score, turned
    }
}
