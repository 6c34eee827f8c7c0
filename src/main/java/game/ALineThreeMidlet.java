/*
 * Runs the game as a MIDlet. The constructor reads the Bluetooth discoverable mode, builds the
 * board canvas and loads the stored high score, and startApp shows that canvas. exit can restore
 * the discoverable mode read at startup before shutting down. The high score is kept as a
 * serialized int in the "SCORE" record store: it is read once at construction and written by the
 * reset and set methods.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class ALineThreeMidlet extends MIDlet {

    Display display;
    /**
     * Static, so it can be reached without an instance of this MIDlet; each construction
     * overwrites it.
     */
    public static BluetoothBoardCanvas canvas;
    private int highScore;
    private boolean bluetoothReady;
    /**
     * Discoverable mode read at startup, so that exit can write it back.
     */
    private int discoverableMode;

    public ALineThreeMidlet() {
        try {
            // Set true before the call, so only a BluetoothStateException from getLocalDevice or
            // getDiscoverable clears it; exit then skips restoring the mode.
            bluetoothReady = true;
            discoverableMode = LocalDevice.getLocalDevice().getDiscoverable();

        } catch (BluetoothStateException e) {
            bluetoothReady = false;
        }
        canvas = new BluetoothBoardCanvas(this);
        this.display = Display.getDisplay(this);
        // Runs after the canvas exists; any store error is swallowed and highScore keeps its
        // default 0.
        getHighScores();
    }

    public void startApp() {
        display.setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exit() {
        // The peer is sent -1 and the discoverable mode restored only when restartPending is set;
        // otherwise the MIDlet just shuts down.
        if (canvas.restartPending) {
            canvas.sendMessage(-1);
            if (bluetoothReady) {
                try {
                    LocalDevice ld = LocalDevice.getLocalDevice();
                    ld.setDiscoverable(discoverableMode);
                } catch (BluetoothStateException e1) {
                    System.out.println("Error BluetoothStateException");
                }
            }
        }
        destroyApp(true);
        notifyDestroyed();
    }

    public void vibrate() {
        // Vibrates for 300 ms only while the vibrate toggle on the options screen is on.
        if (canvas.screen.vibrateOn) {
            try {
                display.vibrate(300);
            } catch (Exception ex) {
                display.vibrate(300);
            }
        }
    }

    public void getHighScores() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SCORE", true);
            // On first run the store is empty, so one record holding the int 0 is added; as the
            // first record it gets ID 1.
            if (rs.getNumRecords() == 0) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream(60);
                DataOutputStream ds = new DataOutputStream(bas);
                ds.writeInt(0);
                ds.flush();
                ds.close();
                byte data[] = bas.toByteArray();
                bas.close();
                rs.addRecord(data, 0, data.length);
            } else {
                // Walks record IDs from the newest down to 1, so highScore ends with record 1's
                // value; e.g. a next ID of 4 reads records 3, 2 and 1 and keeps record 1.
                int nextID = rs.getNextRecordID() - 1;
                for (int i = nextID; i > 0; --i) {
                    byte data[] = rs.getRecord(i);
                    DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
                    highScore = ds.readInt();
                    ds.close();
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void resetHighScore() {
        try {
            RecordStore rs = RecordStore.openRecordStore("SCORE", true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream(60);
            DataOutputStream ds = new DataOutputStream(bas);
            highScore = 0;
            ds.writeInt(0);
            ds.flush();
            ds.close();
            byte data[] = bas.toByteArray();
            bas.close();
            // Only record 1 is overwritten, which is the record getHighScores reads last.
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e2) {
        }
    }

    /**
     * Writes the same highScore into records 1 to 5. setRecord throws if a record ID is missing,
     * and the remaining records are then skipped without any report; the store is closed all the
     * same.
     */
    public void setHighScore() {
        // Declared outside the try so the close below still runs when a write fails; if opening
        // fails it stays null, and the close call's NullPointerException is caught.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("SCORE", true);
            for (int i = 1; i < 6; ++i) {
                ByteArrayOutputStream bas = new ByteArrayOutputStream(60);
                DataOutputStream ds = new DataOutputStream(bas);
                ds.writeInt(highScore);
                ds.flush();
                ds.close();
                byte data[] = bas.toByteArray();
                bas.close();
                rs.setRecord(i, data, 0, data.length);
            }
        } catch (Exception e) {
        }
        try {
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
