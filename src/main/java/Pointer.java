/**
 * An instance is the on-screen joystick: while the finger is on it, its angle, the direction key
 * bits and the finger's state of the static methods follow the finger.
 */
public final class Pointer {

    private static boolean down;
    private static boolean moved;
    private static int fingerX;
    private static int fingerY;

    private final int centerX;
    private final int centerY;
    private final int halfSize;
    private final int deadZone;
    private boolean active;
    private int angle;
    private int keys;

    /**
     * @param x center of the joystick
     * @param y center of the joystick
     * @param size width and height of its touch area
     * @param deadZone distance from the center within which no direction is held
     */
    public Pointer(int x, int y, int size, int deadZone) {
        centerX = x;
        centerY = y;
        halfSize = size / 2;
        this.deadZone = deadZone;
        down = false;
    }

    public static boolean isIdle() {
        return !down;
    }

    public static boolean isPressed() {
        return down && !moved;
    }

    public static boolean isDragged() {
        return down && moved;
    }

    public static int getX() {
        return fingerX;
    }

    public static int getY() {
        return fingerY;
    }

    /**
     * Direction of the finger from the center in degrees, 0 to the right and 90 down.
     */
    public int getAngle() {
        return angle;
    }

    void pointerEvent(int event, int x, int y) {
        if (event == ResourceLoader.PRESS) {
            active = Math.abs(x - centerX) <= halfSize && Math.abs(y - centerY) <= halfSize;
        } else if (event == ResourceLoader.RELEASE) {
            active = false;
        }
        down = active;
        moved = active && event == ResourceLoader.DRAG;
        fingerX = x;
        fingerY = y;
        int bits = 0;
        int dx = x - centerX;
        int dy = y - centerY;
        if (active && dx * dx + dy * dy > deadZone * deadZone) {
            int best = Integer.MIN_VALUE;
            for (int a = 0; a < 360; a++) {
                int dot = dx * Draw.cos(a) + dy * Draw.sin(a);
                if (dot > best) {
                    best = dot;
                    angle = a;
                }
            }
            // Eight directions: a key is held while the angle is within 67 degrees of its axis.
            int cos = Draw.cos(angle);
            int sin = Draw.sin(angle);
            bits = (cos > 38 ? 32 : 0) | (cos < -38 ? 16 : 0) | (sin > 38 ? 8 : 0) | (sin < -38 ? 4 : 0);
        }
        Fade.press(bits & ~keys);
        Fade.release(keys & ~bits);
        keys = bits;
    }
}
