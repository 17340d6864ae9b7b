/**
 * A change of a body's velocity, as {@link Tile#bounce} gives it: dx is added to the horizontal
 * speed, dy becomes the vertical speed.
 */
public final class Displacement {

    public int dx;
    public int dy;

    public Displacement(int dx, int dy) {
        this.dx = dx;
        this.dy = dy;
    }
}
