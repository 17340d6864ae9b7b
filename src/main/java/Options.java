/**
 * Game options that the hidden cheats switch.
 */
public final class Options {

    /**
     * The debug view: the camera leaves its limits, or, without cheats, stops.
     */
    public static boolean debugView;
}
