import java.io.InputStream;

import javax.microedition.media.Manager;

/**
 * Music and sound effects: plays /<id>.wav through MMAPI, one player at a time. A machine with
 * no audio line throws from MMAPI; that is caught and the game goes on silently.
 * (javax.microedition.media.Player is written out in full: our hero class is called Player.)
 */
public final class Sound {
    private static javax.microedition.media.Player player;

    static void play(int id, boolean loop) {
        stop();
        try {
            InputStream in = Sound.class.getResourceAsStream("/" + id + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            if (loop) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable t) {
            stop();
        }
    }

    static void stop() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Throwable t) {
                // no audio: nothing to stop
            }
            player = null;
        }
    }
}
