package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {

    @Test
    public void a_startShowsTheSplashThenTheMainMenu() {
        BluetoothBoardCanvas canvas = Phone.launch();
        // Right after launch, the canvas and its screen both show state 0 with the splash logo
        // loaded.
        assertEquals(0, canvas.screenState);
        assertEquals(0, canvas.screen.state);
        assertNotNull(canvas.screen.logoImage);
        Phone.waitForMenu(1);
        // the splash images are dropped and the menu background loaded in their place
        assertNull(canvas.screen.logoImage);
        assertEquals(360, canvas.screen.background.getWidth());
        assertNotNull(canvas.screen.playButton.images[0]);
    }

    @Test
    public void b_exitFromTheMenuEndsTheMidlet() {
        BluetoothBoardCanvas canvas = Phone.start();
        assertSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
        Phone.tap(canvas.screen.exitButton);
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the emulator reports another MIDlet as current.
        while (MIDletBridge.getCurrentMIDlet() == canvas.midlet && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
        // the phone has taken the MIDlet down and shows its own launcher
        assertNotSame(canvas.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
