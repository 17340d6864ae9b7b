// SKELETON: compile-only placeholder, to be replaced whole.
public class Tile {
    public int surfaceY(int localX) { return 0; }
    public Displacement bounce(int vx, int vy) { return new Displacement(); }
}
