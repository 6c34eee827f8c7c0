package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

/**
 * The joining phone's side: it offers the game service at a btl2cap://localhost URL and waits for
 * the other phone to connect. Packets received go to receiveMessage.
 */
public final class BluetoothClient extends Link {

    private final String url;
    private L2CAPConnectionNotifier notifier;

    public BluetoothClient(MessageListener listener, String url) {
        super(listener);
        this.url = url;
        // url is set before the thread starts, because open reads it on that thread.
        new Thread(this).start();
    }

    /**
     * The link accepted here sends with the TransmitMTU that the service URL gives. BlueCove's
     * emulated stack takes a missing one as -1 and then refuses every send, so the default L2CAP
     * MTU is given where the URL has none.
     */
    L2CAPConnection open() throws IOException {
        String serviceUrl = url;
        // A TransmitMTU already in the URL is kept as given.
        if (url.indexOf(";TransmitMTU=") < 0) {
            serviceUrl = url + ";TransmitMTU=" + L2CAPConnection.DEFAULT_MTU;
        }
        L2CAPConnectionNotifier service = (L2CAPConnectionNotifier) Connector.open(serviceUrl);
        // close() may run while the service is opening, so the notifier is stored and closed is
        // checked under one lock; a close before this point is caught here, and one after it finds
        // the notifier to close.
        synchronized (this) {
            notifier = service;
            if (closed) {
                service.close();
                throw new IOException("Closed");
            }
        }
        return service.acceptAndOpen();
    }

    void deliver(byte[] packet) {
        listener.receiveMessage(packet);
    }

    /**
     * Closes the link and the service, so the phone is no longer offered.
     */
    public void close() {
        // super.close() sets closed first, so a later open() closes the service it opens.
        super.close();
        L2CAPConnectionNotifier service;
        synchronized (this) {
            service = notifier;
            notifier = null;
        }
        close(service);
    }
}
