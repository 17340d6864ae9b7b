// SKELETON: compile-only placeholder, to be replaced whole.
public final class TileRegistry {
    public static TileRegistry get(int id) { return new TileRegistry(); }
    public Tile create() { return new Tile(); }
}
