// STAND-IN for an outside module: the online games catalog, which is not part of this program.
// It only shows a page saying the catalog cannot be reached and closes on a direction key.
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the online games catalog that the main menu's online entries open.
 */
public final class MediaPlayer {

    private static int width;
    private static int height;

    /**
     * True once the catalog was opened, so the menu offers to resume it.
     */
    private static boolean opened;

    public static void init(MIDlet midlet, String path, int w, int h) {
        width = w;
        height = h;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean hasHistory() {
        return opened;
    }

    public static void start(String text, int n) {
        opened = true;
    }

    public static void resume() {
    }

    /**
     * Draws the page: the catalog is not reachable.
     */
    public static void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        g.drawString("The online catalog cannot be reached.", width / 2, height / 2 - 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Press a direction key to go back.", width / 2, height / 2 + 4, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Returns true, meaning the catalog is closed, when a key was pressed (key is not 0): GameScreen
     * hands on the direction keys.
     */
    public static boolean handleKey(int key) {
        return key != 0;
    }
}
