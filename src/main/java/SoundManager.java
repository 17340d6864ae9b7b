// SKELETON: compile-only placeholder, to be replaced whole.
import java.util.Vector;
public final class SoundManager {
    public static SoundManager player;
    public static boolean soundOn;
    public static int volume;
    public static Vector queue = new Vector();
    public static boolean playing;
    public boolean isPlaying() { return false; }
    public static void play(String path, boolean loop) { }
    public static void stop() { }
}
