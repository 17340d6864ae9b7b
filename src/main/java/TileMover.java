/**
 * Invisible box moved by its own velocity against a 32-pixel tile grid; stepping and painting
 * do nothing.
 */
final class TileMover extends Assets
{
    /**
     * The velocity is stored in fields directly, while position and size go through initBounds.
     */
    public TileMover(int x, int y, int vx, int vy, int w, int h)
    {
        super(-1);
        this.vx = vx;
        this.vy = vy;
        initBounds(x, y, w, h, 0);
    }

    @Override
    public final void step(PlayerCharacter player, int frame)
    {
    }

    @Override
    public final void paint(GameGraphics g)
    {
    }

    /**
     * Each call first adds 2 to vy, then resolves the vertical move along the centre column and
     * then the horizontal move along the centre row, using the y left by the vertical pass. Tiles
     * are 32 pixels, so r << 5 is r * 32.
     */
    public final boolean moveWithCollision(int deltaTime)
    {
        vy += 2;

        StageMap map = StageMap.getInstance();

        boolean collidedX = false;
        boolean collidedY = false;

        // Scans one column, under the centre, from the bottom edge's row to the row the bottom
        // would reach; for example, by 60 and vy 10 give rows 1 and 2.
        if (vy > 0)
        {
            int cx = x + width / 2;
            int by = y + height;

            int startCol = cx / 32;
            int startRow = by / 32;
            int endCol   = cx / 32;
            int endRow   = (by + vy) / 32;

            outer:
            for (int col = startCol; col <= endCol; col++) {
                for (int r = startRow; r <= endRow; r++) {
                    // Passable tiles are tested before solid ones: the bottom goes to the tile's
                    // surface at the centre's offset within the tile, bounce supplies the new
                    // velocity, and both flags are set, so neither axis moves by velocity
                    // afterwards.
                    if (map.isPassable(col, r)) {
                        Tile tile = map.getTileObjectAt(col, r);
                        int localX = cx % 32;
                        by = (r << 5) + tile.surfaceY(localX);
                        Displacement d = tile.bounce(-vx, -vy);
                        vx += d.dx;
                        vy = d.dy;
                        collidedX = true;
                        collidedY = true;
                        break outer;
                    } else if (map.isSolid(col, r)) {
                        by = (r << 5) - 1;
                        // Reflects vy at four fifths plus 1, so vy 10 gives -40/5+1 = -7. Division
                        // truncates toward zero, so vy 2 gives 0 and vy 1 gives 1, which the check
                        // clears, so slow landings end with vy 0.
                        vy = (-vy << 2) / 5 + 1;
                        if (vy > 0) {
                            vy = 0;
                        }
                        // Moves vx one step toward zero: 3 becomes 2, -3 becomes -2, and 0 stays
                        // 0.
                        vx += (vx > 0 ? -1 : 0) + (vx < 0 ? 1 : 0);
                        collidedY = true;
                        break outer;
                    }
                }
            }

            // With no hit, cx and by are unchanged, so x and y keep their values until the final
            // velocity step.
            x = cx - width / 2;
            y = by - height;
        }
        else if (vy < 0)
        {
            int cx = x + width / 2;
            int ty = y;

            int startCol = cx / 32;
            int startRow = ty / 32;
            int endCol   = cx / 32;
            int endRow   = (ty + vy) / 32;

            outer:
            for (int col = startCol; col <= endCol; col++) {
                // Rising checks only solid tiles, going from the top edge's row upward; a hit puts
                // the top at the tile's underside, r*32+32, and zeroes vy.
                for (int r = startRow; r >= endRow; r--) {
                    if (map.isSolid(col, r)) {
                        ty = (r << 5) + 32;
                        vy = 0;
                        collidedY = true;
                        break outer;
                    }
                }
            }

            x = cx - width / 2;
            y = ty;
        }

        if (vx > 0)
        {
            int rx = x + width;
            int cy = y + height / 2;

            // For example, x 50, width 10 and vx 20 give columns 1 to 2; if column 2 is solid, the
            // right edge goes to 64, x to 54, and vx flips to -20.
            int startCol = rx / 32;
            int startRow = cy / 32;
            int endCol   = (rx + vx) / 32;
            int endRow   = cy / 32;

            // the scan stops at the first solid column
            outer:
            for (int col = startCol; col <= endCol; col++) {
                for (int r = startRow; r <= endRow; r++) {
                    if (map.isSolid(col, r)) {
                        rx = col << 5;
                        vx = -vx;
                        collidedX = true;
                        break outer;
                    }
                }
            }

            x = rx - width;
            y = cy - height / 2;
        }
        else if (vx < 0)
        {
            int lx = x;
            int cy = y + height / 2;

            int startCol = lx / 32;
            int startRow = cy / 32;
            int endCol   = (lx + vx) / 32;
            int endRow   = cy / 32;

            // the scan stops at the first solid column
            outer:
            for (int col = startCol; col >= endCol; col--) {
                for (int r = startRow; r <= endRow; r++) {
                    if (map.isSolid(col, r)) {
                        // Puts the left edge against the solid tile's right side, col*32+32, and
                        // reverses vx.
                        lx = (col << 5) + 32;
                        vx = -vx;
                        collidedX = true;
                        break outer;
                    }
                }
            }

            x = lx;
            y = cy - height / 2;
        }

        // Only axes with no hit move by velocity; because a passable landing sets collidedX, x
        // stays put on that call even with no wall.
        if (!collidedX) {
            x += vx;
        }
        if (!collidedY) {
            y += vy;
        }

        return false;
    }
}
