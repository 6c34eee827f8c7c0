package unnamed;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * The side that picked a device: it connects to the service record found there. Packets received
 * go to receiveBytes.
 */
public final class ServiceConnector extends Link {

    private String url;

    public ServiceConnector(MessageListener listener) {
        super(listener);
    }

    /**
     * security is a ServiceRecord security level; 0 asks for no authentication and no encryption.
     */
    public void connect(ServiceRecord record, int security) {
        // false means this side does not need to be master; url is set before the thread starts,
        // as open reads it there.
        url = record.getConnectionURL(security, false);
        new Thread(this).start();
    }

    L2CAPConnection open() throws IOException {
        // Blocks on the link's thread until the other phone accepts.
        return (L2CAPConnection) Connector.open(url);
    }

    void deliver(byte[] packet) {
        listener.receiveBytes(packet);
    }
}
