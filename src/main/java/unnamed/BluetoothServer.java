package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import game.BluetoothBoardCanvas;

/**
 * The side that starts a new game: it searches for phones nearby and lists their names in the
 * canvas's deviceNames, then finds the game service on the one the player picks and hands its
 * record to the canvas.
 */
public final class BluetoothServer implements DiscoveryListener {

    private final BluetoothBoardCanvas canvas;
    private final UUID uuid;
    private DiscoveryAgent agent;
    /**
     * The devices found, in the order of their names in names.
     */
    private final Vector devices = new Vector();
    private final Vector names = new Vector();
    private boolean inquiring;
    /**
     * -1 means no service search is running; connect starts one only then.
     */
    private int searchId = -1;
    private boolean closed;

    /**
     * accessCode is the inquiry access code, such as DiscoveryAgent.GIAC (0x9E8B33).
     */
    public BluetoothServer(BluetoothBoardCanvas canvas, String uuid, int accessCode) {
        this.canvas = canvas;
        this.uuid = new UUID(uuid, false);
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            // If the local device cannot be had, agent stays null and no device is listed, so
            // connect returns before it uses agent.
            inquiring = agent.startInquiry(accessCode, this);
        } catch (BluetoothStateException e) {
            System.out.println("Error starting inquiry: " + e.getMessage());
        }
    }

    /**
     * Searches the device listed under this name for the game service. The inquiry is stopped
     * first, as a phone may not search both at once.
     */
    public synchronized void connect(String name) {
        int index = names.indexOf(name);
        // A name not listed, or a second pick while a search runs, is ignored.
        if (closed || index < 0 || searchId >= 0) {
            return;
        }
        if (inquiring) {
            inquiring = false;
            agent.cancelInquiry(this);
        }
        try {
            // index matches devices to names, as both are added in the same order under this lock.
            searchId = agent.searchServices(null, new UUID[]{uuid}, (RemoteDevice) devices.elementAt(index), this);
        } catch (BluetoothStateException e) {
            System.out.println("Error searching services: " + e.getMessage());
        }
    }

    /**
     * Stops the inquiry or service search still running; nothing is reported after it.
     */
    public synchronized void close() {
        closed = true;
        if (agent == null) {
            return;
        }
        if (inquiring) {
            inquiring = false;
            agent.cancelInquiry(this);
        }
        if (searchId >= 0) {
            agent.cancelServiceSearch(searchId);
            searchId = -1;
        }
    }

    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        String name;
        try {
            // false uses a name already known where there is one; a failed lookup falls back to
            // the address.
            name = device.getFriendlyName(false);
        } catch (IOException e) {
            name = null;
        }
        if (name == null || name.length() == 0) {
            name = device.getBluetoothAddress();
        }
        synchronized (this) {
            // A device reported again is not listed twice.
            if (closed || devices.contains(device)) {
                return;
            }
            devices.addElement(device);
            names.addElement(name);
        }
        // The canvas list is filled outside the lock.
        canvas.deviceNames.addElement(name);
    }

    public synchronized void inquiryCompleted(int discType) {
        // Cleared so connect and close do not cancel an inquiry that has ended.
        inquiring = false;
    }

    public void servicesDiscovered(int transID, ServiceRecord[] records) {
        synchronized (this) {
            if (closed || records.length == 0) {
                return;
            }
            // Only the first record is handed on, once.
            closed = true;
        }
        // Handed on outside the lock; after closed is set, no other record and no new device gets
        // through.
        canvas.onServiceRecord(records[0]);
    }

    public synchronized void serviceSearchCompleted(int transID, int respCode) {
        searchId = -1;
        // A search cancelled by close ends with another code and is not reported.
        if (respCode != SERVICE_SEARCH_COMPLETED && !closed) {
            System.out.println("No game found on that phone: " + respCode);
        }
    }
}
