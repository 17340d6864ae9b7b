/**
 * A touch area. The canvas hands it every pointer event while it is registered with
 * {@link ResourceLoader#add}.
 */
public class Button {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private boolean touched;
    private boolean dragged;
    private boolean released;
    private boolean clicked;

    public Button(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    /**
     * True while the finger is down on the button and has not moved.
     */
    public final boolean isTouched() {
        return touched;
    }

    /**
     * True while the finger has moved and is still on the button.
     */
    public final boolean isDragged() {
        return dragged;
    }

    /**
     * True once the finger was lifted on the button, until {@link #reset} or the next touch.
     */
    public final boolean isReleased() {
        return released;
    }

    /**
     * True in the frame in which the finger was lifted on the button, until {@link #clearClick}.
     */
    public final boolean isClicked() {
        return clicked;
    }

    public final void clearClick() {
        clicked = false;
    }

    public final void reset() {
        touched = false;
        dragged = false;
        released = false;
        clicked = false;
    }

    final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    /**
     * Takes a pointer event from the canvas: {@link ResourceLoader#PRESS}, DRAG or RELEASE.
     */
    void pointerEvent(int event, int px, int py) {
        if (event == ResourceLoader.PRESS) {
            released = false;
            dragged = false;
            touched = contains(px, py);
        } else if (event == ResourceLoader.DRAG) {
            touched = false;
            dragged = contains(px, py);
        } else {
            released = (touched || dragged) && contains(px, py);
            clicked = released;
            touched = false;
            dragged = false;
        }
    }

    void endFrame() {
        clicked = false;
    }
}
