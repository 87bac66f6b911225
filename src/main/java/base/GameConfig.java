/*
 * Runs one level of a tile-matching board. The constructor reads the layout from level bytes,
 * fills it with random tiles that form no runs, and draws a cached background. After that, each
 * handleInput call is one tick: it moves the cursor or tries a swap, then advanceState moves a
 * phase machine on, but only when every animation slot has finished. The phases flash matches,
 * clear them, mark the cells, compact the columns and spawn new tiles. paintBoard draws the board
 * and is the only place animation frames count down. Points collect in frameScore and are paid
 * into the static score at most frameBudget per tick, while numeric event codes wait in
 * pendingEvent until takePendingEffects is called.
 */
package base;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameConfig {
    /**
     * The generator is static and seeded from the clock when the class loads, so randomBelow works
     * without an instance and every instance draws from one sequence.
     */
    private static Random random = new Random( System.currentTimeMillis() );
    private GameCanvas game;
    
    /**
     * Set from config[0] in the constructor. Ordinary tiles are 0 to pieceKinds - 1. paintBoard
     * adds pieceKinds to a blocked cell's tile, and drawTileFx maps any value from pieceKinds up
     * to 24 back to the ordinary sprite with frame 1, so the blocked look depends on this count
     * staying fixed during a level.
     */
    private static int pieceKinds = 5;
    /**
     * Milliseconds, from config[1]. In phase 0 a hint is searched for once this long has passed
     * since lastHintTime.
     */
    private long moveInterval;
    
    /**
     * The mode picks a column of layoutTable and one of the fall tables. MODE_LARGE_ALT shares the
     * large fall table.
     */
    private static final byte MODE_SMALL = 0;
    private static final byte MODE_MEDIUM = 1;
    private static final byte MODE_LARGE = 2;
    private static final byte MODE_LARGE_ALT = 3;
    
    private static final byte TILE_0 = 0;
    private static final byte TILE_1 = 1;
    private static final byte TILE_2 = 2;
    private static final byte TILE_3 = 3;
    private static final byte TILE_4 = 4;
    private static final byte TILE_5 = 5;
    private static final byte TILE_6 = 6;
    private static final byte TILE_7 = 7;
    private static final byte TILE_8 = 8;
    private static final byte TILE_9 = 9;
    private static final byte TILE_10 = 10;
    private static final byte TILE_11 = 11;
    private static final byte TILE_12 = 12;
    private static final byte TILE_13 = 13;
    /**
     * These are the special tiles. spawnNewTiles rolls them as randomBelow(5) + 25, so only these
     * five values are created, while swapTiles and the drawing code test the wider range 25 to 30.
     */
    private static final byte EFFECT_ROW = 25;
    private static final byte EFFECT_COLUMN = 26;
    private static final byte EFFECT_AREA = 27;
    private static final byte EFFECT_COLOR = 28;
    private static final byte EFFECT_TIME = 29;
    /**
     * Cell states: 0 is a hole with no playable cell, 1 is playable, 2 is playable and already
     * cleared once (painted into boardImage), and 3 is blocked until a run through it unlocks it.
     * trySwap requires the neighbour cell to be in state 1 or 2.
     */
    private static final byte CELL_NORMAL = 1;
    private static final byte CELL_BLOCKED = 3;
    private static final byte CELL_MARKED = 2;
    private static final byte CELL_SWAP_A = 4;
    private static final byte CELL_SWAP_B = 5;
    /**
     * Sentinel meaning "not matched" in pendingTiles and "nothing pending" in the event fields. It
     * is negative, so it is below every event code and requestEvent's greater-than test lets the
     * first request replace it.
     */
    private static final byte NO_VALUE = -56;

    /**
     * Upper bound on the points moved from frameScore into score per handleInput call, so the
     * shown score counts up. For example, a pending 250 arrives as 85, 85 and then 80 over three
     * ticks.
     */
    private final int frameBudget = 85;
    /**
     * Lowest row (the largest index) that received a new tile in the last spawnNewTiles call, or
     * -1 if none did. paintBoard lifts kind-6 falls by bottomRow + 2 cells.
     */
    private int bottomRow = 0;
    /**
     * Level length in milliseconds, from config[2]. getProgress reports the elapsed time as a
     * percentage of it.
     */
    private long levelDuration = 0;
    /**
     * Origin of the level clock. It starts two seconds after construction, moves forward while
     * bonus time is paid out, and is shifted by pause and resume so that paused time is not
     * counted.
     */
    private long startTime;
    private long timerStart;
    /**
     * -1 means inactive. advanceState sets it to 30 once an overlay is up and the board is idle.
     * Each handleInput then decrements it and discards the key, and while it is not -1 the hint
     * and cursor are not drawn. When it reaches 0, previousOverlay records overlayState.
     */
    private int idleCountdown = -1;
    private final long bonusTimeGrant = 30000;
    private final int bonusTimeStep = 5000;
    /**
     * A time special sets this to bonusTimeGrant (30000). Each handleInput then moves startTime
     * 5000 ms later and subtracts 5000, so the grant is paid over six ticks and the level gains 30
     * seconds.
     */
    private long bonusTime = 0;
    /**
     * Odds for a special tile, from config[3]. spawnNewTiles adds one when
     * randomBelow(randomRange) equals randomRange >> 1, so with a value of 10 the roll must come
     * out as 5.
     */
    private int randomRange;
    /**
     * Last percentage computed by getProgress. It is returned unchanged while an overlay is
     * showing, so the reported progress freezes.
     */
    private int progress = 0;
    /**
     * Static and public, and read by the constructor to size cells. It indexes the columns of
     * layoutTable.
     */
    public static int mode = MODE_SMALL;
    
    /**
     * Result lines. They are built on the first results paint and reused, so the time and bonus
     * shown stay fixed.
     */
    private String[] statLines = null;
    /**
     * maxCombo is the largest number of runs cleared at once; comboCount counts the clears that
     * had more than one run. Both appear in the results.
     */
    private int maxCombo = 0;
    private int comboCount = 0;
    /**
     * Set when phase 0 finds no possible move. drawOverlay then picks a different end message.
     */
    private boolean failed = false;
    
    /**
     * Rows are looked up by use and columns by mode. Row 8 gives cellSize, row 0 the origin for
     * turned board drawing, row 1 the offset subtracted from every tile position, row 2 the extra
     * inset for spawn and hint sprites, and row 7 the pixel step for slide animations.
     */
    private int[][] layoutTable = new int[][] {
            { 0x62, 0x8C, 0xCB, 0xCB },
            { 0x00, 0x00, 0x00, 0x00 },
            { 0x00, 0x00, 0x00, 0x00 },
            { 0x26, 0x3A, 0x3A, 0x3A },
            { 0x14, 0x10, 0x10, 0x10 },
            { 0x4E, 0x6E, 0x6E, 0x6E },
            { 0x24, 0x36, 0x36, 0x36 },
            { 0x04, 0x05, 0x05, 0x05 },
            { 0x0E, 0x14, 0x1D, 0x1D }
    };
    /**
     * Per-frame dx, dy pairs for slide kinds 0 (left), 1 (right), 2 (up) and 3 (down), scaled by
     * layoutTable[7][mode]. A 6-frame rejected swap walks out 1, 2 and 3 steps and back 3, 2 and
     * 1, so the tile bounces. A 3-frame accepted swap uses only the first three pairs.
     */
    private int[][] slideOffsets = new int[][] {
            { -1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1, 0 },
            { 1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1, 0 },
            { 0, -1, 0, -2, 0, -3, 0, -3, 0, -2, 0, -1 },
            { 0, 1, 0, 2, 0, 3, 0, 3, 0, 2, 0, 1 }
    };
    
    /**
     * Pixel drop offsets for the first four frames of a fall, with one table per mode. The
     * constructor copies one of them into fallOffsets.
     */
    private int[] smallFallOffsets = new int[] { 4, 8, 14, 21 };
    private int[] mediumFallOffsets = new int[] { 5, 10, 20, 30 };
    private int[] largeFallOffsets = new int[] { 7, 14, 29, 44 };
    /**
     * Indexed by an animation's frame counter. paintBoard subtracts the fall distance in cells
     * from the entry, so a 2-cell fall at cellSize 20 in small mode starts at 4 - 40 = -36 pixels.
     */
    private int[] fallOffsets;
    private int[] fallFrames = new int[] { 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22 };
    /**
     * Pixel size of one cell. It is public and static, and every constructor resets it from row 8
     * of layoutTable.
     */
    public static int cellSize = 20;
    private static int reserved = 0;
    /**
     * Highest event code requested since the caller last called takePendingEffects. pendingEffect
     * is set only by event 1.
     */
    private byte pendingEvent = NO_VALUE;
    private byte pendingEffect = NO_VALUE;
    /**
     * Static, so it is shared by every instance. loadLevel resets it to 0 for a new level.
     */
    private static int phase = 0;
    /**
     * Board size, from the level header. Arrays are indexed [column][row], and because
     * cellPixels[columns] and cellPixels[rows] are read, neither may exceed 9.
     */
    public static int columns;
    public static int rows;
    /**
     * Image index passed to drawFrame, from header byte 0. renderBoard forces it to 0 in the small
     * and large modes.
     */
    private static int cellImage = 0;
    /**
     * Flips between 0 and 1 on each handleInput. A selected tile is hidden when it is 1, and
     * special tiles use it as their frame, so both blink at the tick rate.
     */
    private int blink = 0;
    /**
     * True after the select key is pressed on a non-blocked cell. The next direction key then
     * tries a swap instead of only moving the cursor.
     */
    private boolean selecting = false;
    /**
     * Lookup table for loading and drawing. Entry 1 is the first ordinary tile item, 5 the first
     * special item, 0 the cursor and 4 the hint marker. Entries 7/12 and 8/13 are the frames for
     * uncleared and cleared cells, chosen by mode. Entry 3 is the level byte that marks the cursor
     * start.
     */
    public static int[] spriteIds = new int[] { 0, 2, 1, 2, 1, 7, 12, 61, 62, 12, 25, 26, 35, 34 };
    /**
     * Frame counters returned by drawItem for the two hint markers. They are fed back on the next
     * paint so the markers animate.
     */
    private int hintFrame = 0;
    private int hintFrame2 = 0;
    private int lastMove = 0;
    public static long score = 0;
    /**
     * Time bonus of 250 per whole second left, computed when the results first paint and added to
     * score only in the total line.
     */
    public static long remainingScore = 0;
    /**
     * When false, findMatches still fills pendingTiles and reports runs, but adds no points or
     * combos, and applyEffect marks nothing beyond the colour special's own cell. trySwap clears
     * it for its trial check.
     */
    private boolean scoring = true;
    /**
     * Points earned but not yet added to score. handleInput pays them out at most frameBudget per
     * tick.
     */
    private int frameScore = 0;
    /**
     * Patterns for a horizontal pair whose right tile is at (col, row), each entry being { dx, dy,
     * swap dx }. If the tile at (col + dx, row + dy) matches the pair, swapping it with (col +
     * swap dx, row) puts it in line. For example, { -2, -1, -2 } brings a tile down from
     * above-left into the cell just left of the pair.
     */
    private int[][] hSwapOffsets = new int[][] {
            { -2, -1, -2 },
            { 1, -1, 1 },
            { -3, 0, -2 },
            { 2, 0, 1 },
            { -2, 1, -2 },
            { 1, 1, 1 }
    };
    /**
     * The same patterns for a vertical pair whose lower tile is at (col, row), with entries { dx,
     * dy, swap dy }. For example, { 0, -3, -2 } moves a tile from three rows up into the cell just
     * above the pair.
     */
    private int[][] vSwapOffsets = new int[][] {
            { -1, -2, -2 },
            { 0, -3, -2 },
            { 1, -2, -2 },
            { -1, 1, 1 },
            { 0, 2, 1 },
            { 1, 1, 1 }
    };
    /**
     * Left, up, right and down neighbours as dx, dy, used by findSquare.
     */
    private int[][] neighborOffsets = new int[][] {
            { -1, 0, 0 },
            { 0, -1, 0 },
            { 1, 0, 0 },
            { 0, 1, 0 }
    };
    /**
     * The two cells of the current hint move, drawn with the hint marker while hintShown is true.
     */
    private int hintCol = 0;
    private int hintRow = 0;
    private int hintCol2 = 0;
    private int hintRow2 = 0;
    private boolean hintShown = false;
    /**
     * Time from which the hint wait is measured. It is reset after each settled move and during
     * the intro.
     */
    private long lastHintTime = 0;
    /**
     * Cell states indexed [column][row]. loadLevel replaces the 8 by 8 array with one of the
     * level's size, as it does for the other boards.
     */
    private byte[][] cells = new byte[8][8];
    private long createdAt = System.currentTimeMillis();
    /**
     * Tile per cell. The value 9 means empty after a column is compacted, and it stays so until
     * spawnNewTiles fills the cell.
     */
    private byte[][] tiles = new byte[8][8];
    /**
     * Copy taken by trySwap so that a swap which makes no match can be undone.
     */
    private byte[][] savedTiles = new byte[8][8];
    /**
     * Set to 1 once a cell's cleared frame is painted into boardImage. A run over a cell still at
     * 0 scores 250 per tile instead of 50, and the level ends when allDrawn finds no playable cell
     * left at 0.
     */
    private byte[][] drawnCells = new byte[8][8];
    /**
     * Set to 1 while an animation owns the cell, so paintBoard skips its resting tile. The
     * animation clears it on its last frame.
     */
    private byte[][] busyCells = new byte[8][8];
    /**
     * Tile values of the cells in the current match, or NO_VALUE. applyEffect stores effect kinds
     * here instead of tile values.
     */
    private byte[][] pendingTiles = new byte[8][8];
    // animation slot: 0 frames left, 1 frame counter, 2 kind, 3 tile, 4 column, 5 row, 6 extra value
    private int[][] animations = new int[81][7];
    /**
     * Number of slots scanned. advanceState sets it to 0 whenever all slots have finished, which
     * frees every slot at once.
     */
    private int animationCount = 0;
    /**
     * Holds { column, row }. loadLevel moves it to the marked start cell.
     */
    private int[] cursor = new int[] { 5, 5 };
    private int cursorFrame = 0;
    private byte[] levelData;
    /**
     * Cached background of all cells. It is drawn once in full, updated as cells are cleared, and
     * dropped by pauseGame.
     */
    private Image boardImage = null;
    /**
     * 0 during play, -1 for the end message (time up or no move left), and 1 for the results.
     * paintBoard draws an overlay for any nonzero value.
     */
    public int overlayState = 0;
    public int previousOverlay = 0;
    /**
     * False during the intro. getProgress sets it once timeAccumulator reaches 100, and until then
     * input, scoring and hints are held off.
     */
    public boolean boardReady = false;
    /**
     * Entry i is i * cellSize, filled in the constructor; with cellSize 20, entry 3 is 60. Index
     * columns or rows gives the board's pixel size.
     */
    private static int[] cellPixels = new int[10];
    /**
     * Added to timeAccumulator on each getProgress call once the opening animations end, so the
     * intro countdown takes 20 calls.
     */
    private static int timeStep = 5;
    private int timeAccumulator = 0;
    /**
     * Holds { special kind, column, row, partner tile } from the last swap that involved a
     * special. findMatches applies it on every run until phase 2 or the next swap clears it.
     */
    private int[] pendingSwap = null;
    private int[][] comboLog = new int[20][4];
    private int comboLogCount = 0;
    /**
     * Level index, shown as world-stage; for example, 23 gives 3-4.
     */
    private int levelNumber = 0;
    /**
     * Centre cell of each run found with scoring on. findMatches averages these centres to place a
     * combo label.
     */
    private int[][] matchPoints = new int[20][2];
    private int matchCount = 0;
    /**
     * Level time already used when pauseGame ran, restored by resumeGame.
     */
    private long pausedElapsed = 0;
    private int orientation = 0;

    /**
     * levelData holds cellImage, columns and rows, followed by rows * columns cell bytes, row by
     * row. config holds the piece kinds, seconds between hints, level seconds and special-tile
     * odds. columns, rows, cellSize, score and remainingScore are static, so a new instance resets
     * them for every reader.
     */
    public GameConfig( GameCanvas game, byte[] levelData, int[] config ) {
        this.game = game;
        cellImage = levelData[0];
        columns = levelData[1];
        rows = levelData[2];
        this.levelData = levelData;
        this.levelNumber = GameCanvas.progress;
        score = 0L;
        remainingScore = 0L;
        this.failed = false;
        // cellSize must be set before cellPixels and fallOffsets are filled, because both are
        // built from it.
        cellSize = this.layoutTable[8][mode];

        for( int i = 0; i < cellPixels.length; ++i ) {
            cellPixels[i] = i * cellSize;
        }

        this.fallOffsets = new int[24];

        // Entries 0..3 of fallOffsets come from the mode's table, with the two large modes sharing
        // one. Entries 4..23 step by whole cells: with cellSize 20, entry 4 is 40 and entry 23 is
        // 420.
        for( int i = 0; i < 4; ++i ) {
            if( mode == MODE_SMALL ) {
                this.fallOffsets[i] = this.smallFallOffsets[i];
            } else if( mode == MODE_MEDIUM ) {
                this.fallOffsets[i] = this.mediumFallOffsets[i];
            } else if( mode == MODE_LARGE ) {
                this.fallOffsets[i] = this.largeFallOffsets[i];
            } else if( mode == MODE_LARGE_ALT ) {
                this.fallOffsets[i] = this.largeFallOffsets[i];
            }
        }

        for( int i = 0; i < 20; ++i ) {
            this.fallOffsets[i + 4] = cellSize * ( i + 2 );
        }

        pieceKinds = config[0];
        // The config values are seconds, converted here to milliseconds for comparison with
        // currentTimeMillis.
        this.moveInterval = config[1] * 1000;
        this.levelDuration = config[2] * 1000;
        this.randomRange = config[3];
        // With the two-second lead, getProgress at first computes a negative percentage and clamps
        // it to 0, so the level clock starts late.
        this.startTime = System.currentTimeMillis() + 2000L;
        this.timerStart = this.startTime;
        this.lastHintTime = this.startTime;
        this.hintShown = false;
        score = 0L;
        // loadLevel runs last because it relies on columns, rows, cellSize, cellPixels and
        // pieceKinds all being set.
        this.loadLevel( levelData );
    }

    /**
     * Bytes equal to 1 or 3 become normal or blocked cells. The value in spriteIds[3] becomes a
     * normal cell and the cursor start, and any other byte leaves a hole. For example, header 0,
     * 3, 2 followed by 1, 3, 0, 2, 1, 1 gives row 0 as normal, blocked, hole, and row 1 as all
     * normal with the cursor at (0, 1).
     */
    private void loadLevel( byte[] data ) {
        phase = 0;
        // cell data follows the three header bytes
        int index = 3;
        this.cells = new byte[columns][rows];
        this.busyCells = new byte[columns][rows];
        this.pendingTiles = new byte[columns][rows];

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( data[index] > 0 ) {
                    if( data[index] == spriteIds[3] ) {
                        this.cells[col][row] = CELL_NORMAL;
                        this.cursor[0] = col;
                        this.cursor[1] = row;
                    }

                    if( data[index] == CELL_NORMAL ) {
                        this.cells[col][row] = CELL_NORMAL;
                    } else if( data[index] == CELL_BLOCKED ) {
                        this.cells[col][row] = CELL_BLOCKED;
                    }
                }

                ++index;
            }
        }

        // boardReady is false here, so the findMatches calls made while resolving score nothing
        // and the intro overlay shows.
        this.resolveBoard();
        this.renderBoard();
        this.boardReady = false;
    }

    /**
     * Rolls tiles until no run of three is left, so the player starts with a settled board. Each
     * pass calls findMatches, which records runs in pendingTiles, and only those cells are
     * rerolled on the next pass. Afterwards every playable cell gets a 7-frame appear animation,
     * and busyCells hides the resting tile until it ends.
     */
    private void resolveBoard() {
        this.tiles = new byte[columns][rows];
        boolean hasMatches = true;
        int pass = 0;

        // reroll matched tiles until the starting board has no matches
        while( hasMatches ) {
            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    // On pass 0 every playable cell is rolled. On later passes only cells that
                    // findMatches marked (pendingTiles not NO_VALUE) are rerolled, until no run is
                    // left.
                    if( this.cells[col][row] != 0 && ( this.pendingTiles[col][row] != NO_VALUE || pass == 0 ) ) {
                        this.tiles[col][row] = (byte)randomBelow( pieceKinds );
                    }
                }
            }

            this.findMatches();
            ++pass;
            hasMatches = false;

            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    if( this.pendingTiles[col][row] != NO_VALUE ) {
                        hasMatches = true;
                        break;
                    }
                }
            }
        }

        // Every cell is reset to NO_VALUE so that nothing counts as matched when play starts.
        this.pendingTiles = new byte[columns][rows];

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                this.pendingTiles[col][row] = NO_VALUE;
            }
        }

        this.bottomRow = 7;

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.cells[col][row] != 0 ) {
                    // Starting tiles are ordinary values, so addAnimation stores them as they are,
                    // and paintBoard draws kind 7 as the spawn sprite of the cell's current tile.
                    this.addAnimation( (byte)12, col, row, this.tiles[col][row], 7 );
                }
            }
        }

    }

    private void refillColumns() {
        // Phase 4 step: every column is compacted so that surviving tiles sit at the bottom and
        // freed slots at the top hold 9. It reads pendingTiles, so it must run after the matched
        // cells were marked and before findMatches rebuilds pendingTiles.
        for( int col = 0; col < columns; ++col ) {
            byte[] column = this.compactColumn( col );

            for( int row = 0; row < rows; ++row ) {
                this.tiles[col][row] = column[row];
            }
        }

    }

    private void unlockCells() {
        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                // A blocked cell inside a run is unlocked instead of cleared. It becomes normal
                // and drops out of pendingTiles, so its tile stays and the later phases neither
                // flash nor remove it.
                if( this.cells[col][row] == CELL_BLOCKED && this.pendingTiles[col][row] != NO_VALUE ) {
                    this.cells[col][row] = CELL_NORMAL;
                    this.pendingTiles[col][row] = NO_VALUE;
                    this.requestEvent( (byte)2 );
                }
            }
        }

    }

    private void spawnNewTiles() {
        // Phase 5 step, reached once no cascade remains. Every empty playable cell gets a random
        // ordinary tile, and one of them may be turned into a special.
        this.bottomRow = -1;
        int emptyCount = 0;

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.cells[col][row] != 0 && this.tiles[col][row] == 9 ) {
                    ++emptyCount;
                }
            }
        }

        byte special = NO_VALUE;
        int specialIndex = -1;
        // A special is forced when more than 8 cells were emptied; otherwise it needs the
        // randomRange roll. specialIndex counts empty cells in row-major order, so with 12 empty
        // cells it picks one of those 12.
        if( emptyCount > 8 || randomBelow( this.randomRange ) == this.randomRange >> 1 ) {
            special = (byte)( randomBelow( 5 ) + 25 );
            specialIndex = randomBelow( emptyCount );
        }

        int filled = 0;

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.cells[col][row] != 0 && this.tiles[col][row] == 9 ) {
                    this.tiles[col][row] = (byte)randomBelow( pieceKinds );
                    if( special != NO_VALUE && filled == specialIndex ) {
                        this.tiles[col][row] = special;
                    }

                    this.addAnimation( (byte)12, col, row, this.tiles[col][row], 7 );
                    ++filled;
                    if( this.bottomRow < row ) {
                        this.bottomRow = row;
                    }
                }
            }
        }

        if( this.bottomRow != -1 ) {
            for( int n = 0; n < this.animationCount; ++n ) {
                if( this.animations[n][2] == 6 && this.animations[n][0] != 0 ) {
                    // Running kind-6 animations are stretched to fallFrames[bottomRow + 2], which
                    // is bottomRow + 4 frames. Row 5 gives 9 frames.
                    this.animations[n][0] = this.fallFrames[this.bottomRow + 2];
                }
            }
        }

    }

    private void markMatchedCells() {
        // Phase 3: every matched cell becomes CELL_MARKED, so the renderBoard call that follows
        // paints its cleared frame once and sets drawnCells.
        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.pendingTiles[col][row] != NO_VALUE ) {
                    this.cells[col][row] = CELL_MARKED;
                }
            }
        }

    }

    private void flashMatches() {
        // Phase 2: each matched cell gets a 4-frame flash drawn with the matched value, and each
        // type-8 addAnimation also requests event 3.
        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.pendingTiles[col][row] != NO_VALUE ) {
                    this.addAnimation( (byte)8, col, row, this.pendingTiles[col][row], 0 );
                }
            }
        }

    }

    private boolean allDrawn() {
        // Level-complete test for phase 6. It returns true once no playable cell is left undrawn,
        // and also when the board has no playable cell at all.
        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                if( this.cells[col][row] != 0 && this.drawnCells[col][row] == 0 ) {
                    return false;
                }
            }
        }

        return true;
    }

    // drops the remaining tiles of a column down; freed cells are 9
    private byte[] compactColumn( int col ) {
        byte[] column = new byte[rows];

        for( int row = 0; row < rows; ++row ) {
            column[row] = 9;
        }

        int removed = 0;
        int target = rows - 1;

        // Walks from the bottom row up. For example, with five playable rows and row 3 matched,
        // row 4 stays at 4 and row 3 adds 1 to removed. Rows 2, 1 and 0 then move to 3, 2 and 1
        // with 1-cell fall animations at their new rows, and column[0] keeps 9 for spawnNewTiles.
        for( int n = 0; n < rows; ++n ) {
            int row = rows - n - 1;
            if( this.pendingTiles[col][row] == NO_VALUE ) {
                // A hole at the target row is skipped by moving target up, so no tile is placed
                // into a hole.
                if( this.cells[col][target] != 0 ) {
                    int dest = target--;
                    column[dest] = this.tiles[col][row];
                    // Tiles that did not move, and empty slots, get no fall animation.
                    if( removed > 0 && this.tiles[col][row] != 9 ) {
                        this.addAnimation( (byte)9, col, row + removed, this.tiles[col][row], removed );
                    }
                } else {
                    --target;
                }
            } else {
                ++removed;
            }
        }

        return column;
    }

    private boolean findMatches() {
        // Rebuilds pendingTiles from scratch. Each horizontal or vertical run of three or more
        // equal tiles copies its values there, and a pending special swap adds its area. With
        // boardReady and scoring both true, each run cell adds 250 if never cleared or 50
        // otherwise, plus (length - 2) * 10 of bonus. The bonus is paid only when more than one
        // run was found. Returns whether anything matched.
        this.matchCount = 0;
        boolean found = false;
        int matchGroups = 0;
        int bonus = 0;
        this.pendingTiles = new byte[columns][rows];

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                this.pendingTiles[col][row] = NO_VALUE;
            }
        }

        int[] runs;
        int start;
        for( int row = 0; row < rows; ++row ) {
            runs = this.rowRuns( row, true );
            start = 0;

            for( int run = 0; run < runs.length; ++run ) {
                if( runs[run] >= 3 ) {
                    for( int n = 0; n < runs[run]; ++n ) {
                        this.pendingTiles[n + start][row] = this.tiles[n + start][row];
                        if( this.boardReady && this.scoring ) {
                            if( this.drawnCells[n + start][row] == 0 ) {
                                this.frameScore += 250;
                            } else {
                                this.frameScore += 50;
                            }

                            bonus += ( runs[run] - 2 ) * 10;
                        }
                    }

                    if( this.boardReady && this.scoring ) {
                        ++matchGroups;
                        this.matchPoints[this.matchCount][0] = start + ( runs[run] >> 1 );
                        this.matchPoints[this.matchCount][1] = row;
                        ++this.matchCount;
                    }

                    found = true;
                }

                // A hole is a run of 0 but still occupies one cell, hence the extra step. For
                // example, runs { 3, 0, 1 } mark columns 0 to 2 and then treat column 4 on its
                // own.
                start += runs[run];
                if( runs[run] == 0 ) {
                    ++start;
                }
            }
        }

        for( int col = 0; col < columns; ++col ) {
            runs = this.columnRuns( col, true );
            start = 0;

            for( int run = 0; run < runs.length; ++run ) {
                if( runs[run] >= 3 ) {
                    for( int n = 0; n < runs[run]; ++n ) {
                        this.pendingTiles[col][n + start] = this.tiles[col][n + start];
                        if( this.boardReady && this.scoring ) {
                            if( this.drawnCells[col][n + start] == 0 ) {
                                this.frameScore += 250;
                            } else {
                                this.frameScore += 50;
                            }

                            bonus += ( runs[run] - 2 ) * 10;
                        }
                    }

                    if( this.boardReady && this.scoring ) {
                        ++matchGroups;
                        this.matchPoints[this.matchCount][0] = col;
                        this.matchPoints[this.matchCount][1] = start + ( runs[run] >> 1 );
                        ++this.matchCount;
                    }

                    found = true;
                }

                start += runs[run];
                if( runs[run] == 0 ) {
                    ++start;
                }
            }
        }

        if( this.pendingSwap != null ) {
            this.applyEffect( this.pendingSwap );
            // A swap involving a special counts as a match even without a run, so trySwap accepts
            // it.
            found = true;
        }

        // Example: runs of 3 and 4 on fresh cells give 7 * 250 = 1750 points. The bonus is 3 * 10
        // + 4 * 20 = 110, doubled to 220 for two groups, and a combo label appears at the average
        // of the two centres.
        if( matchGroups > 1 ) {
            int sumX = 0;
            int sumY = 0;

            for( int n = 0; n < this.matchCount; ++n ) {
                sumX += this.matchPoints[n][0];
                sumY += this.matchPoints[n][1];
            }

            this.frameScore += bonus * matchGroups;
            this.addCombo( matchGroups, sumX / this.matchCount, sumY / this.matchCount );
        }

        return found;
    }

    // effect: { kind, column, row, swapped tile }
    private void applyEffect( int[] effect ) {
        // Collects the cells hit by the special into marked. The row effect spreads both ways from
        // the special until a hole or the edge, the column effect takes every playable cell in the
        // column, and the area effect takes the 3 by 3 block clipped to the board. The colour
        // effect takes every cell holding the partner tile, and the time effect takes only the
        // special itself.
        byte[][] marked = new byte[columns][rows];
        int count = 0;
        if( effect[0] == EFFECT_ROW ) {
            int maxCol = effect[1];

            for( int col = effect[1]; col < columns && this.cells[col][effect[2]] != 0; ++col ) {
                marked[col][effect[2]] = (byte)effect[0];
                if( maxCol < col ) {
                    maxCol = col;
                }

                ++count;
            }

            int minCol = effect[1];

            for( int col = effect[1]; col >= 0 && this.cells[col][effect[2]] != 0; --col ) {
                marked[col][effect[2]] = (byte)effect[0];
                if( minCol > col ) {
                    minCol = col;
                }

                ++count;
            }
        } else if( effect[0] == EFFECT_COLUMN ) {
            for( int row = 0; row < rows; ++row ) {
                if( this.cells[effect[1]][row] != 0 ) {
                    marked[effect[1]][row] = (byte)effect[0];
                    ++count;
                }
            }
        } else if( effect[0] == EFFECT_AREA ) {
            int left = effect[1] - 1;
            int top = effect[2] - 1;

            for( int col = left; col < left + 3; ++col ) {
                for( int row = top; row < top + 3; ++row ) {
                    if( col >= 0 && col < columns && row >= 0 && row < rows && this.cells[col][row] != 0 ) {
                        marked[col][row] = (byte)effect[0];
                        ++count;
                    }
                }
            }
        } else if( effect[0] == EFFECT_COLOR ) {
            // This is set even with scoring off, so the colour special itself counts as matched
            // during trySwap's trial.
            this.pendingTiles[effect[1]][effect[2]] = (byte)effect[0];

            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    if( this.cells[col][row] != 0 && this.tiles[col][row] == effect[3] ) {
                        marked[col][row] = (byte)effect[0];
                        ++count;
                    }
                }
            }
        } else if( effect[0] == EFFECT_TIME ) {
            marked[effect[1]][effect[2]] = (byte)effect[0];
            ++count;
            // Applied again on each findMatches call while pendingSwap is set, so the value is
            // reset to 30000 rather than added to.
            this.bonusTime = this.bonusTimeGrant;
        }

        // With scoring on, each marked cell goes into pendingTiles and earns 10 points, plus 500
        // if it was never cleared.
        if( this.boardReady && this.scoring ) {
            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    if( marked[col][row] != 0 ) {
                        if( this.drawnCells[col][row] == 0 ) {
                            this.frameScore += 500;
                        }

                        this.frameScore += 10;
                        this.pendingTiles[col][row] = marked[col][row];
                    }
                }
            }

        }
    }

    // lengths of equal-tile runs in a row; a hole counts as a run of 0
    private int[] rowRuns( int row, boolean includeBlocked ) {
        // There is room for 20 runs. current starts at 100 so the first cell opens a run.
        int[] runs = new int[20];
        byte current = 100;
        int last = -1;

        for( int col = 0; col < columns; ++col ) {
            if( this.cells[col][row] == 0 ) {
                ++last;
                runs[last] = 0;
                current = 100;
            } else if( this.tiles[col][row] == current && this.tiles[col][row] != 9 && ( includeBlocked || this.cells[col][row] != CELL_BLOCKED ) ) {
                ++runs[last];
            } else {
                ++last;
                runs[last] = 1;
                current = this.tiles[col][row];
            }
        }

        ++last;
        int[] result = new int[last];

        for( int n = 0; n < last; ++n ) {
            result[n] = runs[n];
        }

        return result;
    }

    private int[] columnRuns( int col, boolean includeBlocked ) {
        // Same method as rowRuns, but walking down a column from top to bottom.
        int[] runs = new int[20];
        byte current = 100;
        int last = -1;

        for( int row = 0; row < rows; ++row ) {
            if( this.cells[col][row] == 0 ) {
                ++last;
                runs[last] = 0;
                current = 100;
            } else if( this.tiles[col][row] == current && this.tiles[col][row] != 9 && ( includeBlocked || this.cells[col][row] != CELL_BLOCKED ) ) {
                ++runs[last];
            } else {
                ++last;
                runs[last] = 1;
                current = this.tiles[col][row];
            }
        }

        ++last;
        int[] result = new int[last];

        for( int n = 0; n < last; ++n ) {
            result[n] = runs[n];
        }

        return result;
    }

    private void saveTiles() {
        // Snapshot for trySwap. restoreTiles copies it back without reallocating, so the board
        // size must not change in between.
        this.savedTiles = new byte[columns][rows];

        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                this.savedTiles[col][row] = this.tiles[col][row];
            }
        }

    }

    private void restoreTiles() {
        for( int row = 0; row < rows; ++row ) {
            for( int col = 0; col < columns; ++col ) {
                this.tiles[col][row] = this.savedTiles[col][row];
            }
        }

    }

    // returns { column, row, other column, other row } of a swap that makes a match, or null
    private int[] findHint() {
        int end;
        int[] move;
        int[] runs;
        int row;
        // Checks in order: horizontal pairs, then vertical pairs, then single cells whose
        // neighbours could complete a line, and returns the first move found. The runs come from
        // rowRuns with includeBlocked false, so only movable pairs qualify, and only runs of
        // exactly two are tried.
        for( row = 0; row < rows; ++row ) {
            runs = this.rowRuns( row, false );
            end = 0;

            for( int run = 0; run < runs.length; ++run ) {
                // end is counted like findMatches' start but includes the current run, so end - 1
                // is the pair's right cell (or lower cell in the column pass).
                end += runs[run];
                if( runs[run] == 0 ) {
                    ++end;
                }

                if( runs[run] == 2 ) {
                    move = this.findSwapAcross( end - 1, row );
                    if( move != null ) {
                        return move;
                    }
                }
            }
        }

        int col;
        for( col = 0; col < columns; ++col ) {
            runs = this.columnRuns( col, false );
            end = 0;

            for( int run = 0; run < runs.length; ++run ) {
                end += runs[run];
                if( runs[run] == 0 ) {
                    ++end;
                }

                if( runs[run] == 2 ) {
                    move = this.findSwapDown( col, end - 1 );
                    if( move != null ) {
                        return move;
                    }
                }
            }
        }

        for( row = 0; row < rows; ++row ) {
            for( col = 0; col < columns; ++col ) {
                move = this.findSquare( col, row );
                if( move != null ) {
                    return move;
                }
            }
        }

        return null;
    }

    private int[] findSwapAcross( int col, int row ) {
        int otherCol = 0;
        int otherRow = 0;
        int swapCol = 0;
        byte tile = this.tiles[col][row];

        for( int n = 0; n < this.hSwapOffsets.length; ++n ) {
            otherCol = this.hSwapOffsets[n][0] + col;
            otherRow = this.hSwapOffsets[n][1] + row;
            swapCol = col + this.hSwapOffsets[n][2];
            // Both the moving tile's cell and the cell it moves into must be in bounds and be
            // neither a hole nor blocked. The result lists the two cells to swap.
            if( otherCol >= 0 && otherRow >= 0 && otherCol < columns && otherRow < rows && swapCol >= 0 && swapCol < columns && this.cells[otherCol][otherRow] != 0 && this.cells[otherCol][otherRow] != CELL_BLOCKED && this.cells[swapCol][row] != 0 && this.cells[swapCol][row] != CELL_BLOCKED && this.tiles[otherCol][otherRow] == tile ) {
                return new int[] { swapCol, row, otherCol, otherRow };
            }
        }

        return null;
    }

    private int[] findSwapDown( int col, int row ) {
        int otherCol = 0;
        int otherRow = 0;
        int swapRow = 0;
        byte tile = this.tiles[col][row];

        for( int n = 0; n < this.vSwapOffsets.length; ++n ) {
            otherCol = this.vSwapOffsets[n][0] + col;
            otherRow = this.vSwapOffsets[n][1] + row;
            swapRow = row + this.vSwapOffsets[n][2];
            // The same checks as findSwapAcross, with the swap made vertically in the pair's own
            // column.
            if( otherCol >= 0 && otherRow >= 0 && otherCol < columns && otherRow < rows && swapRow >= 0 && swapRow < rows && this.cells[otherCol][otherRow] != 0 && this.cells[otherCol][otherRow] != CELL_BLOCKED && this.cells[col][swapRow] != 0 && this.cells[col][swapRow] != CELL_BLOCKED && this.tiles[otherCol][otherRow] == tile ) {
                return new int[] { col, swapRow, otherCol, otherRow };
            }
        }

        return null;
    }

    private int[] findSquare( int col, int row ) {
        int otherCol = 0;
        int otherRow = 0;
        byte tile = this.tiles[col][row];
        // Looks for a cell whose two opposite neighbours match a third neighbour. If left, right
        // and up all match, swapping the cell with its up neighbour makes a row of three. A
        // neighbour that is out of bounds, a hole or blocked is stored as 50 and cannot complete a
        // pattern, and so is every neighbour when the centre is a hole or blocked.
        byte[] neighbors = new byte[4];
        int[][] positions = new int[4][2];

        for( int n = 0; n < this.neighborOffsets.length; ++n ) {
            otherCol = this.neighborOffsets[n][0] + col;
            otherRow = this.neighborOffsets[n][1] + row;
            if( otherCol >= 0 && otherRow >= 0 && otherCol < columns && otherRow < rows && this.cells[col][row] != 0 && this.cells[col][row] != CELL_BLOCKED && this.cells[otherCol][otherRow] != 0 && this.cells[otherCol][otherRow] != CELL_BLOCKED ) {
                neighbors[n] = this.tiles[otherCol][otherRow];
                positions[n][0] = otherCol;
                positions[n][1] = otherRow;
            } else {
                neighbors[n] = 50;
            }
        }

        if( neighbors[0] != 50 && neighbors[0] == neighbors[2] && neighbors[0] == neighbors[1] ) {
            return new int[] { col, row, positions[1][0], positions[1][1] };
        } else if( neighbors[0] != 50 && neighbors[0] == neighbors[2] && neighbors[0] == neighbors[3] ) {
            return new int[] { col, row, positions[3][0], positions[3][1] };
        } else if( neighbors[1] != 50 && neighbors[1] == neighbors[3] && neighbors[1] == neighbors[0] ) {
            return new int[] { col, row, positions[0][0], positions[0][1] };
        } else {
            return neighbors[1] != 50 && neighbors[1] == neighbors[3] && neighbors[1] == neighbors[2] ? new int[] { col, row, positions[2][0], positions[2][1] } : null;
        }
    }

    private void renderBoard() {
        // With no image, it creates one sized cellPixels[columns] by cellPixels[rows], clears
        // drawnCells and draws the uncleared frame of every playable cell. Otherwise it paints the
        // cleared frame of each marked cell not yet drawn and sets its drawnCells entry. When
        // settings[2] is 1, the cell at (x, y) is drawn at (layoutTable[0][mode] - y, x), which
        // turns the board a quarter.
        if( this.boardImage == null ) {
            this.boardImage = Image.createImage( cellPixels[columns], cellPixels[rows] );
            this.drawnCells = new byte[columns][rows];
            Graphics graphics = this.boardImage.getGraphics();
            graphics.setColor( GameCanvas.COLOR_BLACK );
            graphics.fillRect( 0, 0, cellPixels[columns], cellPixels[rows] );

            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    if( this.cells[col][row] != 0 ) {
                        int frame = spriteIds[7];
                        if( mode == MODE_SMALL || mode >= MODE_LARGE ) {
                            frame = spriteIds[12];
                            cellImage = 0;
                        }

                        if( GameCanvas.settings[2] == 0 ) {
                            this.game.gameData.drawFrame( graphics, cellImage, frame, cellPixels[col], cellPixels[row] );
                        } else {
                            this.game.gameData.drawFrame( graphics, cellImage, frame, this.layoutTable[0][mode] - cellPixels[row], cellPixels[col] );
                        }
                    }
                }
            }
        } else {
            Graphics graphics = this.boardImage.getGraphics();

            for( int row = 0; row < rows; ++row ) {
                for( int col = 0; col < columns; ++col ) {
                    if( this.cells[col][row] == CELL_MARKED && this.drawnCells[col][row] == 0 ) {
                        int frame = spriteIds[8];
                        if( mode == MODE_SMALL || mode == MODE_LARGE || mode == MODE_LARGE_ALT ) {
                            frame = spriteIds[13];
                            cellImage = 0;
                        }

                        if( GameCanvas.settings[2] == 0 ) {
                            this.game.gameData.drawFrame( graphics, cellImage, frame, cellPixels[col], cellPixels[row] );
                        } else {
                            this.game.gameData.drawFrame( graphics, cellImage, frame, this.layoutTable[0][mode] - cellPixels[row], cellPixels[col] );
                        }

                        this.drawnCells[col][row] = 1;
                    }
                }
            }

        }
    }

    private void drawTile( Graphics graphics, byte tile, int x, int y ) {
        this.drawTileFx( graphics, tile, x, y, 0 );
    }

    private int drawTileFx( Graphics graphics, byte tile, int x, int y, int frame ) {
        // Picks a sprite by value range, tested in order: 120 and up are appearing specials, 113
        // to 117 spawn effects, 112 the hint marker and 111 the cursor. 25 to 30 are special
        // tiles, values from pieceKinds up are blocked tiles, and the rest are ordinary tiles.
        // Only the hint and cursor branches return drawItem's result, which callers keep as the
        // next frame.
        int drawX = x - this.layoutTable[1][mode];
        int drawY = y - this.layoutTable[1][mode];
        // Turned layout: the board's x becomes the screen's y, and its y counts back from the
        // screen's right edge, matching renderBoard.
        if( GameCanvas.settings[2] == 1 ) {
            drawX = GameCanvas.screenWidth - y - cellSize - this.layoutTable[1][mode];
            drawY = x - this.layoutTable[1][mode];
        }

        if( tile >= 120 ) {
            this.game.gameData.drawItem( graphics, tile - 120 + 18, frame, drawX, drawY );
            return 0;
        } else if( tile >= 113 && tile <= 117 ) {
            this.game.gameData.drawItem( graphics, tile - 113 + 13, frame, drawX + this.layoutTable[2][mode], drawY + this.layoutTable[2][mode] );
            return 0;
        } else if( tile == 112 ) {
            return this.game.gameData.drawItem( graphics, spriteIds[4], frame, drawX + this.layoutTable[2][mode], drawY + this.layoutTable[2][mode] );
        } else if( tile == 111 ) {
            int result = 0;
            if( GameCanvas.settings[2] == 1 ) {
                result = this.game.gameData.drawItem( graphics, spriteIds[0], frame, drawX - 7, drawY + 8 );
            } else {
                result = this.game.gameData.drawItem( graphics, spriteIds[0], frame, drawX + 8, drawY + 8 );
            }

            return result;
        } else {
            if( tile >= 25 && tile <= 30 ) {
                int tileFrame = frame;
                // Frame 0 means a resting special, which then uses blink as its frame.
                if( frame == 0 ) {
                    tileFrame = this.blink;
                }

                this.game.gameData.drawItem( graphics, tile - 25 + spriteIds[5], tileFrame, drawX, drawY );
            } else if( tile >= pieceKinds ) {
                this.game.gameData.drawItem( graphics, tile + spriteIds[1] - pieceKinds, 1, drawX, drawY );
            } else {
                this.game.gameData.drawItem( graphics, tile + spriteIds[1], frame, drawX, drawY );
            }

            return 0;
        }
    }

    public void paintBoard( Graphics graphics, int x, int y ) {
        // Draws one frame: the cached background, each resting tile that is not hidden, then every
        // running animation advanced by one frame, then the hint, the cursor and any overlay.
        // Because frame counts drop only here, advanceState moves on only after enough paints.
        int col = 0;
        int imageX = x;
        int imageY = y;
        if( GameCanvas.settings[2] == 1 ) {
            imageX = y;
            imageY = x;
        }

        graphics.drawImage( this.boardImage, imageX, imageY, 0 );

        for( int row = 0; row < rows; ++row ) {
            for( col = 0; col < columns; ++col ) {
                // A tile is skipped when it is empty, when it is matched during phase 4, while an
                // animation owns its cell, or when it is the selected cursor cell and blink is 1.
                if( this.tiles[col][row] != 9 && ( this.pendingTiles[col][row] == NO_VALUE || phase != 4 ) && this.busyCells[col][row] == 0 && ( !this.selecting || this.cursor[0] != col || this.cursor[1] != row || this.selecting && this.cursor[0] == col && this.cursor[1] == row && this.blink == 0 ) ) {
                    // Normal and marked cells draw their tile, and blocked cells draw the shifted
                    // value that drawTileFx shows in the blocked look. A special is drawn in any
                    // cell state, and holes draw nothing.
                    if( this.cells[col][row] != CELL_NORMAL && this.cells[col][row] != CELL_MARKED ) {
                        if( this.tiles[col][row] >= 25 && this.tiles[col][row] <= 30 ) {
                            this.drawTile( graphics, this.tiles[col][row], cellPixels[col] + x, cellPixels[row] + y );
                        } else if( this.cells[col][row] == CELL_BLOCKED ) {
                            this.drawTile( graphics, (byte)( this.tiles[col][row] + pieceKinds ), cellPixels[col] + x, cellPixels[row] + y );
                        }
                    } else {
                        this.drawTile( graphics, this.tiles[col][row], cellPixels[col] + x, cellPixels[row] + y );
                    }
                }
            }
        }

        for( int n = 0; n < this.animationCount; ++n ) {
            if( this.animations[n][0] != 0 ) {
                int offsetX;
                int offsetY;
                if( this.animations[n][3] >= 120 ) {
                    // Appearing specials are tested before the kind, because type 12 stored them
                    // as tile + 95 while giving them kind 7.
                    --this.animations[n][0];
                    if( this.animations[n][0] == 0 ) {
                        this.busyCells[this.animations[n][4]][this.animations[n][5]] = 0;
                    }

                    this.drawTileFx( graphics, (byte)this.animations[n][3], cellPixels[this.animations[n][4]] + x, cellPixels[this.animations[n][5]] + y, this.animations[n][1] );
                    ++this.animations[n][1];
                } else if( this.animations[n][2] == 7 ) {
                    // Kind 7 draws the spawn sprite of whatever tile now sits in the cell, not of
                    // the stored value.
                    --this.animations[n][0];
                    if( this.animations[n][0] == 0 ) {
                        this.busyCells[this.animations[n][4]][this.animations[n][5]] = 0;
                    }

                    this.drawTileFx( graphics, (byte)( 113 + this.tiles[this.animations[n][4]][this.animations[n][5]] ), cellPixels[this.animations[n][4]] + x, cellPixels[this.animations[n][5]] + y, this.animations[n][1] );
                    ++this.animations[n][1];
                } else if( this.animations[n][2] == 20 ) {
                    // Combo label: 5 frames, rising 5 pixels per frame (falling when the board is
                    // turned), showing the group count followed by xCOMBO. Combo labels set no
                    // busy cell.
                    graphics.setClip( 0, 0, 352, 416 );
                    offsetX = cellPixels[this.animations[n][4]];
                    offsetY = cellPixels[this.animations[n][5]];
                    if( GameCanvas.settings[2] == 1 ) {
                        offsetX = cellPixels[9] - 70 >> 1;
                        offsetY = cellPixels[9] - 20 >> 1;
                    }

                    this.animations[n][1] += GameCanvas.settings[2] == 0 ? -5 : 5;
                    offsetY += this.animations[n][1];
                    this.game.gameData.drawWrappedText( graphics, this.animations[n][6] + "xCOMBO", 1, x + offsetX, y + offsetY, 20, 176, 20 );
                    --this.animations[n][0];
                } else if( this.animations[n][2] >= 5 ) {
                    // Kinds 5 and 6 are falls. The offset comes from fallOffsets by frame and is
                    // lifted by the fall distance in cells for kind 5, or by bottomRow + 2 cells
                    // for kind 6.
                    offsetY = this.fallOffsets[this.animations[n][1]];
                    ++this.animations[n][1];
                    if( this.animations[n][2] == 6 ) {
                        offsetY -= ( this.bottomRow + 2 ) * cellSize;
                    }

                    if( this.animations[n][6] > 0 ) {
                        offsetY -= this.animations[n][6] * cellSize;
                    }

                    --this.animations[n][0];
                    if( this.animations[n][0] == 0 ) {
                        this.busyCells[this.animations[n][4]][this.animations[n][5]] = 0;
                    }

                    this.drawTile( graphics, (byte)this.animations[n][3], cellPixels[this.animations[n][4]] + x, cellPixels[this.animations[n][5]] + y + offsetY );
                } else if( this.animations[n][2] == 4 ) {
                    // Kind 4 is the match flash, drawn with the frame counter + 1.
                    ++this.animations[n][1];
                    --this.animations[n][0];
                    if( this.animations[n][0] == 0 ) {
                        this.busyCells[this.animations[n][4]][this.animations[n][5]] = 0;
                    }

                    this.drawTileFx( graphics, (byte)this.animations[n][3], cellPixels[this.animations[n][4]] + x, cellPixels[this.animations[n][5]] + y, this.animations[n][1] + 1 );
                } else {
                    // Kinds 0 to 3 slide by the slideOffsets pair for the current frame,
                    // multiplied by the mode's step.
                    offsetX = this.slideOffsets[this.animations[n][2]][this.animations[n][1] * 2] * this.layoutTable[7][mode];
                    offsetY = this.slideOffsets[this.animations[n][2]][this.animations[n][1] * 2 + 1] * this.layoutTable[7][mode];
                    ++this.animations[n][1];
                    --this.animations[n][0];
                    if( this.animations[n][0] == 0 ) {
                        this.busyCells[this.animations[n][4]][this.animations[n][5]] = 0;
                    }

                    this.drawTile( graphics, (byte)this.animations[n][3], cellPixels[this.animations[n][4]] + x + offsetX, cellPixels[this.animations[n][5]] + y + offsetY );
                }
            }
        }

        // The hint and cursor are drawn only while no end countdown runs, and the cursor only
        // after the intro.
        if( this.idleCountdown == -1 ) {
            if( this.hintShown ) {
                int hintShift = 0;
                if( GameCanvas.settings[2] == 1 ) {
                    hintShift = -13;
                    if( mode <= MODE_MEDIUM ) {
                        hintShift = -5;
                    }
                }

                this.hintFrame = this.drawTileFx( graphics, (byte)112, cellPixels[this.hintCol] + x + 4, cellPixels[this.hintRow] + y + 4 + hintShift, this.hintFrame );
                this.hintFrame2 = this.drawTileFx( graphics, (byte)112, cellPixels[this.hintCol2] + x + 4, cellPixels[this.hintRow2] + y + 4 + hintShift, this.hintFrame2 );
            }

            if( this.boardReady ) {
                if( GameCanvas.settings[2] == 0 ) {
                    this.cursorFrame = this.drawTileFx( graphics, (byte)111, cellPixels[this.cursor[0]] + x - 10, cellPixels[this.cursor[1]] + y - 10, this.cursorFrame );
                } else {
                    this.cursorFrame = this.drawTileFx( graphics, (byte)111, cellPixels[this.cursor[0]] + x - 10, cellPixels[this.cursor[1]] + y - 5, this.cursorFrame );
                }
            }
        }

        if( !this.boardReady ) {
            this.drawOverlay( graphics, 0 );
        }

        if( this.overlayState != 0 ) {
            this.drawOverlay( graphics, this.overlayState );
        }

    }

    private void swapTiles( int col, int row, int otherCol, int otherRow ) {
        // If either tile that ends up in the two cells is a special, it is recorded in pendingSwap
        // with the tile it was swapped with as its partner. If both are specials, the one now at
        // (col, row) wins.
        byte tile = this.tiles[col][row];
        this.tiles[col][row] = this.tiles[otherCol][otherRow];
        this.tiles[otherCol][otherRow] = tile;
        this.pendingSwap = null;
        if( this.tiles[col][row] >= 25 && this.tiles[col][row] <= 30 ) {
            this.pendingSwap = new int[] { this.tiles[col][row], col, row, this.tiles[otherCol][otherRow] };
        } else if( this.tiles[otherCol][otherRow] >= 25 && this.tiles[otherCol][otherRow] <= 30 ) {
            this.pendingSwap = new int[] { this.tiles[otherCol][otherRow], otherCol, otherRow, this.tiles[col][row] };
        }

    }

    private boolean trySwap( byte direction ) {
        // Swaps the cursor tile with its neighbour in direction 0 (left), 1 (right), 2 (up) or 3
        // (down), where the neighbour must be in bounds and normal or marked. The swap stands only
        // if findMatches finds a run or a special; otherwise the tiles are restored and event 1 is
        // requested. Accepted swaps queue 3-frame slides, and rejected ones a 6-frame bounce of
        // both tiles.
        boolean swapped = false;
        boolean rejected = false;
        this.saveTiles();
        if( direction == 0 && this.cursor[0] != 0 && ( this.cells[this.cursor[0]][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0]][this.cursor[1]] == CELL_MARKED ) && ( this.cells[this.cursor[0] - 1][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0] - 1][this.cursor[1]] == CELL_MARKED ) ) {
            this.swapTiles( this.cursor[0], this.cursor[1], this.cursor[0] - 1, this.cursor[1] );
            swapped = true;
        }

        if( direction == 1 && this.cursor[0] < columns - 1 && ( this.cells[this.cursor[0] + 1][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0] + 1][this.cursor[1]] == CELL_MARKED ) && ( this.cells[this.cursor[0] + 1][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0] + 1][this.cursor[1]] == CELL_MARKED ) ) {
            this.swapTiles( this.cursor[0], this.cursor[1], this.cursor[0] + 1, this.cursor[1] );
            swapped = true;
        }

        if( direction == 2 && this.cursor[1] != 0 && ( this.cells[this.cursor[0]][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0]][this.cursor[1]] == CELL_MARKED ) && ( this.cells[this.cursor[0]][this.cursor[1] - 1] == CELL_NORMAL || this.cells[this.cursor[0]][this.cursor[1] - 1] == CELL_MARKED ) ) {
            this.swapTiles( this.cursor[0], this.cursor[1], this.cursor[0], this.cursor[1] - 1 );
            swapped = true;
        }

        if( direction == 3 && this.cursor[1] < rows - 1 && ( this.cells[this.cursor[0]][this.cursor[1]] == CELL_NORMAL || this.cells[this.cursor[0]][this.cursor[1]] == CELL_MARKED ) && ( this.cells[this.cursor[0]][this.cursor[1] + 1] == CELL_NORMAL || this.cells[this.cursor[0]][this.cursor[1] + 1] == CELL_MARKED ) ) {
            this.swapTiles( this.cursor[0], this.cursor[1], this.cursor[0], this.cursor[1] + 1 );
            swapped = true;
        }

        // Run with scoring off, findMatches only tests the swap. advanceState's phase 0 runs it
        // again with scoring on to award the points.
        this.scoring = false;
        if( !this.findMatches() ) {
            rejected = true;
            this.restoreTiles();
            this.requestEvent( (byte)1 );
        }

        this.scoring = true;
        if( swapped ) {
            if( rejected && direction == 0 ) {
                this.addAnimation( (byte)0, this.cursor[0] - 1, this.cursor[1], this.tiles[this.cursor[0] - 1][this.cursor[1]], 0 );
                this.addAnimation( (byte)1, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
            } else if( rejected && direction == 1 ) {
                this.addAnimation( (byte)1, this.cursor[0] + 1, this.cursor[1], this.tiles[this.cursor[0] + 1][this.cursor[1]], 0 );
                this.addAnimation( (byte)0, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
            } else if( rejected && direction == 2 ) {
                this.addAnimation( (byte)2, this.cursor[0], this.cursor[1] - 1, this.tiles[this.cursor[0]][this.cursor[1] - 1], 0 );
                this.addAnimation( (byte)3, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
            } else if( rejected && direction == 3 ) {
                this.addAnimation( (byte)3, this.cursor[0], this.cursor[1] + 1, this.tiles[this.cursor[0]][this.cursor[1] + 1], 0 );
                this.addAnimation( (byte)2, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
            } else if( !rejected && direction == 0 ) {
                this.addAnimation( (byte)4, this.cursor[0] - 1, this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
                this.addAnimation( (byte)5, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0] - 1][this.cursor[1]], 0 );
            } else if( !rejected && direction == 1 ) {
                this.addAnimation( (byte)5, this.cursor[0] + 1, this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1]], 0 );
                this.addAnimation( (byte)4, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0] + 1][this.cursor[1]], 0 );
            } else if( !rejected && direction == 2 ) {
                this.addAnimation( (byte)6, this.cursor[0], this.cursor[1] - 1, this.tiles[this.cursor[0]][this.cursor[1]], 0 );
                this.addAnimation( (byte)7, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1] - 1], 0 );
            } else if( !rejected && direction == 3 ) {
                this.addAnimation( (byte)7, this.cursor[0], this.cursor[1] + 1, this.tiles[this.cursor[0]][this.cursor[1]], 0 );
                this.addAnimation( (byte)6, this.cursor[0], this.cursor[1], this.tiles[this.cursor[0]][this.cursor[1] + 1], 0 );
            }
        }

        this.selecting = false;
        // Returns false only when a swap was made and rejected, which tells handleInput to put the
        // cursor back. When no swap was possible it returns true, though the trial has still run
        // and, finding no run, has requested event 1.
        return !rejected && swapped || !swapped;
    }

    public int getProgress() {
        // While an overlay is up, returns the frozen percentage. During the intro it returns a
        // countdown from 100 that drops by timeStep per call once the animations finish, and then
        // sets boardReady. In play it returns the percent of levelDuration elapsed; for example,
        // 120000 ms divides by 1200, so 60 s in gives 50. At 100 it raises the end overlay and
        // event 5.
        if( this.overlayState != 0 ) {
            return this.progress;
        } else {
            int percent = (int)( ( System.currentTimeMillis() - this.startTime ) / ( this.levelDuration / 100L ) );
            if( percent < 0 ) {
                percent = 0;
            }

            if( percent >= 100 ) {
                this.overlayState = -1;
                this.requestEvent( (byte)5 );
            }

            if( !this.boardReady ) {
                if( this.animationCount == 0 ) {
                    this.timeAccumulator += timeStep;
                }

                if( this.timeAccumulator >= 100 ) {
                    this.boardReady = true;
                }

                return 100 - this.timeAccumulator;
            } else {
                this.progress = percent;
                return percent;
            }
        }
    }

    public void handleInput( int key ) {
        // During the end countdown, keys are swallowed and any selection is cancelled.
        if( this.idleCountdown > 0 ) {
            --this.idleCountdown;
            key = -1;
            this.selecting = false;
        }

        if( this.idleCountdown == 0 ) {
            this.previousOverlay = this.overlayState;
        }

        int col = this.cursor[0];
        int row = this.cursor[1];
        // Each tick converts 5000 ms of bonus time into a later startTime.
        if( this.bonusTime > 0L ) {
            this.startTime += this.bonusTimeStep;
            this.bonusTime -= this.bonusTimeStep;
        } else {
            this.bonusTime = 0L;
        }

        if( !this.boardReady ) {
            key = -1;
        }

        // Keys 1, 0, 2 and 3 move left, right, up and down, or try a swap while selecting. A
        // rejected swap undoes the step, so the cursor stays.
        if( key == 1 ) {
            --col;
            if( this.selecting ) {
                if( !this.trySwap( (byte)0 ) ) {
                    ++col;
                }
            }
        } else if( key == 0 ) {
            ++col;
            if( this.selecting ) {
                if( !this.trySwap( (byte)1 ) ) {
                    --col;
                }
            }
        } else if( key == 2 ) {
            --row;
            if( this.selecting ) {
                if( !this.trySwap( (byte)2 ) ) {
                    ++row;
                }
            }
        } else if( key == 3 ) {
            ++row;
            if( this.selecting ) {
                if( !this.trySwap( (byte)3 ) ) {
                    --row;
                }
            }
        } else if( key == 4 && this.animationCount == 0 && phase == 0 ) {
            // Selection is allowed only on a settled board in phase 0 with no animation running. A
            // blocked cell cannot be selected, and pressing again cancels the selection.
            if( this.cells[this.cursor[0]][this.cursor[1]] == CELL_BLOCKED || this.selecting ) {
                this.selecting = false;
            } else {
                this.selecting = true;
            }
        }

        // The cursor stays put when the target is off the board or a hole. After an accepted swap
        // it follows the moved tile.
        if( col >= 0 && row >= 0 && col < columns && row < rows ) {
            if( this.cells[col][row] != 0 ) {
                this.cursor[0] = col;
                this.cursor[1] = row;
            }
        }

        this.blink = 1 - this.blink;
        // advanceState runs after the input, so a swap's animations are already queued when it
        // checks for idleness.
        this.advanceState();
        // Pays out pending points at most frameBudget at a time, so a large clear is added to
        // score over several ticks.
        if( this.frameScore > this.frameBudget ) {
            score += this.frameBudget;
            this.frameScore -= this.frameBudget;
        } else {
            score += this.frameScore;
            this.frameScore = 0;
        }

    }

    // phases: 0 wait for a move, 1 unlock, 2 flash, 3 mark, 4 drop, 5 check again or refill, 6 check level done
    private void advanceState() {
        // Moves one phase per call, and only when isIdle finds no animation running, so each
        // phase's flashes and falls finish on screen before the next one begins.
        if( this.isIdle() ) {
            this.animationCount = 0;
            int[] hint;
            if( phase == 0 ) {
                // After moveInterval without a move, a hint is searched for. Before the board is
                // ready the timer is only reset; once it is ready, finding no move ends the level
                // as failed.
                if( !this.hintShown && System.currentTimeMillis() - this.lastHintTime > this.moveInterval ) {
                    hint = this.findHint();
                    if( !this.boardReady ) {
                        this.lastHintTime = System.currentTimeMillis();
                    }

                    if( hint != null && this.boardReady ) {
                        this.hintCol = hint[0];
                        this.hintRow = hint[1];
                        this.hintCol2 = hint[2];
                        this.hintRow2 = hint[3];
                        this.hintShown = true;
                    } else {
                        if( this.overlayState == 0 && this.boardReady ) {
                            this.failed = true;
                            this.overlayState = -1;
                        }

                        this.hintShown = false;
                    }
                }

                this.scoring = true;
                // Matches left by the last swap start the clear cycle. Otherwise, if an overlay
                // appeared and nothing is moving, the 30-tick countdown starts.
                if( this.findMatches() ) {
                    phase = 1;
                    this.hintShown = false;
                } else {
                    phase = 0;
                    if( this.animationCount == 0 && this.overlayState != 0 && this.idleCountdown == -1 ) {
                        this.idleCountdown = 30;
                    }
                }
            } else if( phase == 1 ) {
                this.unlockCells();
                phase = 2;
            } else if( phase == 2 ) {
                this.pendingSwap = null;
                this.flashMatches();
                phase = 3;
            } else if( phase == 3 ) {
                this.markMatchedCells();
                this.renderBoard();
                phase = 4;
            } else if( phase == 4 ) {
                this.refillColumns();
                phase = 5;
            } else if( phase == 5 ) {
                this.scoring = true;
                // Falling tiles may have formed new runs, so a cascade goes back to phase 1 before
                // any spawn, and each round is scored and can raise a combo.
                if( this.findMatches() ) {
                    phase = 1;
                    return;
                }

                this.spawnNewTiles();
                phase = 6;
            } else if( phase == 6 ) {
                // The level is complete once every playable cell has been cleared. Event 4 is
                // raised only if no overlay is up, and overlayState 1 shows the results.
                if( this.allDrawn() ) {
                    if( this.overlayState == 0 ) {
                        this.requestEvent( (byte)4 );
                    }

                    this.overlayState = 1;
                }

                phase = 0;
                this.lastHintTime = System.currentTimeMillis();
                this.hintShown = false;
            }

        }
    }

    public static int randomBelow( int bound ) {
        // Returns a non-negative value below bound, taken from the absolute value of a random int;
        // for example, -17 with bound 5 gives 2. bound must be positive.
        int value = random.nextInt();
        return ( value > 0 ? value : -value ) % bound;
    }

    private int addAnimation( byte type, int col, int row, byte tile, int param ) {
        // Starts an animation in a free slot and returns the slot index. Types 0 to 3 are 6-frame
        // bounces with kinds 1, 0, 3 and 2, and types 4 to 7 are 3-frame slides with the same
        // kinds. Type 8 is the flash, 13 the combo label, 9 and 10 are falls, and 12 is the appear
        // effect lasting param frames.
        int slot = this.allocAnimation();
        this.animations[slot][6] = 0;
        this.animations[slot][4] = col;
        this.animations[slot][5] = row;
        this.animations[slot][1] = 0;
        // busyCells hides the resting tile while the animation runs. Combo labels leave it alone.
        if( col < columns && row < rows && type != 13 ) {
            this.busyCells[col][row] = 1;
        }

        if( type == 0 ) {
            this.animations[slot][0] = 6;
            this.animations[slot][2] = 1;
        } else if( type == 1 ) {
            this.animations[slot][0] = 6;
            this.animations[slot][2] = 0;
        } else if( type == 2 ) {
            this.animations[slot][0] = 6;
            this.animations[slot][2] = 3;
        } else if( type == 3 ) {
            this.animations[slot][0] = 6;
            this.animations[slot][2] = 2;
        } else if( type == 4 ) {
            this.animations[slot][0] = 3;
            this.animations[slot][2] = 1;
        } else if( type == 5 ) {
            this.animations[slot][0] = 3;
            this.animations[slot][2] = 0;
        } else if( type == 6 ) {
            this.animations[slot][0] = 3;
            this.animations[slot][2] = 3;
        } else if( type == 7 ) {
            this.animations[slot][0] = 3;
            this.animations[slot][2] = 2;
        } else if( type == 8 ) {
            this.animations[slot][0] = 4;
            this.animations[slot][2] = 4;
            this.requestEvent( (byte)3 );
        } else if( type == 13 ) {
            this.animations[slot][0] = 5;
            this.animations[slot][2] = 20;
            this.animations[slot][6] = param;
        } else if( type == 9 ) {
            // fallFrames[i] is i + 2, so a fall of 2 cells lasts 4 frames. param must stay below
            // 21.
            this.animations[slot][0] = this.fallFrames[param];
            this.animations[slot][2] = 5;
            this.animations[slot][6] = param;
        } else if( type == 10 ) {
            this.animations[slot][0] = this.fallFrames[param];
            this.animations[slot][2] = 6;
        } else if( type == 12 ) {
            this.animations[slot][0] = param;
            this.animations[slot][2] = 7;
            // Specials are stored as tile + 95 so that paintBoard's 120-and-up branch draws them;
            // for example, tile 27 becomes 122, which is drawn as item 20.
            if( tile >= 25 ) {
                this.animations[slot][3] = tile + 120 - 25;
                return slot;
            }
        }

        this.animations[slot][3] = tile;
        return slot;
    }

    private boolean isIdle() {
        // Returns true when no slot has frames left. As a side effect, it clears comboLogCount
        // when no logged combo has a nonzero third entry.
        boolean comboActive = false;

        for( int n = 0; n < this.comboLogCount; ++n ) {
            if( this.comboLog[n][2] != 0 ) {
                comboActive = true;
            }
        }

        if( !comboActive ) {
            this.comboLogCount = 0;
        }

        for( int n = 0; n < this.animationCount; ++n ) {
            if( this.animations[n][0] != 0 ) {
                return false;
            }
        }

        return true;
    }

    /**
     * The first finished slot (0 frames left) is reused before animationCount grows; there are 81
     * slots in total, one for each cell of a 9 by 9 board.
     */
    private int allocAnimation() {
        if( this.animationCount == 0 ) {
            ++this.animationCount;
            return 0;
        } else {
            for( int n = 0; n < this.animationCount; ++n ) {
                if( this.animations[n][0] == 0 ) {
                    return n;
                }
            }

            ++this.animationCount;
            return this.animationCount - 1;
        }
    }

    private void requestEvent( byte event ) {
        // Keeps only the highest code until takePendingEffects is called, so requesting 3 and then
        // 2 leaves 3. The codes used here are 1 for a rejected swap, 2 for an unlock or combo, 3
        // for a flash, 4 for level complete and 5 for time up.
        if( this.pendingEvent < event ) {
            this.pendingEvent = event;
        }

        if( event == 1 ) {
            this.pendingEffect = 1;
        }

    }

    public byte[] takePendingEffects() {
        // Returns { event, effect } and resets both to NO_VALUE, so each request is reported once.
        byte[] effects = new byte[] { this.pendingEvent, this.pendingEffect };
        this.pendingEvent = NO_VALUE;
        this.pendingEffect = NO_VALUE;
        return effects;
    }

    private String twoDigits( int value ) {
        // Pads one-digit values for the mm:ss display: 7 gives "07" and 42 stays "42".
        String text = String.valueOf( value );
        if( text.length() == 1 ) {
            text = "0" + value;
        }

        return text;
    }

    private void drawOverlay( Graphics graphics, int state ) {
        // State 0 draws the intro with the level label, state -1 the end message and state 1 the
        // results. Text is centred on the screen, with width and height exchanged when the board
        // is turned.
        short clipWidth = 352;
        short clipHeight = 416;
        if( state == 0 ) {
            this.game.gameData.drawItemHighlight( graphics, 23, 0, 0, 0, GameCanvas.COLOR_LIGHT_BLUE );
            graphics.setClip( 0, 0, clipWidth, clipHeight );
            int world = this.levelNumber / 10 + 1;
            int stage = this.levelNumber % 10 + 1;
            if( GameCanvas.settings[2] == 0 ) {
                this.game.gameData.drawWrappedText( graphics, GameCanvas.texts[49] + world + "-" + stage, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14 >> 1, 17, 176, 20 );
            } else {
                this.game.gameData.drawWrappedText( graphics, GameCanvas.texts[49] + world + "-" + stage, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 12 >> 1, 17, 176, 20 );
            }
        } else if( state == -1 ) {
            this.game.gameData.drawItemHighlight( graphics, 23, 0, 0, 0, GameCanvas.COLOR_LIGHT_BLUE );
            graphics.setClip( 0, 0, clipWidth, clipHeight );
            String message = GameCanvas.texts[44];
            if( this.failed ) {
                message = GameCanvas.texts[53];
            }

            // The lives test comes last, so it overrides the failed message.
            if( GameCanvas.lives == 1 ) {
                message = GameCanvas.texts[52];
            }

            if( GameCanvas.settings[2] == 0 ) {
                this.game.gameData.drawWrappedText( graphics, message, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 14 >> 1, 17, 176, 20 );
            } else {
                this.game.gameData.drawWrappedText( graphics, message, 0, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth - 12 >> 1, 17, 176, 20 );
            }
        }

        if( state == 1 ) {
            int top = this.game.gameData.drawItemHighlight( graphics, 24, 0, 0, 0, GameCanvas.COLOR_LIGHT_BLUE );
            // Computed once. For example, a 120 s level finished at 95 s shows 01:35 and a time
            // bonus of 25 * 250 = 6250, which the total line adds to score.
            if( this.statLines == null ) {
                this.statLines = new String[6];
                this.statLines[0] = GameCanvas.texts[45];
                int elapsed = (int)( ( System.currentTimeMillis() - this.timerStart ) / 1000L );
                int minutes = elapsed / 60;
                int seconds = elapsed - minutes * 60;
                remainingScore = (int)( this.levelDuration / 1000L - elapsed );
                if( remainingScore < 0L ) {
                    remainingScore = 0L;
                }

                remainingScore *= 250L;
                this.statLines[1] = GameCanvas.texts[46] + this.twoDigits( minutes ) + ":" + this.twoDigits( seconds );
                this.statLines[2] = GameCanvas.texts[50] + this.comboCount;
                this.statLines[3] = GameCanvas.texts[51] + this.maxCombo + "x";
                this.statLines[4] = GameCanvas.texts[47] + remainingScore;
                this.statLines[5] = GameCanvas.texts[48] + ( score + remainingScore );
            }

            // Line height and vertical shift depend on mode and screenType, and later tests
            // override earlier ones.
            int lineHeight = 11;
            int shift = 0;
            if( mode == MODE_LARGE ) {
                lineHeight = 15;
                shift = -15;
            }

            if( GameCanvas.screenType == 2 ) {
                lineHeight = 10;
                shift = -5;
            }

            if( GameCanvas.screenType == 4 ) {
                lineHeight = 11;
                shift = 18;
            }

            if( GameCanvas.screenType == 1 ) {
                lineHeight = 10;
                shift = 20;
            }

            if( GameCanvas.screenType == 6 ) {
                lineHeight = 15;
                shift = 65;
            }

            if( GameCanvas.screenType == 7 ) {
                shift = -8;
            }

            graphics.setClip( 0, 0, clipWidth, clipHeight );
            int line;
            if( GameCanvas.settings[2] == 0 ) {
                for( line = 0; line < this.statLines.length; ++line ) {
                    this.game.gameData.drawWrappedText( graphics, this.statLines[line], 0, GameCanvas.screenWidth >> 1, top + 5 + line * lineHeight, 17, 176, 20 );
                }
            } else {
                // The turned layout draws the lines in reverse order.
                for( line = 0; line < this.statLines.length; ++line ) {
                    this.game.gameData.drawWrappedText( graphics, this.statLines[this.statLines.length - line - 1], 0, GameCanvas.screenHeight >> 1, top + 8 + line * lineHeight + shift, 17, 176, 20 );
                }
            }

        }
    }

    private void addCombo( int size, int col, int row ) {
        // Records a clear of size runs: it requests event 2, starts a label animation at (col,
        // row), and updates maxCombo and comboCount.
        this.requestEvent( (byte)2 );
        this.addAnimation( (byte)13, col, row, (byte)0, size );
        if( size > this.maxCombo ) {
            this.maxCombo = size;
        }

        ++this.comboCount;
    }

    public void pauseGame() {
        // Drops boardImage to free memory, then records the elapsed level time and the current
        // settings[2].
        this.boardImage = null;
        System.gc();
        this.pausedElapsed = System.currentTimeMillis() - this.startTime;
        this.orientation = GameCanvas.settings[2];
    }

    public void resumeGame() {
        // Shifting startTime keeps paused time out of the level clock. The first renderBoard
        // rebuilds the background and clears drawnCells; the second repaints every marked cell and
        // sets drawnCells again, so scoring and completion see the same cleared cells as before.
        this.startTime = System.currentTimeMillis() - this.pausedElapsed;
        this.timerStart = this.startTime;
        this.renderBoard();
        this.renderBoard();
    }
}
