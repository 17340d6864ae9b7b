import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the music and effect tracks through the MIDP media API, one track at a time.
 */
public final class SoundManager implements PlayerListener {

    /**
     * The current track, or null before the first one.
     */
    public static SoundManager player;

    /**
     * Sound setting; while false nothing is played.
     */
    public static boolean soundOn;

    /**
     * Volume level, 0 to 100, applied to each new track.
     */
    public static int volume;

    /**
     * True from the start of the current track until it ends or is stopped.
     */
    public static boolean playing;

    /**
     * The file this track plays.
     */
    final String path;

    private Player media;

    private SoundManager(String path) {
        this.path = path;
    }

    public boolean isPlaying() {
        return this == player && playing;
    }

    /**
     * Starts the track at path, MIDI for ".mid" and WAV otherwise, looping when asked. A file that
     * cannot be played leaves sound silent.
     */
    public static void play(String path, boolean loop) {
        if (!soundOn) {
            return;
        }
        stop();
        SoundManager track = player = new SoundManager(path);
        playing = true;
        try {
            track.media = Manager.createPlayer("".getClass().getResourceAsStream(path),
                    path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
            track.media.realize();
            VolumeControl control = (VolumeControl) track.media.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
            if (loop) {
                track.media.setLoopCount(-1);
            }
            track.media.addPlayerListener(track);
            track.media.start();
        } catch (Exception e) {
            System.out.println("cannot play " + path + ": " + e);
            playing = false;
        }
    }

    /**
     * Stops and closes the current track.
     */
    public static void stop() {
        playing = false;
        if (player != null && player.media != null) {
            player.media.close();
            player.media = null;
        }
    }

    /**
     * Marks the track as ended when its player reaches the end.
     */
    public void playerUpdate(Player p, String event, Object data) {
        if (this == player && END_OF_MEDIA.equals(event)) {
            playing = false;
        }
    }
}
