package base;

import static org.junit.Assert.assertArrayEquals;

import base.sprites.MenuScreen;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts base.gameMIDlet on MicroEmulator's headless phone (240x320) as the host does, presses
 * keys into its canvas and reads what it paints. The phone's vibrator and sound line are
 * counted (see ToneLine).
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    static gameMIDlet midlet;
    static GameCanvas canvas;
    static int vibrations;

    /** Starts the game as on a new phone: no saved state. */
    static GameCanvas fresh() throws Exception {
        try {
            RecordStore.deleteRecordStore(GameCanvas.RECORD_STORE_NAME);
        } catch (Exception e) {
            // nothing saved yet
        }
        return restart();
    }

    /** Ends the running MIDlet, if any, and starts it again with the statics of a new VM. */
    static GameCanvas restart() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--device",
                    "org/microemu/device/large/device.xml", "base.gameMIDlet" });
            final Device device = DeviceFactory.getDevice();
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                    (proxy, method, args) -> {
                        if (method.getName().equals("vibrate")) vibrations++;
                        return method.invoke(device, args);
                    }));
        } else {
            set(canvas, "gameThread", null);
            midlet.destroyApp(true);
            MenuScreen.mode = GameCanvas.STATE_LOAD;
            GameCanvas.running = false;
            GameCanvas.screenId = 1;
            GameCanvas.score = GameCanvas.savedScore = GameCanvas.pendingScore = 0;
            GameCanvas.nameInput = null;
            GameCanvas.selectedSlot = -1;
            GameCanvas.letterIndex = 0;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameCanvas.frameDelay = 25;
        until(() -> MIDletBridge.getCurrentMIDlet() instanceof gameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        midlet = (gameMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        until(() -> MenuScreen.mode == GameCanvas.STATE_MENU && GameCanvas.running);
        frames(4);
        vibrations = 0;
        ToneLine.opened = 0;
        return canvas;
    }

    /** The game's saved record. */
    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore(GameCanvas.RECORD_STORE_NAME, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /** Presses and releases each key, giving the game a few frames after each. */
    static void press(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            frames(4);
        }
    }

    /** Waits until the frame loop has begun n more frames (each paint flips blinkPhase). */
    static void frames(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        boolean last = (boolean) get(canvas, "blinkPhase");
        for (int seen = 0; seen < n && System.currentTimeMillis() < end; Thread.sleep(1)) {
            boolean now = (boolean) get(canvas, "blinkPhase");
            if (now != last) seen++;
            last = now;
        }
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** The colour painted at (x, y) of the phone's screen. */
    static int pixel(int x, int y) {
        BufferedImage img = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return img.getRGB(x, y) & 0xffffff;
    }

    /** Fire from the main menu or the map (past the first-visit hint) until a level plays. */
    static GameConfig playLevel() throws Exception {
        for (int i = 0; i < 3 && MenuScreen.mode != GameCanvas.STATE_GAME; i++) press(FIRE);
        until(() -> MenuScreen.mode == GameCanvas.STATE_GAME && board() != null && board().boardReady);
        frames(2);
        return board();
    }

    /** Waits until the board's animations are over and it waits for a move. */
    static void settle(GameConfig board) throws InterruptedException {
        until(() -> (int) get(board, "animationCount") == 0 && (int) get(board, "phase") == 0);
    }

    /** Moves the cursor to (col, row) with the arrow keys. */
    static void moveTo(GameConfig board, int col, int row) throws Exception {
        int[] cursor = (int[]) get(board, "cursor");
        for (int i = 0; i < 8 && cursor[0] != col; i++) press(cursor[0] < col ? RIGHT : LEFT);
        for (int i = 0; i < 8 && cursor[1] != row; i++) press(cursor[1] < row ? DOWN : UP);
        assertArrayEquals(new int[] { col, row }, cursor);
    }

    /** Makes a move { col, row, other col, other row }: fire on the first cell, an arrow to the other. */
    static void swap(GameConfig board, int[] move) throws Exception {
        settle(board);
        moveTo(board, move[0], move[1]);
        press(FIRE, move[2] > move[0] ? RIGHT : move[2] < move[0] ? LEFT : move[3] > move[1] ? DOWN : UP);
    }

    /** Wins the level: every cell but those of the hinted move counts as marked, then that move. */
    static void win(GameConfig board) throws Exception {
        settle(board);
        byte[][] drawn = (byte[][]) get(board, "drawnCells");
        for (byte[] column : drawn) java.util.Arrays.fill(column, (byte) 1);
        swap(board, (int[]) call(board, "findHint"));
        until(() -> board.previousOverlay == 1);
    }

    /** Whether any pixel of the rectangle has the colour. */
    static boolean painted(int x, int y, int w, int h, int rgb) {
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (pixel(i, j) == rgb) return true;
        return false;
    }

    static GameConfig board() {
        return (GameConfig) get(canvas, "player");
    }

    // reflection on the game's private state and calls

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
