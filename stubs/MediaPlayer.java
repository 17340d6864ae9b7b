// SKELETON: compile-only placeholder, to be replaced whole.
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
public final class MediaPlayer {
    public static void init(MIDlet midlet, String path, int w, int h) { }
    public static boolean isSupported() { return true; }
    public static boolean hasHistory() { return false; }
    public static void start(String text, int n) { }
    public static void resume() { }
    public static void paint(Graphics g) { }
    public static boolean handleKey(int key) { return true; }
}
