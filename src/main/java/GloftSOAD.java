/*
 * Runs the game: the first startApp creates, starts and shows the canvas, and every startApp,
 * including a resume, calls showNotify, while pauseApp calls hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and starts its loop.
 */
public final class GloftSOAD extends MIDlet {

    public static GloftSOAD instance;

    private ResourceLoader canvas;

    public GloftSOAD() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new ResourceLoader();
            canvas.start();
            Display.getDisplay(this).setCurrent(canvas);
        }
        canvas.showNotify();
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        // destroyApp can come before any startApp, when there is no canvas yet.
        if (canvas != null) {
            canvas.stop();
        }
    }
}
