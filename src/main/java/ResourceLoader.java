import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen game canvas and its loop: {@link GameScreen#init} once, then about 20 frames a
 * second of input, {@link GameScreen#update} and paint. Also loads resources, saves records and
 * hands pointer events to the registered touch widgets.
 */
public final class ResourceLoader extends Canvas implements Runnable {

    static final int PRESS = 0;
    static final int DRAG = 1;
    static final int RELEASE = 2;

    /**
     * Folder of the online catalog's files, handed to {@link MediaPlayer#init}.
     */
    public static String mediaPath = "/media/";

    private static ResourceLoader instance;

    /**
     * The touch widgets, {@link Button}s and {@link Pointer}s, that get pointer events.
     */
    private static final Vector widgets = new Vector();

    /**
     * The graphics the current frame paints with.
     */
    private static GameGraphics screenGraphics;

    private static final Object lock = new Object();
    private boolean running;

    /**
     * Set while the MIDlet is paused or the canvas hidden; the loop updates nothing then.
     */
    private boolean paused;

    public ResourceLoader() {
        setFullScreenMode(true);
        instance = this;
        ScreenBuffer.graphics = (ScreenBuffer.image = Image.createImage(400, 240)).getGraphics();
    }

    public static void add(Object widget) {
        widgets.addElement(widget);
    }

    public static void remove(Object widget) {
        widgets.removeElement(widget);
    }

    /**
     * Loads an image resource, or gives null when it cannot be read.
     */
    public static Image loadResource(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes the bytes as the one record of the named record store.
     */
    public static void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the loop and the MIDlet.
     */
    public static void quit() {
        if (instance != null) {
            instance.stop();
        }
        if (GloftSOAD.instance != null) {
            GloftSOAD.instance.notifyDestroyed();
        }
    }

    public static GameGraphics getGraphics() {
        return screenGraphics;
    }

    void start() {
        running = true;
        new Thread(this).start();
    }

    void stop() {
        running = false;
    }

    public void run() {
        synchronized (lock) {
            GameScreen.init();
        }
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * One frame's update. Input that arrived since the last frame is in {@link Fade} and the
     * widgets; what went down or up this frame is cleared afterwards.
     */
    void tick() {
        synchronized (lock) {
            if (paused) {
                return;
            }
            GameScreen.update();
            Fade.endFrame();
            for (int i = 0; i < widgets.size(); i++) {
                if (widgets.elementAt(i) instanceof Button) {
                    ((Button) widgets.elementAt(i)).endFrame();
                }
            }
        }
    }

    /**
     * Paints the frame into the back buffer and shows it, or, while there is none, straight to
     * the screen.
     */
    protected void paint(Graphics g) {
        synchronized (lock) {
            if (ScreenBuffer.image != null) {
                GameScreen.paint(screenGraphics = new GameGraphics(ScreenBuffer.graphics));
                g.drawImage(ScreenBuffer.image, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                GameScreen.paint(screenGraphics = new GameGraphics(g));
            }
        }
    }

    protected void hideNotify() {
        synchronized (lock) {
            paused = true;
            GameScreen.onPause();
        }
    }

    protected void showNotify() {
        synchronized (lock) {
            paused = false;
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (lock) {
            Fade.press(keyBits(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (lock) {
            Fade.release(keyBits(keyCode));
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerEvent(PRESS, x, y);
    }

    protected void pointerDragged(int x, int y) {
        pointerEvent(DRAG, x, y);
    }

    protected void pointerReleased(int x, int y) {
        pointerEvent(RELEASE, x, y);
    }

    private static void pointerEvent(int event, int x, int y) {
        synchronized (lock) {
            for (int i = 0; i < widgets.size(); i++) {
                Object widget = widgets.elementAt(i);
                if (widget instanceof Button) {
                    ((Button) widget).pointerEvent(event, x, y);
                } else {
                    ((Pointer) widget).pointerEvent(event, x, y);
                }
            }
        }
    }

    /**
     * Turns a MIDP key code into the key bits of {@link Fade}: the arrows, fire, the digits 1 to 9,
     * the right soft key, and one bit for every other key.
     */
    private static int keyBits(int keyCode) {
        switch (keyCode) {
            case -1:
                return 4;
            case -2:
                return 8;
            case -3:
                return 16;
            case -4:
                return 32;
            case -5:
                return 64;
            case -7:
                return 524288;
            default:
                return keyCode >= '1' && keyCode <= '9' ? 128 << keyCode - '1' : 65536;
        }
    }
}
