/**
 * The tiles by collision id: -1 solid, 0 empty, 1 slope rising to the right, 2 slope falling to
 * the right.
 */
public final class TileRegistry {

    private static final TileRegistry[] entries = {new TileRegistry(0), new TileRegistry(0), new TileRegistry(1),
            new TileRegistry(-1)};

    private final Tile tile;

    private TileRegistry(int slope) {
        tile = new Tile(slope);
    }

    public static TileRegistry get(int id) {
        return entries[id + 1];
    }

    /**
     * Gives the entry's tile; a tile holds no state, so all cells of an id share it.
     */
    public Tile create() {
        return tile;
    }
}
