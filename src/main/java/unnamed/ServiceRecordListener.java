package unnamed;

import javax.bluetooth.ServiceRecord;

/**
 * Takes the game service found on the device that the player picked.
 */
public interface ServiceRecordListener {

    /**
     * getConnectionURL on the record gives the URL that ServiceConnector opens.
     */
    void onServiceRecord(ServiceRecord record);
}
