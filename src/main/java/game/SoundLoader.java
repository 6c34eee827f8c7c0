/*
 * Background thread that creates the canvas's shared sound player from a bundled WAV resource,
 * then realizes and prefetches it so that playback does not wait for loading.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundLoader extends Thread {

    private final BluetoothBoardCanvas canvas;

    SoundLoader(BluetoothBoardCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        try {

            // Loads only when no player exists yet; failures are swallowed and can leave a player
            // on the canvas that was never prefetched.
            if (canvas.soundPlayer == null) {
                InputStream is = getClass().getResourceAsStream("/res/sounds/iconCatched.wav");
                canvas.soundPlayer = Manager.createPlayer(is, "audio/X-wav");
                // realize and prefetch are skipped when the player is already started.
                if (canvas.soundPlayer.getState() != Player.STARTED) {
                    canvas.soundPlayer.realize();
                    canvas.soundPlayer.prefetch();
                }
            }
        } catch (Exception e) {
        }
    }
}
