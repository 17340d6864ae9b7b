import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Keys and touch as the canvas hands them to the game: the title, the main menu, a text screen and
 * the joystick. The tests run in name order, each going on from the screen the one before left.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InputTest {

    private static ResourceLoader canvas;
    private static final Graphics screen = Image.createImage(400, 240).getGraphics();

    @BeforeClass
    public static void start() {
        canvas = new ResourceLoader();
        GameScreen.init();
        frames(3);
        key(-5);
        frames(10);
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
        frames(1);
    }

    private static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(1);
    }

    private static int menuIndex() throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("menuIndex");
        field.setAccessible(true);
        return field.getInt(GameScreen.instance);
    }

    @Test
    public void a_tapOnTheBackdropLeavesTheTitle() {
        assertEquals(0, GameScreen.state);
        tap(200, 120);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void b_keysAndArrowsScrollTheMenu() throws Exception {
        frames(2);
        key(-2);
        frames(10);
        assertEquals(1, menuIndex());
        tap(320, 210);
        frames(10);
        assertEquals(2, menuIndex());
        tap(320, 80);
        frames(10);
        key(-1);
        frames(10);
        assertEquals(0, menuIndex());
    }

    @Test
    public void c_releasedItemRunsAfterItComesToTheCentre() throws Exception {
        // the entries: Start, online, sound, Help, About, Exit; Help is three below Start
        key(-2);
        frames(10);
        key(-2);
        frames(10);
        tap(320, 180);
        frames(20);
        assertEquals(3, menuIndex());
        assertEquals(3, GameScreen.state);
    }

    @Test
    public void d_backButtonReturnsFromTheText() {
        frames(2);
        canvas.pointerPressed(370, 210);
        frames(1);
        assertEquals(11, ButtonLayouts.selectedIndex);
        canvas.pointerReleased(370, 210);
        frames(2);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void e_joystickHoldsTheDirectionKeys() {
        ButtonLayouts.addSlider();
        canvas.pointerPressed(115, 178);
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.flagsD));
        assertFalse(ButtonLayouts.isKeyDown(ButtonLayouts.flagsA));
        canvas.pointerDragged(40, 150);
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.flagsA));
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.screenWidth));
        assertFalse(ButtonLayouts.isKeyDown(ButtonLayouts.flagsD));
        canvas.pointerReleased(40, 150);
        assertFalse(ButtonLayouts.isKeyDown(-1));
        ButtonLayouts.removeSlider();
    }
}
