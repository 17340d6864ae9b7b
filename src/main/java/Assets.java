import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * An object of the act: an enemy (type 0) or the goal (type 1). The statics hold the act's objects,
 * the active ones that update and draw, and the object images of the stage.
 */
public class Assets {

    /**
     * Object images by stage; an object's type is the index of its image.
     */
    private static final String[][] stageFiles = {{"/o/enemy1.png", "/o/goal.png"}, {"/o/enemy2.png", "/o/goal.png"},
            {"/o/enemy5.png", "/o/goal.png"}, {"/o/enemy2.png", "/o/goal.png"}};

    public static String[] files;
    private static Image2[] images;

    /**
     * Number of files that loadStep has gone through.
     */
    private static int loaded;

    static Vector all = new Vector();
    static Vector active = new Vector();
    private static int frame;

    public int x, y, vx, vy, width, height;
    final int type;

    /**
     * Start position and how far an enemy walks to each side of it.
     */
    private int startX, startY, range;

    boolean defeated;

    public Assets(int type) {
        this.type = type;
    }

    public void initBounds(int x, int y, int w, int h, int n) {
        this.x = startX = x;
        this.y = startY = y;
        width = w;
        height = h;
        range = n;
    }

    /**
     * Puts the object back as the act starts.
     */
    private void restart() {
        x = startX;
        y = startY;
        vx = range == 0 ? 0 : -1;
        defeated = false;
    }

    /**
     * One frame of the object: an enemy walks to and fro. Touching the player, the goal ends the
     * act; an enemy that the player falls on is defeated, otherwise it hurts the player.
     */
    public void step(PlayerCharacter player, int frame) {
        if (defeated) {
            return;
        }
        x += vx;
        if (x <= startX - range || x >= startX + range) {
            vx = -vx;
        }
        if (player.x + player.width <= x || player.x >= x + width || player.y + player.height <= y
                || player.y >= y + height) {
            return;
        }
        if (type == 1) {
            GameScreen.endAct();
        } else if (player.vy > 0 && player.y + player.height < y + height / 2) {
            defeated = true;
            player.bounce();
            player.addScore(100);
        } else if (!player.isInvincible()) {
            player.hurt(x + width / 2);
        }
    }

    /**
     * Draws the object; an enemy faces the way it walks.
     */
    public void paint(GameGraphics g) {
        if (!defeated) {
            g.drawRegion(images[type], 0, 0, width, height, vx > 0 ? 2 : 0, x - StageMap.getCameraX(),
                    y - StageMap.getCameraY(), 20);
        }
    }

    /**
     * Starts loading the object images of the stage; images kept from the same stage are not read
     * again.
     */
    public static void load(int stage) {
        files = stageFiles[stage];
        if (images == null) {
            images = new Image2[files.length];
        }
        loaded = 0;
    }

    /**
     * Loads one object image; true once all are loaded.
     */
    public static boolean loadStep() {
        if (images[loaded] == null) {
            images[loaded] = Image2.create(ResourceLoader.loadResource(files[loaded]));
        }
        return ++loaded == files.length;
    }

    /**
     * Reads one object of the act's object file (type, x, y, walking range) into the act's objects.
     */
    static Assets read(DataInputStream in) throws IOException {
        Assets object = new Assets(in.readByte());
        object.initBounds(in.readShort(), in.readShort(), images[object.type].getWidth(),
                images[object.type].getHeight(), in.readShort());
        object.restart();
        all.addElement(object);
        return object;
    }

    /**
     * Reads the objects of an act without a chunk grid; all of them stay active.
     */
    public static void loadStage(String path) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path + ".modobj"));
            in.readShort();
            for (int n = in.readShort(); n > 0; n--) {
                active.addElement(read(in));
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void update() {
        frame++;
        for (int i = 0; i < active.size(); i++) {
            ((Assets) active.elementAt(i)).step(GameScreen.player, frame);
        }
    }

    public static void draw(GameGraphics g) {
        for (int i = 0; i < active.size(); i++) {
            ((Assets) active.elementAt(i)).paint(g);
        }
    }

    public static int limitLeft() {
        return 0;
    }

    public static int limitRight() {
        return StageMap.getInstance().getPixelWidth();
    }

    public static int limitBottom() {
        return StageMap.getInstance().getPixelHeight();
    }

    /**
     * Puts every object of the act back, for a restart.
     */
    public static void reset() {
        for (int i = 0; i < all.size(); i++) {
            ((Assets) all.elementAt(i)).restart();
        }
    }

    public static void unload(boolean unloadImages) {
        all.removeAllElements();
        active.removeAllElements();
        if (unloadImages) {
            images = null;
        }
    }
}
