import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 400 x 240 back buffer the game paints into. While both fields are null, the canvas paints
 * straight to the screen.
 */
public final class ScreenBuffer {

    public static Image image;
    public static Graphics graphics;
}
