/*
 * Feeds taps, drags and key codes straight to the canvas, then checks the game's state, the main
 * menu's index, the highlighted button and the held direction keys. All five tests share one
 * session started in start and run in name order. Each begins on the screen the last one left: the
 * title, the main menu, the Help text, back to the menu, then the joystick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static int menuIndex() throws Exception {
        // Reads the private main menu index off the game instance by reflection; the value comes
        // back boxed, hence the Integer cast.
        return ((Integer) Phone.field("menuIndex")).intValue();
    }

    @Test
    public void a_tapOnTheBackdropLeavesTheTitle() {
        assertEquals(0, GameScreen.state);
        Phone.tap(200, 120);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void b_keysAndArrowsScrollTheMenu() throws Exception {
        Phone.frames(2);
        Phone.menuKey(-2);
        assertEquals(1, menuIndex());
        // A tap below the centred entry slides the menu one step on, 1 to 2. The tap above at y 80
        // slides it back, and up then returns it to 0.
        Phone.tap(320, 210);
        Phone.frames(10);
        assertEquals(2, menuIndex());
        Phone.tap(320, 80);
        Phone.frames(10);
        Phone.menuKey(-1);
        assertEquals(0, menuIndex());
    }

    @Test
    public void c_releasedItemRunsAfterItComesToTheCentre() throws Exception {
        // the entries: Start, online, sound, Help, About, Exit; Help is three below Start
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        // Two downs bring the index from 0 to 2. The tap below then slides Help into the centre
        // and runs it on release, giving index 3 and state 3.
        Phone.tap(320, 180);
        Phone.frames(20);
        assertEquals(3, menuIndex());
        assertEquals(3, GameScreen.state);
    }

    @Test
    public void d_backButtonReturnsFromTheText() {
        Phone.frames(2);
        // Pressing the back button only highlights it, as selectedIndex 11; the release is what
        // returns to the menu.
        Phone.canvas.pointerPressed(370, 210);
        Phone.frames(1);
        assertEquals(11, ButtonLayouts.selectedIndex);
        Phone.canvas.pointerReleased(370, 210);
        Phone.frames(2);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void e_joystickHoldsTheDirectionKeys() {
        ButtonLayouts.addJoystick();
        Phone.canvas.pointerPressed(370, 50);
        assertTrue(Pointer.isIdle());
        Phone.canvas.pointerReleased(370, 50);
        Phone.canvas.pointerPressed(115, 178);
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.rightKey));
        assertFalse(ButtonLayouts.isKeyDown(ButtonLayouts.leftKey));
        Phone.canvas.pointerDragged(40, 150);
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.leftKey));
        assertTrue(ButtonLayouts.isKeyDown(ButtonLayouts.upKey));
        assertFalse(ButtonLayouts.isKeyDown(ButtonLayouts.rightKey));
        Phone.canvas.pointerReleased(40, 150);
        assertFalse(ButtonLayouts.isKeyDown(-1));
        ButtonLayouts.removeJoystick();
    }
}
