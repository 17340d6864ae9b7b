/**
 * One animated sprite of a {@link CloudGenerator} sheet.
 */
public final class CloudSprite {

    private final CloudGenerator sheet;
    private int animation;
    private int position;
    private boolean looping;

    CloudSprite(CloudGenerator sheet, int animation, boolean loop, int position) {
        this.sheet = sheet;
        this.animation = animation;
        looping = loop;
        this.position = position;
    }

    /**
     * Selects an animation; another than the current one starts from its first frame.
     */
    public void setFrame(int animation) {
        if (animation != this.animation) {
            this.animation = animation;
            position = 0;
        }
    }

    /**
     * Draws the current frame centred on x, y and steps to the next; at the end a looping
     * animation starts over, another stays on its last frame.
     */
    public void draw(GameGraphics g, int x, int y) {
        int[] frames = sheet.animations[animation];
        g.drawRegion(sheet.image, 0, frames[position] * sheet.height, sheet.width, sheet.height, 0, x, y, 3);
        if (position < frames.length - 1) {
            position++;
        } else if (looping) {
            position = 0;
        }
    }

    public void restart() {
        position = 0;
    }

    public void setLooping(boolean loop) {
        looping = loop;
    }
}
