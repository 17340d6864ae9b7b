// SKELETON: compile-only placeholder, to be replaced whole.
public final class CloudSprite {
    public void setFrame(int animation) { }
    public void draw(GameGraphics g, int x, int y) { }
    public void restart() { }
    public void setLooping(boolean loop) { }
}
