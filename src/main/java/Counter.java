import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The act's rings: those placed in the act, read from its ring file, and those the player lost,
 * which scatter as bodies and vanish after a while.
 */
public final class Counter {

    /**
     * Frames that lost rings stay, and the frames after a scatter before they can be picked up.
     */
    private static final int LOST_TIME = 100;
    private static final int PICKUP_DELAY = 20;

    private static Image2 image;

    /**
     * The act's rings, top-left corners of 16 x 16 boxes, and which of them were picked up.
     */
    static int[] ringX, ringY;
    static boolean[] taken;

    /**
     * The lost rings, as TileMover bodies.
     */
    static Vector lost = new Vector();
    private static int lostTimer;
    private static int frame;

    public static void loadWorld(int world) {
        image = Image2.create(ResourceLoader.loadResource("/o/ring.png"));
    }

    /**
     * Reads the act's ring file: the count, then x and y of each ring.
     */
    public static void loadStage(String path) {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path + ".ring"));
            int n = in.readShort();
            ringX = new int[n];
            ringY = new int[n];
            taken = new boolean[n];
            for (int i = 0; i < n; i++) {
                ringX[i] = in.readShort();
                ringY[i] = in.readShort();
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void update() {
        frame++;
        if (lostTimer > 0 && --lostTimer == 0) {
            lost.removeAllElements();
        }
        for (int i = 0; i < lost.size(); i++) {
            ((TileMover) lost.elementAt(i)).moveWithCollision(1);
        }
    }

    public static void draw(GameGraphics g) {
        int src = (frame >> 2 & 3) << 4;
        int camX = StageMap.getCameraX();
        int camY = StageMap.getCameraY();
        for (int i = 0; i < ringX.length; i++) {
            if (!taken[i]) {
                g.drawRegion(image, 0, src, 16, 16, 0, ringX[i] - camX, ringY[i] - camY, 20);
            }
        }
        for (int i = 0; i < lost.size(); i++) {
            TileMover ring = (TileMover) lost.elementAt(i);
            g.drawRegion(image, 0, src, 16, 16, 0, ring.x - camX, ring.y - camY, 20);
        }
    }

    /**
     * Puts the act's rings back and drops the lost ones, for a restart.
     */
    public static void reset() {
        taken = new boolean[ringX.length];
        lost.removeAllElements();
        lostTimer = 0;
    }

    public static void unload() {
        image = null;
        ringX = ringY = null;
        taken = null;
        lost.removeAllElements();
    }

    /**
     * Picks up the rings inside the box, lost ones only once the pick-up delay is over; gives how
     * many.
     */
    public static int collect(int x, int y, int w, int h) {
        int count = 0;
        for (int i = 0; i < ringX.length; i++) {
            if (!taken[i] && ringX[i] + 16 > x && ringX[i] < x + w && ringY[i] + 16 > y && ringY[i] < y + h) {
                taken[i] = true;
                count++;
            }
        }
        for (int i = lost.size() - 1; i >= 0 && lostTimer < LOST_TIME - PICKUP_DELAY; i--) {
            TileMover ring = (TileMover) lost.elementAt(i);
            if (ring.x + 16 > x && ring.x < x + w && ring.y + 16 > y && ring.y < y + h) {
                lost.removeElementAt(i);
                count++;
            }
        }
        return count;
    }

    /**
     * Throws up to 16 lost rings from x, y, fanned out left and right.
     */
    public static void scatter(int x, int y, int count) {
        for (int i = 0; i < count && i < 16; i++) {
            lost.addElement(new TileMover(x, y, (i % 2 == 0 ? 1 : -1) * (1 + i / 2), -6 - i % 4 * 2, 16, 16));
        }
        lostTimer = LOST_TIME;
    }
}
