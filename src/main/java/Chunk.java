import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A 256 px cell of the act with the objects that start in it. StageMap.updateChunks activates the
 * cells around the player, which puts their objects in Assets' active list.
 */
public final class Chunk {

    /**
     * The act's cells by column and row, or null for an act whose objects are all active.
     */
    public static Chunk[][] grid;

    private final Vector objects = new Vector();
    private boolean active;

    /**
     * Reads the act's object file: the grid's columns and rows (0 for no grid), then the objects.
     */
    public static void load(DataInputStream in) throws IOException {
        int cols = in.readByte();
        int rows = in.readByte();
        grid = null;
        if (cols == 0) {
            return;
        }
        grid = new Chunk[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                grid[i][j] = new Chunk();
            }
        }
        for (int n = in.readShort(); n > 0; n--) {
            Assets object = Assets.read(in);
            grid[object.x >> 8][object.y >> 8].objects.addElement(object);
        }
    }

    public void activate() {
        setActive(true);
    }

    public void setActive(boolean on) {
        if (active != on) {
            active = on;
            for (int i = 0; i < objects.size(); i++) {
                if (on) {
                    Assets.active.addElement(objects.elementAt(i));
                } else {
                    Assets.active.removeElement(objects.elementAt(i));
                }
            }
        }
    }

    /**
     * Takes all cells out, for a restart; those around the player come back with its next move.
     */
    public static void resetAll() {
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j].setActive(false);
                }
            }
        }
    }

    public static void unloadAll() {
        grid = null;
    }
}
