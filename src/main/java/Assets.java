// SKELETON: compile-only placeholder, to be replaced whole.
public class Assets {
    public static String[] files = new String[0];
    public int x, y, vx, vy, width, height;
    public Assets(int type) { }
    public void initBounds(int x, int y, int w, int h, int n) { }
    public void render(PlayerCharacter player, int frame) { }
    public void handleEvent(GameGraphics g) { }
    public static void load(int stage) { }
    public static boolean loadStep() { return true; }
    public static void loadStage(String path) { }
    public static void update() { }
    public static void draw(GameGraphics g) { }
    public static int limitLeft() { return 0; }
    public static int limitRight() { return 0; }
    public static int limitBottom() { return 0; }
    public static void reset() { }
    public static void unload(boolean images) { }
}
