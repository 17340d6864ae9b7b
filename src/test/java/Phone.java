import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the game for the tests as the phone would: the canvas, the 400x240 screen it paints on,
 * frames, keys and touch. EmulatorRunner loads it anew with each test class, so its state is
 * fresh for each.
 */
final class Phone {

    static ResourceLoader canvas;
    static final Image image = Image.createImage(400, 240);
    static final Graphics screen = image.getGraphics();

    private Phone() {
    }

    /**
     * Makes the canvas and starts the game, which asks the first launch's sound question.
     */
    static void open() {
        canvas = new ResourceLoader();
        GameScreen.init();
    }

    /**
     * Opens the game and answers the sound question with sound on, so the title shows.
     */
    static void start() {
        open();
        frames(3);
        key(-5);
        frames(10);
    }

    /**
     * Runs frames: each updates the game and paints it on the screen.
     */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            canvas.paint(screen);
        }
    }

    /**
     * Presses and releases a key, a frame each.
     */
    static void key(int code) {
        hold(code, 1);
        frames(1);
    }

    /**
     * A key in the main menu, then frames until the menu's slide has come to rest.
     */
    static void menuKey(int code) {
        key(code);
        frames(10);
    }

    /**
     * Holds a key down for the frames.
     */
    static void hold(int code, int count) {
        canvas.keyPressed(code);
        frames(count);
        canvas.keyReleased(code);
    }

    /**
     * Touches the screen at the point and lets go, a frame each.
     */
    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    /**
     * Runs up to 300 frames until the game is in the state, and checks that it is.
     */
    static void until(int state) {
        for (int i = 0; i < 300 && GameScreen.state != state; i++) {
            frames(1);
        }
        assertEquals(state, GameScreen.state);
    }

    /**
     * Until play runs, with its buttons.
     */
    static void play() {
        until(15);
        frames(2);
    }

    /**
     * From the main menu with Start in the centre: Start, then the level list's entry, until play
     * runs.
     */
    static void startLevel(int entry) {
        tap(320, 145);
        frames(20);
        tap(200, 48 + entry * 28);
        play();
    }

    /**
     * The pixels of an area of the last painted frame, without alpha.
     */
    static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int pixel(int x, int y) {
        return pixels(x, y, 1, 1)[0];
    }

    /**
     * The value of a private field of GameScreen, static or of its instance.
     */
    static Object field(String name) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameScreen.instance);
    }
}
