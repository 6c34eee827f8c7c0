package unnamed;

/**
 * What a link to the other phone reports to the game: each packet received, the other phone's
 * name and that the link is up.
 */
public interface MessageListener {

    /**
     * One packet received by the joining side's link.
     */
    void receiveMessage(byte[] data);

    /**
     * One packet received by the connecting side's link.
     */
    void receiveBytes(byte[] data);

    /**
     * name is null when the other phone's name could not be read.
     */
    void setPlayerName(String name);

    /**
     * Link passes true once the connection is up.
     */
    void setRestartPending(boolean restart);
}
