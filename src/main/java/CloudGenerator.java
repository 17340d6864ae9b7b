// SKELETON: compile-only placeholder, to be replaced whole.
public final class CloudGenerator {
    public CloudGenerator(String path) { }
    public CloudGenerator(Image2 image, String path) { }
    public CloudSprite createSprite(int animation, boolean loop, int startFrame) { return new CloudSprite(); }
    public CloudSprite build() { return new CloudSprite(); }
}
