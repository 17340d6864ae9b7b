// SKELETON: compile-only placeholder, to be replaced whole.
public final class HudPainter {
    public static int elapsed;
    public static void addTime(int ms) { }
    public static void reset() { }
    public static void unload() { }
}
