/**
 * The act's state for the HUD: the time played, which the act restarting or unloading clears.
 */
public final class HudPainter {

    /**
     * Milliseconds played in the act.
     */
    public static int elapsed;

    /**
     * Set from the act's first update of play on; the time before it, loading and the act's
     * title card, is not counted.
     */
    private static boolean running;

    /**
     * Counts the milliseconds since the last update of play.
     */
    public static void addTime(int ms) {
        if (running) {
            elapsed += ms;
        }
        running = true;
    }

    public static void reset() {
        elapsed = 0;
        running = false;
    }

    public static void unload() {
        reset();
    }
}
