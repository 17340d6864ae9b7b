import javax.microedition.lcdui.Image;

/**
 * An image; a mutable one also holds the graphics that draw into it.
 */
public final class Image2 {

    public Image image;
    public GameGraphics graphics;

    private Image2(Image image) {
        this.image = image;
    }

    /**
     * Creates a mutable image of the given size.
     */
    public static Image2 create(int w, int h) {
        Image2 result = new Image2(Image.createImage(w, h));
        result.graphics = new GameGraphics(result.image.getGraphics());
        return result;
    }

    /**
     * Wraps a loaded image; null, for a resource that could not be loaded, gives null.
     */
    public static Image2 create(Image image) {
        return image == null ? null : new Image2(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
