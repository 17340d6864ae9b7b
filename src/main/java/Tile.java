/**
 * The shape of a 32 px collision tile: a slope rising to the right (1), falling to the right (-1),
 * or none (0) for solid and empty tiles.
 */
public final class Tile {

    private final int slope;

    Tile(int slope) {
        this.slope = slope;
    }

    /**
     * Gives the height of the surface at localX inside the tile, 0 at the top to 31 at the bottom.
     */
    public int surfaceY(int localX) {
        return slope > 0 ? 31 - localX : slope < 0 ? localX : 0;
    }

    /**
     * Bounces a body off the slope. vx, vy is the body's velocity reversed; the result turns the
     * velocity into its mirror image across the 45 degree surface, a quarter slower.
     */
    public Displacement bounce(int vx, int vy) {
        return new Displacement(vx + slope * vy * 3 / 4, slope * vx * 3 / 4);
    }
}
