/**
 * Small integer helpers.
 */
public final class MathUtil {

    /**
     * Returns value limited to the range min to max.
     */
    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }
}
