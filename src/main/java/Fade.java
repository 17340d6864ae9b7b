/**
 * Key state in key bits (Up 4, Down 8, Left 16, Right 32, Fire 64, digits 1 to 9 128 to 32768, right
 * soft key 524288, any other key 65536). A mask of -1 means any key.
 */
public final class Fade {

    private static int held;
    private static int pressedBits;
    private static int actedBits;

    /**
     * True when a key of the mask went down this frame.
     */
    public static boolean pressed(int mask) {
        return (pressedBits & mask) != 0;
    }

    public static boolean held(int mask) {
        return (held & mask) != 0;
    }

    /**
     * True when a key of the mask went up this frame.
     */
    public static boolean acted(int mask) {
        return (actedBits & mask) != 0;
    }

    public static void reset() {
        held = 0;
        pressedBits = 0;
        actedBits = 0;
    }

    static void press(int bits) {
        pressedBits |= bits & ~held;
        held |= bits;
    }

    /**
     * Only keys that are held go up, so a key held through a reset does not count when it is let go.
     */
    static void release(int bits) {
        actedBits |= bits & held;
        held &= ~bits;
    }

    static void endFrame() {
        pressedBits = 0;
        actedBits = 0;
    }
}
