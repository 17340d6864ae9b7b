/**
 * A touch area that holds a key bit down while the finger is on it.
 */
public final class Panel extends Button {

    private final int key;
    private boolean holding;

    public Panel(int x, int y, int w, int h, int key) {
        super(x, y, w, h);
        this.key = key;
    }

    /**
     * Presses the key when the finger comes onto the panel and lets it go when the finger leaves.
     */
    void pointerEvent(int event, int px, int py) {
        super.pointerEvent(event, px, py);
        boolean down = isTouched() || isDragged();
        if (down && !holding) {
            Fade.press(key);
        } else if (!down && holding) {
            Fade.release(key);
        }
        holding = down;
    }
}
