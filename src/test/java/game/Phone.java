package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: MicroEmulator without a display runs the MIDlet, and touches and keys
 * reach the canvas through the phone's own event queue while the frame loop runs.
 */
final class Phone implements Runnable {

    static BluetoothBoardCanvas canvas;
    private boolean flushed;

    /**
     * Starts the MIDlet in this JVM, as the phone does, and returns at once.
     */
    static BluetoothBoardCanvas launch() {
        // The system class loader lets ALineThreeMidlet.canvas be read here; 360 by 640 is the
        // screen the tests' coordinates assume, so (180, 320) is its middle.
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "360", "640", "game.ALineThreeMidlet"});
        canvas = ALineThreeMidlet.canvas;
        return canvas;
    }

    /**
     * Starts the MIDlet once in this JVM and waits for the main menu.
     */
    static BluetoothBoardCanvas start() {
        // canvas is static, so the MIDlet is started only once for all test classes in the JVM.
        if (canvas == null) {
            launch();
            waitForMenu(1);
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(canvas.midlet).getDisplayAccess();
    }

    /**
     * Waits until the events already queued have reached the canvas.
     */
    static void flush() {
        Phone marker = new Phone();
        // flushed is checked in the loop, so a run before the first wait is not missed; after 5 s
        // this returns without error.
        synchronized (marker) {
            canvas.midlet.display.callSerially(marker);
            long end = System.currentTimeMillis() + 5000;
            while (!marker.flushed && System.currentTimeMillis() < end) {
                try {
                    marker.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public synchronized void run() {
        flushed = true;
        notifyAll();
    }

    static void press(int x, int y) {
        display().pointerPressed(x, y);
        flush();
    }

    static void release(int x, int y) {
        display().pointerReleased(x, y);
        flush();
    }

    static void tap(int x, int y) {
        press(x, y);
        release(x, y);
    }

    /**
     * Taps the middle of a button.
     */
    static void tap(Button button) {
        tap(button.x + button.width / 2, button.y + button.height / 2);
    }

    static void drag(int fromY, int toY, int x) {
        display().pointerPressed(x, fromY);
        // One drag step only, and a single flush after the release.
        display().pointerDragged(x, toY);
        display().pointerReleased(x, toY);
        flush();
    }

    /**
     * Holds a key until the frame loop has taken it, as a press lasts longer than a frame.
     */
    static void key(int keyCode) {
        display().keyPressed(keyCode);
        flush();
        waitFor("inputKey", 0);
        display().keyReleased(keyCode);
        flush();
    }

    /**
     * A placement (message type 2) as the other phone's canvas sends it: the coin goes from
     * (x, y) to the point in one step. With x 0 it is the selection alone, with no move.
     */
    static byte[] placement(int coin, int point, int x, int y, int turn) throws IOException {
        // 29 bytes in all: three single bytes, four ints, one boolean, two ints and the turn byte.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(2);
        out.writeByte(coin);
        out.writeByte(point);
        out.writeInt(0);
        // 1 marks a move, 0 the selection alone.
        out.writeInt(x == 0 ? 0 : 1);
        out.writeInt(x);
        out.writeInt(y);
        out.writeBoolean(false);
        out.writeInt(-1);
        out.writeInt(0);
        out.writeByte(turn);
        return buffer.toByteArray();
    }

    static Object get(String name) {
        try {
            // getDeclaredField finds only fields declared on BluetoothBoardCanvas itself, not on a
            // superclass.
            Field field = BluetoothBoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name) {
        // Number lets byte, short and int fields all be read.
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) {
        try {
            Field field = BluetoothBoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(canvas, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Class[] types, Object[] args) {
        try {
            Method method = BluetoothBoardCanvas.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(canvas, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Cell[] coins() {
        return (Cell[]) get("coins");
    }

    static void waitFor(String name, int value) {
        long end = System.currentTimeMillis() + 15000;
        // Throws AssertionError after 15 s, so JUnit reports a failure and not an error.
        while (getInt(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", not " + value);
            }
            sleep(10);
        }
    }

    /**
     * Waits until a counter such as frameCounter has reached the value.
     */
    static void waitPast(String name, int value) {
        long end = System.currentTimeMillis() + 15000;
        while (getInt(name) < value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + getInt(name) + ", under " + value);
            }
            sleep(10);
        }
    }

    static void waitForMenu(int state) {
        long end = System.currentTimeMillis() + 15000;
        // screenState 0 means the menu is shown, not the board.
        while (canvas.screen.state != state || canvas.screenState != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu stayed " + canvas.screen.state + ", not " + state);
            }
            sleep(10);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the test with an unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
