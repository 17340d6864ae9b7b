/*
 * Forwards each drawing call unchanged to the lcdui Graphics it holds, so all game code paints
 * through one object; drawRegion also unwraps an Image2 to its lcdui Image.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Wraps the lcdui Graphics that the game paints with.
 */
public final class GameGraphics {

    /**
     * Public so that text and triangle drawing can call lcdui directly; assigning another Graphics
     * redirects every later call.
     */
    public Graphics graphics;

    public GameGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public int getColor() {
        return graphics.getColor();
    }

    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    /**
     * The one radius serves as both arc width and arc height, so the corners are round rather than
     * elliptical.
     */
    public void fillRoundRect(int x, int y, int w, int h, int radius) {
        graphics.fillRoundRect(x, y, w, h, radius, radius);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRegion(Image2 image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image.image, srcX, srcY, w, h, transform, x, y, anchor);
    }
}
