/*
 * Plays one MIDI track at a time: play first stops any current player, keeping its media time,
 * then loads /<track>.mid, sets its volume and starts it. Any failure leaves no player and playing
 * false.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's tracks through javax.microedition.media at the volume in settings[4]; a
 * missing or unplayable track stays silent.
 */
public class SoundManager {
    /**
     * The track last asked for; it is set even when the track's resource is absent.
     */
    public static int pendingTrack = -1;
    public static boolean playing;
    public static long mediaTime;

    private static Player player;

    public static void play(int track) {
        stopAll();
        pendingTrack = track;
        try {
            java.io.InputStream in = SoundManager.class.getResourceAsStream("/" + track + ".mid");
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null && ManagerEngine.settings != null) {
                // The level is settings[4] times ten, so a setting of 7 gives 70.
                volume.setLevel(ManagerEngine.settings[4] * 10);
            }
            player.start();
            playing = true;
        } catch (Exception e) {
            player = null;
            playing = false;
        }
    }

    public static void stopAll() {
        Player current = player;
        // The field is cleared before close, so a failing close still leaves no player held.
        player = null;
        playing = false;
        if (current != null) {
            try {
                mediaTime = current.getMediaTime();
                current.close();
            } catch (Exception e) {
            }
        }
    }
}
