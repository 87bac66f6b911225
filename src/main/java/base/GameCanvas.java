/*
 * Runs a MIDP game on one canvas. A worker thread repaints about every frameDelay milliseconds,
 * and drawFrame branches on gameData.mode: it loads the configuration, draws a menu screen, or
 * paints the board through the GameConfig held in player. Key presses are turned into action
 * numbers 0–6 through keyCodeMap and, in play, remapped by keyMap for the layout chosen by
 * settings[2]. They then go to menu handling or wait in pendingAction for the next painted frame.
 * Menu steps come from gameData.timers codes. Progress, lives, scores, settings and a ten-slot
 * high-score table are static and saved as one 134-byte record.
 */
package base;

import base.sprites.BaseCanvas;
import base.sprites.ConfigFile;
import base.sprites.FrameSet;
import base.sprites.MenuScreen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas — menu navigation, level loading, rendering
 */
public class GameCanvas extends BaseCanvas implements Runnable {

    /**
     * Used for frame loading, vibration and notifyDestroyed.
     */
    private gameMIDlet midlet;
    /**
     * run keeps looping only while its own thread is the one stored here, so nulling or replacing
     * this field ends the old loop after its current frame.
     */
    private volatile Thread gameThread = null;

    public static final boolean DEBUG = true;

    /**
     * Two frame sets, loaded from "/f0/" and "/f1/" by loadFrames, each left disabled after
     * loading.
     */
    public static FrameSet[] frames = new FrameSet[2];
    public MenuScreen gameData;

    /**
     * Null between rounds; createPlayer builds it, or resumes the existing one after a pause.
     */
    private GameConfig player;

    /**
     * Board origin computed in startLevel and passed to paintBoard on every game frame.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    private int stage = 0;

    /**
     * Lives left; onMoveResult refills them to 3 when they reach zero.
     */
    public static int lives = 0;
    /**
     * Score banked at every tenth level; score holds only the total since the last bank.
     */
    public static long savedScore = 0;
    public static long score = 0;

    /**
     * Distance drawBoard uses to place the progress bar; startLevel keeps it at least 9, and
     * forces it to 200 on screens 116 pixels high or less.
     */
    public int sideX = 0;

    /**
     * Indexed by the STAGE config value minus one to choose GameConfig.mode; for example, STAGE 4
     * gives mode 1.
     */
    private int[] sizeTable = new int[] { 0, 0, 1, 1, 2, 3, 2 };

    public static int frameDelay = 100;

    /**
     * Row chosen by settings[2]; row 1 turns right into up, left into down, up into left and down
     * into right, while fire and both soft keys keep their actions.
     */
    private int[][] keyMap = { { 0, 1, 2, 3, 4, 5, 6 }, { 2, 3, 1, 0, 4, 5, 6 } };

    public static int[] spriteIds = { -1, 0 };

    /**
     * Cleared on release, while lastKey keeps the most recent code.
     */
    public int pressedKey = 0;
    public int lastKey = 0;

    public static byte STATE_MENU = 0;
    public static byte STATE_GAME = 1;
    public static byte STATE_LOAD = 2;

    /**
     * drawFrame paints nothing while this is false; startThread sets it and stopThread clears it.
     */
    public static boolean running;

    public static final int COLOR_BLACK = 0;
    public static final int COLOR_GREEN = 3518488;
    public static final int COLOR_WHITE = 16777215;
    public static final int COLOR_LIGHT_BLUE = 12181759;
    public static final int COLOR_LIGHT_CYAN = 14480636;

    /**
     * Entry 0 turns sound on, entry 1 vibration, entry 2 the rotated layout; each is 0 or 1 and is
     * flipped by menu codes 102–104.
     */
    public static int[] settings = new int[] { 1, 1, 0 };

    /**
     * When 0, toggling the layout always sets settings[2] back to 0.
     */
    public static int rotateEnabled = 0;
    public static int compact = 0;
    /**
     * Index of the level to start in levelParams; reaching 40 marks the last block as finished,
     * and loadGame replaces the starting value.
     */
    public static int progress = 30;

    /**
     * Set once screen 27 has been shown in place of screen 26.
     */
    public static int hintShown = 0;
    /**
     * Current menu screen; it also selects the background colour and the image slots to load.
     */
    public static int screenId = 1;

    public int viewX = 0;
    public int viewY = 0;

    public int cursorX = 0;
    public int cursorY = 0;

    /**
     * Queued by handleKey, then consumed and reset to -1 on the next game frame.
     */
    public int pendingAction = -1;

    public byte[] buffer = null;
    /**
     * Flips on every frame, so the blinking life icon is drawn on every second frame.
     */
    private boolean blinkPhase = true;

    /**
     * Null when no name entry is in progress; pendingScore holds the total that will be stored
     * when the entry is confirmed.
     */
    public static String nameInput = null;
    public static int selectedSlot = -1;
    public static long pendingScore = 0L;

    // Per-level parameters, indexed by level
    private int[][] levelParams = {
            { 4, 3, 300, 3 },
            { 4, 5, 300, 5 },
            { 4, 5, 300, 8 },
            { 4, 5, 300, 8 },
            { 5, 5, 300, 8 },
            { 5, 5, 300, 8 },
            { 5, 5, 300, 8 },
            { 5, 10, 300, 10 },
            { 5, 10, 300, 10 },
            { 5, 10, 300, 10 },
            { 5, 10, 300, 10 },
            { 5, 10, 300, 12 },
            { 5, 10, 200, 12 },
            { 5, 15, 250, 12 },
            { 5, 15, 200, 12 },
            { 5, 15, 250, 12 },
            { 5, 15, 190, 12 },
            { 5, 15, 190, 12 },
            { 5, 15, 300, 12 },
            { 5, 15, 300, 12 },
            { 5, 20, 150, 15 },
            { 5, 20, 180, 15 },
            { 5, 20, 180, 15 },
            { 5, 20, 150, 15 },
            { 5, 20, 180, 15 },
            { 5, 20, 170, 14 },
            { 5, 20, 170, 14 },
            { 5, 20, 170, 14 },
            { 5, 20, 160, 13 },
            { 5, 20, 160, 13 },
            { 5, 20, 180, 15 },
            { 5, 30, 180, 15 },
            { 5, 30, 170, 15 },
            { 5, 30, 170, 15 },
            { 5, 30, 170, 15 },
            { 5, 30, 170, 15 },
            { 5, 30, 160, 12 },
            { 5, 30, 160, 15 },
            { 5, 10, 150, 11 },
            { 5, 10, 150, 12 }
    };

    /**
     * Matching these six key codes in order sets cheatActivated; that moves progress to 39, allows
     * up and down to change it on screen 26, and stops saveGame from writing.
     */
    public int[] cheatCode = { '7', '2', '6', '1', '3', '8' };
    public int cheatIndex = 0;
    public boolean cheatActivated = false;
    public boolean paused = false;

    // High scores
    public static String[] names;
    public static long[] scores;
    /**
     * Number of high-score slots in names and scores, and the size of that part of the saved
     * record.
     */
    public static final int SLOT_COUNT = 10;
    public static final String RECORD_STORE_NAME = "ping2";

    public static final byte ACTION_RIGHT = 0;
    public static final byte ACTION_LEFT = 1;
    public static final byte ACTION_UP = 2;
    public static final byte ACTION_DOWN = 3;
    public static final byte ACTION_FIRE = 4;
    public static final byte ACTION_SOFT1 = 5;
    public static final byte ACTION_SOFT2 = 6;

    // Key code to action; zero entries are filled from the config file
    private static int[][] keyCodeMap = {
            { '6', 0 },
            { '4', 1 },
            { '2', 2 },
            { '8', 3 },
            { 0, 0 },
            { 0, 1 },
            { 0, 2 },
            { 0, 3 },
            { '5', 4 },
            { 0, 5 },
            { 0, 4 },
            { 0, 6 },
            { 0, 5 },
            { 0, 6 }
    };

    /**
     * Entries T0 to T(n-1) from "/t.txt", where n is its LEN_TEXT value.
     */
    public static String[] texts;

    /**
     * Cursor in the name-entry grid: 0–25 are letters A–Z, 26 deletes a character and 27 confirms
     * the entry.
     */
    public static int letterIndex = 0;
    private int counter = 0;

    /**
     * Pairs of screenId and image slot; drawScreenImages loads only the mapped slot for these
     * screens.
     */
    public static int[][] imageMap = {
            { 22, 2 }, { 23, 6 }, { 24, 3 }, { 25, 7 }, { 26, 4 },
            { 13, 5 }, { 14, 5 }, { 15, 5 }, { 16, 5 }, { 17, 5 },
            { 18, 5 }, { 19, 5 }
    };

    /**
     * Only stores the MIDlet; gameData, the save data and the thread are created in loadConfig.
     */
    public GameCanvas(gameMIDlet midlet) {
        this.midlet = midlet;
    }

    // ===== CONFIG LOADING =====

    private void loadConfig() {
        ConfigFile config = null;

        try {
            config = new ConfigFile("/cfg.d", false);

            rotateEnabled = config.getInt("ISROTATE", 0);
            compact = config.getInt("COMPACT", 0);

            loadSetting("SOUND_PRIORITY");
            // Softkey mappings
            keyCodeMap[9][0] = config.getInt("SOFT1", -6);
            // Rows 9, 11 and 10 map to actions 5, 6 and 4, so SOFT3 acts as fire.
            keyCodeMap[11][0] = config.getInt("SOFT2", -7);
            keyCodeMap[10][0] = config.getInt("SOFT3", -5);

            // Arrow keys
            keyCodeMap[6][0] = config.getInt("KEYARROWUP", -1);
            // Rows 6, 7, 5 and 4 map to actions 2, 3, 1 and 0, the same actions as the digit keys
            // 2, 8, 4 and 6.
            keyCodeMap[7][0] = config.getInt("KEYARROWDOWN", -2);
            keyCodeMap[5][0] = config.getInt("KEYARROWLEFT", -3);
            keyCodeMap[4][0] = config.getInt("KEYARROWRIGHT", -4);

            BaseCanvas.screenType = config.getInt("STAGE", 0);
            // Mode depends on STAGE, so STAGE has to be read before this line.
            GameConfig.mode = sizeTable[BaseCanvas.screenType - 1];

            // -1 means the key is missing; the screen height is then left unchanged.
            int h = config.getInt("HEIGHT", -1);
            if (h != -1)
                BaseCanvas.screenHeight = h;

            // Load text entries
            ConfigFile textFile = new ConfigFile("/t.txt", true);
            int textCount = textFile.getInt("LEN_TEXT", 0);
            texts = new String[textCount];
            for (int i = 0; i < textCount; i++) {
                String entryName = "T" + i;
                texts[i] = textFile.getString(entryName);
            }

            config = null;
            textFile = null;

            loadFrames(false);
        } catch (Exception e) {
            // Any failure skips the remaining config steps, but the code after the catch still
            // runs.
            e.printStackTrace();
        }

        // Runs whether or not the config loaded: it builds the menu from "m.n", restores the save,
        // starts the frame loop and plays sound 0 if sound is on.
        gameData = new MenuScreen("m.n");
        loadGame();
        startThread();
        playSound(0, settings[0] == 1);
    }

    /**
     * Replaces both frame sets; rotated is passed on to FrameSet.load.
     */
    private void loadFrames(boolean rotated) {
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new FrameSet();
            frames[i].load(this.midlet, "/f" + i + "/", rotated);
            frames[i].enabled = false;
        }
    }

    // ===== PAINT =====

    public void drawFrame(Graphics g) {
        try {
            // Flipped before the early returns, so it changes on every call.
            blinkPhase = !blinkPhase;

            if (gameData.mode == STATE_LOAD) {
                // In the load state this frame only loads the configuration and draws nothing.
                loadConfig();
                return;
            }

            if (!running)
                return;

            g.setColor(COLOR_BLACK);

            if (gameData.mode == STATE_MENU) {
                // Default black background; screen 26 uses green and screens 13–19 use light cyan.
                if (screenId == 26) {
                    g.setColor(COLOR_GREEN);
                }
                if (screenId >= 13 && screenId <= 19) {
                    g.setColor(COLOR_LIGHT_CYAN);
                }
            }

            g.fillRect(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);

            if (gameData.mode == STATE_GAME) {
                player.paintBoard(g, this.offsetX, this.offsetY);
                drawBoard(g);

                // Input is applied after the board is painted, so its effect shows on the next
                // frame.
                player.handleInput(this.pendingAction);
                this.pendingAction = -1;

                // Index 0 holds a sound id and index 1 a vibration request; -56 means none.
                byte[] state = player.takePendingEffects();

                if (settings[1] == 1 && state[1] != -56) {
                    vibrate(this.midlet);
                }

                if (settings[0] == 1 && state[0] != -56) {
                    playSound(state[0], settings[0] == 1);
                }

                if (settings[2] == 0) {
                    g.setClip(0, 0, 352, 416);

                    if (BaseCanvas.screenType != 1) {
                        // Unrotated HUD: score at top right and life icons from the left, 10
                        // pixels apart.
                        this.gameData.drawWrappedText(g, String.valueOf(GameConfig.score), 1, BaseCanvas.screenWidth - 4, 3, 24, 176, 20);
                        for (int i = 0; i < lives; i++) {
                            // Every life but the last is always drawn; the last one blinks with
                            // blinkPhase while previousOverlay is -1.
                            if (i + 1 < lives || player.previousOverlay != -1 || player.previousOverlay == -1 && i + 1 == lives && blinkPhase) {
                                this.gameData.drawItem(g, GameConfig.spriteIds[10], 0, i * 10 + 5, 2);
                            }
                        }
                    }

                    // Modes 0 and 1 place this sprite 10 and 7 pixels from the corner; larger
                    // modes use 15 and 8.
                    if (GameConfig.mode <= 1) {
                        this.gameData.drawItem(g, GameConfig.spriteIds[11], 0, BaseCanvas.screenWidth - 10, BaseCanvas.screenHeight - 7);
                    } else {
                        this.gameData.drawItem(g, GameConfig.spriteIds[11], 0, BaseCanvas.screenWidth - 15, BaseCanvas.screenHeight - 8);
                    }

                } else {
                    g.setClip(0, 0, 352, 416);

                    if (BaseCanvas.screenType != 1) {
                        // Rotated HUD: score and life icons run down the right edge, and the
                        // corner sprite moves to the left.
                        this.gameData.drawWrappedText(g, String.valueOf(GameConfig.score), 1, BaseCanvas.screenHeight - 3, BaseCanvas.screenWidth - 15, 24, 176, 20);

                        for (int i = 0; i < lives; i++) {
                            if (i + 1 < lives || player.previousOverlay != -1 || player.previousOverlay == -1 && i + 1 == lives && blinkPhase) {
                                this.gameData.drawItem(g, GameConfig.spriteIds[10], 0, BaseCanvas.screenWidth - 16, i * 10 + 2);
                            }
                        }
                    }

                    if (GameConfig.mode <= 1) {
                        this.gameData.drawItem(g, GameConfig.spriteIds[11], 0, 1, BaseCanvas.screenHeight - 10);
                    } else {
                        this.gameData.drawItem(g, GameConfig.spriteIds[11], 0, 1, BaseCanvas.screenHeight - 15);
                    }
                }
            } else if (gameData.mode == STATE_MENU) {
                // Images for the screen are prepared before it is drawn.
                drawScreenImages(screenId);
                this.gameData.drawScreen(g, screenId);
            }
        } catch (Exception ex) {
            // swallow paint exceptions
        }
    }

    // ===== INPUT =====

    @Override
    public void keyPressed(int keyCode) {
        pressedKey = keyCode;
        lastKey = keyCode;
        handleKey(keyCode);
    }

    @Override
    public void keyReleased(int keyCode) {
        pressedKey = 0;
    }

    public void handleKey(int pressedKeyCode) {
        // A matching key moves the sequence on; any other key restarts it at 0. After all six
        // match, the check is skipped.
        if (!cheatActivated && cheatCode[cheatIndex++] == pressedKeyCode) {
            if (cheatIndex == 6) {
                cheatActivated = true;
                progress = 39;
            }
        } else {
            cheatIndex = 0;
        }

        int action = -1;
        // The last row whose code matches wins; a key with no matching row gives -1.
        for (int k = 0; k < keyCodeMap.length; k++) {
            if (keyCodeMap[k][0] == pressedKeyCode)
                action = keyCodeMap[k][1];
        }

        if (gameData.mode == STATE_GAME) {
            if (action != -1)
                action = keyMap[settings[2]][action];

            // Fire while the overlay is not 0 ends the round: onMoveResult picks the next screen,
            // player is dropped so the next level builds a new one, and the menu restarts.
            if ((player.previousOverlay != 0) && (action == 4)) {
                running = false;
                screenId = onMoveResult(player.previousOverlay);
                playSound(0, settings[0] == 1);
                player = null;
                restart();
            }

            // Soft key 2 pauses and keeps player, so createPlayer resumes it instead of building a
            // new one.
            if (action == 6) {
                player.pauseGame();
                running = false;
                playSound(0, settings[0] == 1);
                screenId = 1;
                restart();
            }

            this.pendingAction = action;
        } else if (gameData.mode == STATE_MENU) {
            handleMenuKey(action);
        }
    }

    /**
     * Centres the view on the cursor, using keyMap entries as margins, then clamps it to
     * gameData.limitX and limitY. For example, width 176 and margin 2 give vw 174 and viewX =
     * cursorX - 82. A map smaller than the screen is centred instead.
     */
    private void clampView() {
        int vw = BaseCanvas.screenWidth - keyMap[settings[2]][2];
        this.viewX = this.cursorX - (vw - 10 >> 1);

        if (this.viewX < 0)
            this.viewX = 0;
        if (this.viewX > (this.gameData.limitX - vw - keyMap[settings[2]][2]))
            this.viewX = this.gameData.limitX - vw;

        int vh = (BaseCanvas.screenHeight - keyMap[settings[2]][1]);
        this.viewY = this.cursorY - (vh - 10 >> 1);

        if (this.viewY < -keyMap[settings[2]][1])
            this.viewY = -keyMap[settings[2]][1];
        if (this.viewY > (this.gameData.limitY - vh - keyMap[settings[2]][1]))
            this.viewY = (this.gameData.limitY - vh - keyMap[settings[2]][1]);

        if (this.gameData.limitX < BaseCanvas.screenWidth)
            this.viewX = this.gameData.limitX - BaseCanvas.screenWidth - keyMap[settings[2]][0] >> 1;
        if (this.gameData.limitY < BaseCanvas.screenHeight)
            this.viewY = this.gameData.limitY - BaseCanvas.screenHeight - keyMap[settings[2]][1] >> 1;
    }

    // ===== LIFECYCLE =====

    private void restart() {
        // Ends the current loop, reloads unrotated frames and the menu data from "m.n", then
        // starts a new loop.
        stopThread();
        running = false;
        loadFrames(false);
        gameData.load("m.n");
        startThread();
    }

    private void exitGame() {
        midlet.notifyDestroyed();
    }

    private void resetState() { }

    // ===== THREAD =====

    public void startThread() {
        // running is set before the thread starts, so its first frame paints; replacing gameThread
        // ends any earlier loop.
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    private void stopThread() {
        running = false;
        gameThread = null;
    }

    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();

        try {
            // Identity check against the shared field is how stopThread and startThread retire
            // this loop.
            while (currentThread == gameThread) {
                long frameStart = System.currentTimeMillis();

                repaint(0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
                // serviceRepaints blocks until paint finishes, so frameTime includes drawing.
                serviceRepaints();

                long frameTime = System.currentTimeMillis() - frameStart;
                // Sleeps for the rest of the frame; with frameDelay 100, a 30 ms frame waits 70
                // ms, and a frame of 100 ms or more does not wait.
                if (frameTime < frameDelay) {
                    synchronized (this) {
                        wait(frameDelay - frameTime);
                    }
                }
            }
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private void startLevel(int levelIndex) {
        createPlayer(levelIndex);

        if (settings[2] == 1) {
            // rotated layout
            this.offsetX = BaseCanvas.screenHeight - (GameConfig.cellSize << 3) >> 1;
            this.offsetY = BaseCanvas.screenWidth - (GameConfig.cellSize << 3) >> 1;
            this.sideX = this.offsetX - 9 >> 1;
        } else {
            this.offsetX = BaseCanvas.screenWidth - (GameConfig.cellSize << 3) >> 1;
            // Unrotated, 9 pixels below the board are kept free, and sideX is half the remaining
            // top margin.
            this.offsetY = BaseCanvas.screenHeight - (GameConfig.cellSize << 3) - 9 >> 1;
            this.sideX = this.offsetY - 9 >> 1;
        }

        if (BaseCanvas.screenHeight <= 116) {
            this.sideX = 200;
        }

        if (this.sideX < 9)
            this.sideX = 9;

        playSound(0, false);
        startThread();
    }

    /**
     * Loads "a.l" and builds a GameConfig from that level's sprite and its levelParams row; when a
     * paused player exists, it is resumed and levelIndex only updates stage.
     */
    private void createPlayer(int levelIndex) {
        this.stage = levelIndex;

        gameData.load("a.l");

        if (player == null) {
            player = new GameConfig(this, gameData.readSprite(levelIndex), this.levelParams[levelIndex]);
        } else {
            player.resumeGame();
        }
    }

    // ===== BOARD RENDERING =====

    private void drawBoard(Graphics g) {
        // Per-mode bar size used for centring, and the height that the percentage scales.
        int[] sizes = new int[] { 66, 95, 130, 130 };
        int[] sizesH = new int[] { 66, 85, 120, 120 };

        int x;
        int y;

        // Unrotated, the bar is centred horizontally sideX above the bottom, and modes 1 and 3 sit
        // 9 pixels higher. Rotated, it is centred vertically near the left.
        if (settings[2] == 0) {
            x = BaseCanvas.screenWidth - sizes[GameConfig.mode] >> 1;
            y = BaseCanvas.screenHeight - this.sideX;

            if (GameConfig.mode == 1) y -= 9;
            if (GameConfig.mode == 3) y -= 9;
        } else {
            x = this.sideX - 9;
            y = BaseCanvas.screenHeight - sizes[GameConfig.mode] >> 1;
        }

        // Frame 0 is the full bar; frame 1 is drawn over it, cropped to the empty part.
        gameData.drawItem(g, GameConfig.spriteIds[9], 0, x, y);
        // gameData.cropSize holds the bar height while drawing and is set back to -1 afterwards.
        // For example, 40 percent at sizeIndex 1 gives (100 - 40) * 85 / 100 = 51.
        gameData.cropSize = 100 - player.getProgress();
        gameData.cropSize = gameData.cropSize * sizesH[GameConfig.mode] / 100;

        if (gameData.cropSize > 1)
            gameData.drawItem(g, GameConfig.spriteIds[9], 1, x, y);

        gameData.cropSize = -1;
    }

    // ===== MENU INPUT =====

    private void handleMenuKey(int action) {
        // Soft key 2 on screen 21 clears the selected slot.
        if (screenId == 21 && action == 6) {
            selectedSlot = -1;
        }

        boolean inputActive = (screenId == 28);
        if (inputActive) {
            handleNameInput(action);
        } else if (screenId >= 22 && screenId <= 25) {
            screenId = 26;
            if (progress >= 40) {
                if (gameData.findScoreSlot(score + savedScore) != -1) {
                    pendingScore = score + savedScore;
                    score = 0L;
                    screenId = 28;
                } else {
                    resetProgress();
                    screenId = 2;
                }
            }
            return;
        } else if (screenId == 26 && cheatActivated) {
            if (action == 2) {
                if (progress < 39)
                    progress++;
            } else if (action == 3) {
                if (progress > 0)
                    progress--;
            }
        }

        // timers gives each action a next step, with 255 meaning none; a non-255 timers[7]
        // overrides every key. Codes below 100 are screen ids: 100 starts a level, 101 starts a
        // new game, 102–104 toggle a setting, and 105 exits.
        if (action != -1 && this.gameData.timers[action] != 255 || this.gameData.timers[7] != 255) {
            if (this.gameData.timers[7] != 255) {
                screenId = this.gameData.timers[7];
            } else {
                if (this.gameData.timers[action] == 100) {
                    stopThread();
                    startLevel(progress);
                    // Frames are reloaded with the chosen layout after the level is set up.
                    loadFrames(settings[2] == 1);
                    return;
                }

                if (this.gameData.timers[action] == 101) {
                    screenId = 3;
                    player = null;
                    resetProgress();
                } else if (this.gameData.timers[action] >= 102 && this.gameData.timers[action] <= 104) {
                    // Code 102 toggles settings[0], 103 settings[1] and 104 settings[2], each by 1
                    // - value.
                    settings[(this.gameData.timers[action] - 102)] = 1 - settings[(this.gameData.timers[action] - 102)];
                    if (this.gameData.timers[action] == 104) {
                        if (rotateEnabled == 0)
                            settings[2] = 0;
                    }
                    saveGame();
                    playSound(0, settings[0] == 1);
                    return;
                } else if (this.gameData.timers[action] == 105) {
                    exitGame();
                } else if (this.gameData.timers[action] < 100) {
                    // The first trip to screen 26 shows screen 27 once and records that it was
                    // shown.
                    if (this.gameData.timers[action] == 26 && hintShown == 0) {
                        screenId = 27;
                        hintShown = 1;
                        saveGame();
                    } else {
                        screenId = this.gameData.timers[action];
                    }
                }
            }
        }
    }

    /**
     * Resets to a new game and saves; cheatActivated is cleared first so that saveGame writes.
     */
    private void resetProgress() {
        progress = 0;
        hintShown = 0;
        lives = 3;
        savedScore = 0L;
        score = 0L;
        cheatActivated = false;
        saveGame();
    }

    // ===== SERIALIZATION =====

    private void saveGame() {
        // Nothing is written while the code is active.
        if (cheatActivated)
            return;

        int offset = 0;
        byte[] blob = new byte[134];

        // Bytes 0–2 hold settings and bytes 3–5 progress, hintShown and lives, each cast to one
        // byte.
        for (int i = 0; i < 3; i++) {
            blob[offset++] = (byte) settings[i];
        }

        blob[offset++] = (byte) progress;
        blob[offset++] = (byte) hintShown;
        blob[offset++] = (byte) lives;

        // Bytes 6–9 hold savedScore and bytes 10–13 score.
        byte[] longBuf = longToBytes(savedScore);
        for (int i = 0; i < longBuf.length; i++) {
            blob[offset++] = longBuf[i];
        }

        longBuf = longToBytes(score);
        for (int i = 0; i < longBuf.length; i++) {
            blob[offset++] = longBuf[i];
        }

        // From byte 14 each slot takes 12 bytes: 8 name characters cut to their low byte, then 4
        // score bytes, so slot 9 ends at byte 134.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            char[] nameChars = padText(names[slot], 8).toCharArray();
            for (int c = 0; c < nameChars.length; c++) {
                blob[offset++] = (byte) nameChars[c];
            }

            longBuf = longToBytes(scores[slot]);
            for (int c = 0; c < longBuf.length; c++) {
                blob[offset++] = longBuf[c];
            }
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            // Record ids start at 1, so an empty store first gets a blank record that setRecord
            // can overwrite.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
            }
            rs.setRecord(1, blob, 0, blob.length);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    private void loadGame() {
        byte[] blob = null;

        try {
            RecordStore rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            try {
                blob = rs.getRecord(1);
            } finally {
                // An empty store has no record 1; it is closed all the same.
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            // ignore
        }

        // Tables are rebuilt on every load, whether or not a record exists.
        names = new String[SLOT_COUNT];
        scores = new long[SLOT_COUNT];

        // A missing or short record gives defaults and ten "Empty" slots.
        if (blob == null || blob.length < 134) {
            progress = 0;
            lives = 3;
            hintShown = 0;
            settings[0] = 1;
            settings[1] = 1;
            settings[2] = 0;

            for (int i = 0; i < SLOT_COUNT; i++) {
                names[i] = "Empty";
                scores[i] = 0L;
            }
        } else {
            int offset = 0;

            // Reads back the same layout that saveGame writes.
            for (int i = 0; i < 3; i++) {
                settings[i] = blob[offset++];
            }

            progress = blob[offset++];
            hintShown = blob[offset++];
            lives = blob[offset++];

            byte[] tmp = new byte[4];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = blob[offset++];
            }
            savedScore = bytesToLong(tmp);

            tmp = new byte[4];
            for (int i = 0; i < tmp.length; i++) {
                tmp[i] = blob[offset++];
            }
            score = bytesToLong(tmp);

            for (int slot = 0; slot < SLOT_COUNT; slot++) {
                byte[] nameBuf = new byte[8];
                for (int c = 0; c < nameBuf.length; c++) {
                    nameBuf[c] = blob[offset++];
                }

                // Names keep the trailing spaces that padText added.
                String nameStr = new String(nameBuf);
                names[slot] = nameStr;

                byte[] scoreBuf = new byte[4];
                for (int c = 0; c < scoreBuf.length; c++) {
                    scoreBuf[c] = blob[offset++];
                }

                scores[slot] = bytesToLong(scoreBuf);
            }
        }
    }

    /**
     * Returns exactly length characters: spaces for null, a cut-off prefix when too long, or right
     * padding, so "BOB" becomes "BOB" followed by five spaces.
     */
    private String padText(String text, int length) {
        String padding = " ";

        if (text == null) {
            String result = "";
            for (int i = 0; i < length; i++) {
                result = result + padding;
            }
            return result;
        } else if (text.length() == length) {
            return text;
        } else if (text.length() > length) {
            return text.substring(0, length);
        } else {
            int needed = length - text.length();
            for (int i = 0; i < needed; i++) {
                text = text + padding;
            }
            return text;
        }
    }

    /**
     * Keeps only the low 32 bits, least significant byte first; 300 gives {44, 1, 0, 0}.
     */
    private byte[] longToBytes(long value) {
        byte[] result = new byte[4];
        int shift = 0;

        for (int i = 0; i < 4; i++) {
            result[i] = (byte) ((value >> shift) & 0xFF);
            shift += 8;
        }

        return result;
    }

    /**
     * Masks each byte so it reads as unsigned; {44, 1, 0, 0} gives 44 + 256 = 300.
     */
    private long bytesToLong(byte[] data) {
        long result = 0L;
        int shift = 0;

        for (int i = 0; i < 4; i++) {
            result += ((data[i] & 0xFF) << shift);
            shift += 8;
        }

        return result;
    }

    // ===== GAME OVER =====

    public int onMoveResult(int result) {
        // Result 1 advances progress and adds the round's score. At every tenth level it banks
        // score into savedScore and picks screen 21 + progress / 10, so progress 20 gives 23. Any
        // other result costs a life. At zero lives, progress drops to the start of its block (27
        // becomes 20), lives return to 3, and a qualifying total opens screen 28. Both branches
        // save.
        int newScreen = 26;

        if (result == 1) {
            progress++;
            score += (GameConfig.score + GameConfig.remainingScore);

            if (progress % 10 == 0) {
                savedScore += score;
                score = 0L;
                newScreen = 21 + (progress / 10);
            }

            saveGame();
        } else {
            lives--;
            if (lives == 0) {
                progress = (progress / 10) * 10;
                lives = 3;

                if (this.gameData.findScoreSlot(score + savedScore) != -1) {
                    pendingScore = score + savedScore;
                    score = 0L;
                    newScreen = 28;
                }

                score = 0L;
            }

            saveGame();
        }

        return newScreen;
    }

    /**
     * The grid has 13 columns: right and left move by 1, and up and down by 13. Fire at 27 stores
     * the score, fire at 26 deletes, and any other index appends 'A' + index, so 2 adds 'C', up to
     * 8 characters.
     */
    private void handleNameInput(int action) {
        if (nameInput == null) {
            nameInput = "";
            letterIndex = 0;
        }

        if (action == 0)
            letterIndex++;
        if (action == 1)
            letterIndex--;
        if (action == 2)
            letterIndex -= 13;
        if (action == 3)
            letterIndex += 13;

        if (action == 4) {
            if (letterIndex == 27) {
                this.gameData.insertScore(nameInput, pendingScore);
                nameInput = null;
                if (progress >= 40) {
                    resetProgress();
                }
                screenId = 21;
                saveGame();
            } else if (letterIndex == 26) {
                if (nameInput.length() > 0) {
                    nameInput = nameInput.substring(0, nameInput.length() - 1);
                }
            } else {
                if (nameInput.length() < 8) {
                    nameInput = nameInput + (char) (65 + letterIndex);
                }
            }
        }

        // The clamp runs after fire is handled, so fire always sees an index from 0 to 27.
        if (letterIndex > 27)
            letterIndex = 27;
        if (letterIndex < 0)
            letterIndex = 0;
    }

    private void loadImage(int slotIndex) {
        try {
            // Slot 2 loads "/img/c.png"; on a failed load the slot keeps its old value.
            String path = "/img/" + (char) (97 + slotIndex) + ".png";
            this.gameData.images[slotIndex] = Image.createImage(path);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Unmapped screens drop slots 2 and up and keep slots 0 and 1. Mapped screens drop slots 0 and
     * 1 and load only their own slot. A slot is loaded only while empty, so repeated frames do not
     * reload it.
     */
    private void drawScreenImages(int screenIndex) {
        int mapIdx = -1;

        for (int i = 0; i < imageMap.length; i++) {
            if (imageMap[i][0] == screenIndex) {
                mapIdx = i;
                break;
            }
        }

        if (mapIdx == -1) {
            for (int i = 2; i < this.gameData.images.length; i++) {
                this.gameData.images[i] = null;
            }
            if (this.gameData.images[0] == null)
                loadImage(0);
            if (this.gameData.images[1] == null)
                loadImage(1);
        } else {
            this.gameData.images[0] = null;
            this.gameData.images[1] = null;

            int imgSlot = imageMap[mapIdx][1];
            if (this.gameData.images[imgSlot] == null) {
                loadImage(imgSlot);
            }
        }
    }

    /**
     * Only acts during play: it pauses the player, selects menu screen 1 and restarts the menu
     * loop.
     */
    public void pause() {
        if (gameData.mode == STATE_GAME) {
            player.pauseGame();
            screenId = 1;
            restart();
        }
    }
}
