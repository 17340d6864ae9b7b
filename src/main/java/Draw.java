// SKELETON: compile-only placeholder, to be replaced whole.
public final class Draw {
    public static int menuScroll;
    public static int stepTowards;
    public static Image2 stageMapImage;
    public static String[] loadTextFile(String path) { return null; }
    public static String[] wrapText(String s, int width) { return null; }
    public static void drawText(GameGraphics g, String s, int x, int y, int anchor) { }
    public static void drawTextColored(GameGraphics g, String s, int x, int y, int anchor, int color) { }
    public static void fillBox(GameGraphics g, int x, int y, int w, int h) { }
    public static void clipRect(GameGraphics g, int x, int y, int w, int h) { }
    public static void drawRegion(GameGraphics g, Image2 image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) { }
    public static void drawImage(GameGraphics g, Image2 image, int x, int y, int anchor) { }
    public static int textWidth(int font, String s) { return 0; }
    public static void drawArrow(GameGraphics g, int x, int y, boolean upOrLeft, boolean horizontal) { }
    public static void drawPrompt(GameGraphics g, int x, int y) { }
    public static void drawLines(GameGraphics g, String[] lines, int x, int y, int w, int h) { }
    public static void drawLinesScrolled(GameGraphics g, String[] lines, int x, int y, int w, int h, boolean scroll) { }
    public static void resetText() { }
    public static void updateText() { }
    public static int moveTowards(int value, int target, int minStep, int divisor) { return target; }
    public static int sin(int degrees) { return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 100 + 0.5); }
    public static int cos(int degrees) { return (int) Math.floor(Math.cos(Math.toRadians(degrees)) * 100 + 0.5); }
    public static String join(String a, String b) { return a + b; }
}
