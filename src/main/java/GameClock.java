/**
 * The time source of an act.
 */
public final class GameClock {

    private static long last = System.currentTimeMillis();

    /**
     * Gives the milliseconds since the last call or {@link #reset}.
     */
    public static int tick() {
        long now = System.currentTimeMillis();
        int elapsed = (int) (now - last);
        last = now;
        return elapsed;
    }

    /**
     * Starts counting from now, so time that passed before, such as a pause, is not counted.
     */
    public static void reset() {
        last = System.currentTimeMillis();
    }
}
