package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two phones on BlueCove's emulated stack in this JVM: the MIDlet on one emulated device, and on
 * a second device the other phone, which speaks the game's messages over plain JSR-82 calls.
 */
public class BluetoothTest {

    private static final String UUID_TEXT = "4af244c22f8f46d6b8ba64595b0fd7e1";
    private BluetoothBoardCanvas canvas;

    @Before
    public void atMainMenu() throws Exception {
        // The MIDlet starts once per JVM, so the emulator setup is done only on the first test.
        if (Phone.canvas == null) {
            // The MIDlet's threads, and the links it starts, all use this phone's device.
            EmulatorTestsHelper.useThreadLocalEmulator();
            // Threads made later default to this stack, so the MIDlet's links use this phone's
            // device, not the peer's.
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        }
        canvas = Phone.start();
        Phone.waitForMenu(1);
    }

    /**
     * The other phone: it joins (offers the game service) or starts a game (connects to the
     * service found), then keeps every packet it receives.
     */
    static final class Peer implements Runnable {

        private final boolean joins;
        private L2CAPConnection link;
        String name;
        final Vector received = new Vector();

        Peer(boolean joins) {
            this.joins = joins;
        }

        public void run() {
            try {
                name = LocalDevice.getLocalDevice().getFriendlyName();
                if (joins) {
                    // Discoverable with GIAC so the MIDlet's inquiry lists this phone.
                    LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                    // 672 is the default L2CAP MTU, given as BluetoothClient does for the emulated
                    // stack.
                    L2CAPConnectionNotifier service = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" + UUID_TEXT + ";name=peer;TransmitMTU=672");
                    L2CAPConnection connection = service.acceptAndOpen();
                    // no other phone finds this service once the game is on
                    service.close();
                    connected(connection);
                } else {
                    String url = LocalDevice.getLocalDevice().getDiscoveryAgent().selectService(new UUID(UUID_TEXT, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                    connected((L2CAPConnection) Connector.open(url));
                }
                // connected has set link before this line on both paths.
                byte[] buffer = new byte[link.getReceiveMTU()];
                while (true) {
                    int length = link.receive(buffer);
                    byte[] packet = new byte[length];
                    System.arraycopy(buffer, 0, packet, 0, length);
                    // Vector is synchronized, so next can take packets from the test thread while
                    // this one adds them.
                    received.addElement(packet);
                }
            } catch (IOException e) {
            }
        }

        private synchronized void connected(L2CAPConnection connection) {
            link = connection;
            notifyAll();
        }

        synchronized void waitForLink() throws InterruptedException {
            long end = System.currentTimeMillis() + 60000;
            // wait releases the lock so connected can set link; the 60 s allows for the inquiry
            // and service search.
            while (link == null && System.currentTimeMillis() < end) {
                wait(100);
            }
            assertTrue("the phones did not connect", link != null);
        }

        /**
         * Waits for the next packet of this type and returns it past the type byte.
         */
        DataInputStream next(int type) throws IOException {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                if (received.size() > 0) {
                    byte[] packet = (byte[]) received.elementAt(0);
                    received.removeElementAt(0);
                    // A packet of another type is dropped, not kept for later.
                    if (packet[0] == type) {
                        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
                        // Skips the type byte.
                        in.readByte();
                        return in;
                    }
                } else {
                    Phone.sleep(10);
                }
            }
            throw new AssertionError("no message of type " + type);
        }

        void sendKey(int key) throws IOException {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Type 1 is a key: one type byte, then the key code as an int.
            out.writeByte(1);
            out.writeInt(key);
            link.send(buffer.toByteArray());
        }

        void sendPlacement(int coin, int point, int x, int y, int turn) throws IOException {
            link.send(Phone.placement(coin, point, x, y, turn));
        }
    }

    /**
     * The link is up once the canvas draws the board instead of WAITING.
     */
    private void waitForTheBoard() {
        long end = System.currentTimeMillis() + 15000;
        // Link sets restartPending once the connection is up.
        while (!canvas.restartPending) {
            assertTrue("the board is not shown", System.currentTimeMillis() < end);
            Phone.sleep(10);
        }
    }

    private void openLobby() {
        Phone.tap(canvas.screen.playButton);
        Phone.tap(canvas.screen.multiplayerButton);
        Phone.tap(canvas.screen.nfcButton);
        Phone.waitFor("screenState", 10);
    }

    /**
     * Touches a waiting coin of this phone and then the point, and checks what the other phone
     * receives.
     */
    private void placeAndCheck(Peer peer, int firstCoin, int point) throws IOException {
        Cell[] coins = Phone.coins();
        int[] boardX = (int[]) Phone.get("boardX");
        int[] boardY = (int[]) Phone.get("boardY");
        Phone.tap(coins[firstCoin].x, coins[firstCoin].y);
        int coin = Phone.getInt("selectedCoin");
        // coin / 9 is the side: coins 0 to 8 are one side, 9 to 17 the other.
        assertEquals(firstCoin / 9, coin / 9);
        Phone.tap(boardX[point], boardY[point]);
        // the press sends the selection, the release the move with its distance
        while (true) {
            DataInputStream in = peer.next(2);
            // & rather than && reads both bytes every time, so the ints that follow are read from
            // the right place.
            boolean same = in.readByte() == coin & in.readByte() == point;
            // The first int is skipped; the second is 0 for the selection alone and above 0 for
            // the move.
            in.readInt();
            if (same && in.readInt() > 0) {
                return;
            }
        }
    }

    @Test
    public void newGameFindsTheOtherPhoneAndPlacementsCrossBothWays() throws Exception {
        Peer peer = new Peer(true);
        EmulatorTestsHelper.runNewEmulatorStack(peer);
        openLobby();
        Phone.tap((Button) Phone.get("newGameButton"));
        long end = System.currentTimeMillis() + 60000;
        // peer.name is set on the peer's thread once it starts; until then nothing can match.
        while (peer.name == null || !canvas.deviceNames.contains(peer.name)) {
            assertTrue("the other phone is not listed", System.currentTimeMillis() < end);
            Phone.sleep(50);
        }
        // the list's rows are 42 px apart from y 355
        Phone.tap(180, 640 - 285 + 20 + 42 * canvas.deviceNames.indexOf(peer.name));
        peer.waitForLink();
        Phone.waitFor("screenState", 5);
        waitForTheBoard();
        // Waits for the same frame as GameTest.touchToStart before the touch.
        Phone.waitPast("frameCounter", 16);
        Phone.tap(180, 320);
        Phone.waitFor("screenState", 1);
        // The touch that starts the game reaches the other phone as key 5.
        assertEquals(Canvas.KEY_NUM5, peer.next(1).readInt());

        // Coin 8 belongs to this phone's side, which moves first.
        placeAndCheck(peer, 8, 4);
        Phone.waitFor("turn", 1);
        int[] boardY = (int[]) Phone.get("boardY");
        // Coin 9, the other side's first, moves from (180, boardY[16]) to point 16 in one step,
        // with turn 1.
        peer.sendPlacement(9, 16, 180, boardY[16], 1);
        Phone.waitFor("turn", 0);
        assertEquals(16, Phone.coins()[9].index);
        Phone.tap((Button) Phone.get("homeButton"));
        Phone.waitForMenu(1);
    }

    @Test
    public void joinWaitsForTheOtherPhoneAndPlacementsCrossBothWays() throws Exception {
        openLobby();
        Phone.tap((Button) Phone.get("joinButton"));
        Phone.waitFor("screenState", 5);
        Peer peer = new Peer(false);
        // The peer runs on a second emulated device of its own.
        EmulatorTestsHelper.runNewEmulatorStack(peer);
        peer.waitForLink();
        waitForTheBoard();
        Phone.waitPast("frameCounter", 16);
        // the phone that started the game touches its banner, and this one starts too
        peer.sendKey(Canvas.KEY_NUM5);
        Phone.waitFor("screenState", 1);

        int[] boardY = (int[]) Phone.get("boardY");
        // Coin 0 to point 4 with turn 0; the other phone moves first here.
        peer.sendPlacement(0, 4, 180, boardY[4], 0);
        Phone.waitFor("turn", 1);
        assertEquals(4, Phone.coins()[0].index);
        placeAndCheck(peer, 9, 16);
        Phone.waitFor("turn", 0);
        // Home on the other phone takes this one back to the menu as well
        peer.sendKey(canvas.keyRight);
        Phone.waitForMenu(1);
    }
}
