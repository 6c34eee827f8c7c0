package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connection;

/**
 * One L2CAP link to the other phone. It is opened on a thread of its own, so the caller is not
 * blocked, then tells the listener that the link is up and hands it every packet received until
 * the link is closed.
 */
abstract class Link implements Runnable {

    final MessageListener listener;
    private L2CAPConnection connection;
    /**
     * Written under the lock in close and run; run's catch reads it to keep the end of a closed
     * link quiet.
     */
    boolean closed;

    Link(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the connection. It runs on the link's thread and may wait for the other phone.
     */
    abstract L2CAPConnection open() throws IOException;

    /**
     * Hands one received packet to the listener.
     */
    abstract void deliver(byte[] packet);

    public final void run() {
        try {
            L2CAPConnection link = open();
            // close may have run while open waited; the link that opens after it is closed at
            // once, not kept.
            synchronized (this) {
                if (closed) {
                    close(link);
                    return;
                }
                connection = link;
            }
            String name = null;
            try {
                // A failed name lookup leaves name null, which is passed on as is.
                name = RemoteDevice.getRemoteDevice(link).getFriendlyName(false);
            } catch (IOException e) {
            }
            listener.setPlayerName(name);
            listener.setRestartPending(true);
            // Sized to the receive MTU, the largest packet this link takes, so no packet is cut
            // short.
            byte[] buffer = new byte[link.getReceiveMTU()];
            while (true) {
                int length = link.receive(buffer);
                // Copied because buffer is reused for the next receive.
                byte[] packet = new byte[length];
                System.arraycopy(buffer, 0, packet, 0, length);
                deliver(packet);
            }
        } catch (IOException e) {
            // Closing the link ends receive with an IOException; that is the normal end and not
            // printed.
            if (!closed) {
                System.out.println("Bluetooth link ended: " + e.getMessage());
            }
        }
    }

    /**
     * Sends one packet. A link that is not up, or is closed, throws IOException.
     */
    public final void send(byte[] data) throws IOException {
        // Read once, so the null check and the send use the same connection.
        L2CAPConnection link = connection;
        if (link == null) {
            throw new IOException("Not connected");
        }
        link.send(data);
    }

    public void close() {
        L2CAPConnection link;
        synchronized (this) {
            closed = true;
            link = connection;
            connection = null;
        }
        close(link);
    }

    /**
     * Closes a connection or service, if there is one; a failure to close is not reported.
     */
    static void close(Connection connection) {
        // null is allowed, for a link or service never opened.
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }
}
