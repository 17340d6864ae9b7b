// SKELETON: compile-only placeholder, to be replaced whole.
public final class Displacement {
    public int dx;
    public int dy;
}
