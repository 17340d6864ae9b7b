// SKELETON: compile-only placeholder, to be replaced whole.
public final class Counter {
    public static void loadWorld(int world) { }
    public static void loadStage(String path) { }
    public static void update() { }
    public static void draw(GameGraphics g) { }
    public static void reset() { }
    public static void unload() { }
    public static int collect(int x, int y, int w, int h) { return 0; }
    public static void scatter(int x, int y, int count) { }
}
