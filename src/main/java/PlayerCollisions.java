/**
 * The player's contact with the act's rings.
 */
public final class PlayerCollisions {

    /**
     * Picks up the rings the player touches, 10 points each.
     */
    public static void update(PlayerCharacter player) {
        int count = Counter.collect(player.x, player.y, player.width, player.height);
        player.addRings(count);
        player.addScore(count * 10);
    }
}
