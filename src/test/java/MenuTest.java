import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * The menu screens as a user meets them: the first launch, the title, the main menu, the texts,
 * the ending and exit. The tests run in name order, each going on from the screen the one before
 * left. Main menu entries: 0 Start, 1 online, 2 sound, 3 Help, 4 About, 5 Exit.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static ResourceLoader canvas;
    private static final Image image = Image.createImage(400, 240);
    private static final Graphics screen = image.getGraphics();

    @BeforeClass
    public static void start() {
        new GloftSOAD();
        canvas = new ResourceLoader();
        GameScreen.init();
    }

    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            canvas.paint(screen);
        }
    }

    private static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(12);
    }

    private static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(2);
    }

    /**
     * Taps the centred main menu entry and waits until it has run and its screen has its buttons.
     */
    private static void pick() {
        tap(320, 147);
        for (int i = 0; i < 15 && GameScreen.state == 1; i++) {
            frames(1);
        }
        frames(2);
    }

    /**
     * The pixels of an area of the last painted frame, without alpha.
     */
    private static int[] pixels(int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void a_firstLaunchAsksForSoundThenTheTitleBlinks() throws Exception {
        frames(3);
        assertEquals(8, GameScreen.state);
        // right highlights "off", left "on" again, select answers
        key(-4);
        assertEquals(1, ButtonLayouts.selectedIndex);
        key(-3);
        assertEquals(0, ButtonLayouts.selectedIndex);
        key(-5);
        assertTrue(SoundManager.soundOn);
        assertEquals(0, GameScreen.state);
        // "press a key" comes and goes every 800 ms
        boolean shown = false;
        boolean hidden = false;
        for (long end = System.currentTimeMillis() + 1800; System.currentTimeMillis() < end; Thread.sleep(40)) {
            canvas.paint(screen);
            if (hasWhite(pixels(150, 120, 100, 16))) {
                shown = true;
            } else {
                hidden = true;
            }
        }
        assertTrue(shown && hidden);
    }

    private static boolean hasWhite(int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0xFFFFFF) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void b_aTapOnTheTitleOpensTheMainMenu() {
        tap(200, 120);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void c_theMainMenuEntriesRunAndAWideLabelScrolls() {
        // Start: a narrow label stands still; it opens the level list, back returns
        int[] label = pixels(259, 137, 130, 16);
        canvas.paint(screen);
        assertArrayEquals(label, pixels(259, 137, 130, 16));
        pick();
        assertEquals(2, GameScreen.state);
        tap(370, 210);
        assertEquals(1, GameScreen.state);

        // online: its wide label scrolls; it opens the catalog, a key closes it
        key(-2);
        label = pixels(259, 137, 130, 16);
        canvas.paint(screen);
        assertFalse(Arrays.equals(label, pixels(259, 137, 130, 16)));
        pick();
        assertEquals(26, GameScreen.state);
        key(-2);
        assertEquals(1, GameScreen.state);

        // sound: switches the sound off
        key(-2);
        pick();
        assertFalse(SoundManager.soundOn);

        // Help and About show their texts

        key(-2);
        pick();
        assertEquals(3, GameScreen.state);
        assertArrayEquals(Draw.wrapText(GameScreen.texts[12], 360), GameScreen.messageLines);
        tap(370, 210);

        key(-2);
        pick();
        assertArrayEquals(Draw.wrapText(Draw.loadTextFile("/about")[0], 360), GameScreen.messageLines);
        tap(370, 210);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void d_helpScrollsWithinItsLinesAndBackReturns() {
        key(-1);
        pick();
        assertEquals(3, GameScreen.state);
        int hidden = GameScreen.messageLines.length - 7;
        assertTrue(hidden > 0);
        for (int i = 0; i < hidden + 2; i++) {
            key(-2);
        }
        assertEquals(hidden, Draw.menuScroll);
        for (int i = 0; i < hidden + 2; i++) {
            key(-1);
        }
        assertEquals(0, Draw.menuScroll);
        tap(370, 210);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void e_theLastActEndsWithTheAboutTextAndTheOnlinePrompt() {
        key(-1);
        key(-1);
        key(-1);
        pick();
        assertEquals(2, GameScreen.state);
        // the last row of the level list is the last act; reaching its goal ends it
        tap(200, 215);
        for (int i = 0; i < 100 && GameScreen.state != 15; i++) {
            frames(1);
        }
        GameScreen.triggerAttack();
        frames(4);
        assertEquals(4, GameScreen.state);
        tap(200, 120);
        assertEquals(3, GameScreen.state);
        String[] about = GameScreen.messageLines;
        assertArrayEquals(Draw.wrapText(Draw.loadTextFile("/about")[0], 360), about);
        int first = Draw.menuScroll;
        frames(30);
        assertTrue(Draw.menuScroll > first);
        // down speeds the scroll up to its end
        canvas.keyPressed(-2);
        for (int i = 0; i < 100 && GameScreen.state == 3; i++) {
            frames(1);
        }
        canvas.keyReleased(-2);
        frames(2);
        assertEquals(27, GameScreen.state);
        assertArrayEquals(Draw.wrapText(GameScreen.texts[42], 360), GameScreen.messageLines);
        tap(200, 120);
        key(-2);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void f_exitAsksFirstAndYesEndsTheGame() {
        key(-1);
        key(-1);
        pick();
        assertEquals(5, GameScreen.state);
        tap(245, 131);
        frames(5);
        assertEquals(1, GameScreen.state);
        pick();
        tap(153, 131);
        frames(5);
        assertNull(GameScreen.instance);
    }
}
