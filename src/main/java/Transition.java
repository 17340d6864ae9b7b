// SKELETON: compile-only placeholder, to be replaced whole.
public final class Transition {
    public static void draw(GameGraphics g, int w, int h) { }
    public static void selectPrevious() { }
    public static void selectNext() { }
    public static int pollResult() { return 0; }
    public static void pause() { }
    public static void resume() { }
    public static void drawButton(GameGraphics g, int x, int y, int w, int h, int radius, int index) { }
}
