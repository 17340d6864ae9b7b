// SKELETON: compile-only placeholder, to be replaced whole.
public final class PlayerCollisions {
    public static void update(PlayerCharacter player) { }
}
