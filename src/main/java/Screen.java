/**
 * Marks a class that holds the state of what the game shows: the game screen and the stage map.
 */
public interface Screen {
}
