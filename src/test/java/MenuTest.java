import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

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

    @BeforeClass
    public static void start() {
        new GloftSOAD();
        Phone.open();
    }

    /**
     * Taps the centred main menu entry and waits until it has run and its screen has its buttons.
     */
    private static void pick() {
        Phone.tap(320, 147);
        for (int i = 0; i < 15 && GameScreen.state == 1; i++) {
            Phone.frames(1);
        }
        Phone.frames(2);
    }

    @Test
    public void a_firstLaunchAsksForSoundThenTheTitleBlinks() throws Exception {
        Phone.frames(3);
        assertEquals(8, GameScreen.state);
        // right highlights "off", left "on" again, select answers
        Phone.key(-4);
        assertEquals(1, ButtonLayouts.selectedIndex);
        Phone.key(-3);
        assertEquals(0, ButtonLayouts.selectedIndex);
        Phone.key(-5);
        Phone.frames(11);
        assertTrue(SoundManager.soundOn);
        assertEquals(0, GameScreen.state);
        // "press a key" comes and goes every 800 ms
        boolean shown = false;
        boolean hidden = false;
        for (long end = System.currentTimeMillis() + 1800; System.currentTimeMillis() < end; Thread.sleep(40)) {
            Phone.canvas.paint(Phone.screen);
            if (hasWhite(Phone.pixels(150, 120, 100, 16))) {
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
        Phone.tap(200, 120);
        Phone.frames(1);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void c_theMainMenuEntriesRunAndAWideLabelScrolls() {
        // Start: a narrow label stands still; it opens the level list, back returns
        int[] label = Phone.pixels(259, 137, 130, 16);
        Phone.canvas.paint(Phone.screen);
        assertArrayEquals(label, Phone.pixels(259, 137, 130, 16));
        pick();
        assertEquals(2, GameScreen.state);
        Phone.tap(370, 210);
        Phone.frames(1);
        assertEquals(1, GameScreen.state);

        // online: its wide label scrolls; it opens the catalog, a key closes it
        Phone.menuKey(-2);
        label = Phone.pixels(259, 137, 130, 16);
        Phone.canvas.paint(Phone.screen);
        assertFalse(Arrays.equals(label, Phone.pixels(259, 137, 130, 16)));
        pick();
        assertEquals(26, GameScreen.state);
        Phone.key(-2);
        assertEquals(1, GameScreen.state);

        // sound: switches the sound off
        Phone.menuKey(-2);
        pick();
        assertFalse(SoundManager.soundOn);

        // Help and About show their texts

        Phone.menuKey(-2);
        pick();
        assertEquals(3, GameScreen.state);
        assertArrayEquals(Draw.wrapText(GameScreen.texts[12], 360), GameScreen.messageLines);
        Phone.tap(370, 210);
        Phone.frames(1);

        Phone.menuKey(-2);
        pick();
        assertArrayEquals(Draw.wrapText(Draw.loadTextFile("/about")[0], 360), GameScreen.messageLines);
        Phone.tap(370, 210);
        Phone.frames(1);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void d_helpScrollsWithinItsLinesAndBackReturns() {
        Phone.menuKey(-1);
        pick();
        assertEquals(3, GameScreen.state);
        int hidden = GameScreen.messageLines.length - 7;
        assertTrue(hidden > 0);
        for (int i = 0; i < hidden + 2; i++) {
            Phone.key(-2);
        }
        assertEquals(hidden, Draw.menuScroll);
        for (int i = 0; i < hidden + 2; i++) {
            Phone.key(-1);
        }
        assertEquals(0, Draw.menuScroll);
        Phone.tap(370, 210);
        Phone.frames(1);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void e_theLastActEndsWithTheAboutTextAndTheOnlinePrompt() {
        Phone.menuKey(-1);
        Phone.menuKey(-1);
        Phone.menuKey(-1);
        pick();
        assertEquals(2, GameScreen.state);
        // the last row of the level list is the last act; reaching its goal ends it
        Phone.tap(200, 215);
        Phone.until(15);
        GameScreen.endAct();
        Phone.frames(4);
        assertEquals(4, GameScreen.state);
        Phone.tap(200, 120);
        assertEquals(3, GameScreen.state);
        String[] about = GameScreen.messageLines;
        assertArrayEquals(Draw.wrapText(Draw.loadTextFile("/about")[0], 360), about);
        int first = Draw.menuScroll;
        Phone.frames(30);
        assertTrue(Draw.menuScroll > first);
        // down speeds the scroll up to its end
        Phone.canvas.keyPressed(-2);
        for (int i = 0; i < 100 && GameScreen.state == 3; i++) {
            Phone.frames(1);
        }
        Phone.canvas.keyReleased(-2);
        Phone.frames(2);
        assertEquals(27, GameScreen.state);
        assertArrayEquals(Draw.wrapText(GameScreen.texts[42], 360), GameScreen.messageLines);
        Phone.tap(200, 120);
        Phone.key(-2);
        assertEquals(1, GameScreen.state);
    }

    @Test
    public void f_exitAsksFirstAndYesEndsTheGame() {
        Phone.menuKey(-1);
        Phone.menuKey(-1);
        pick();
        assertEquals(5, GameScreen.state);
        Phone.key(-7);
        Phone.frames(10);
        assertEquals(1, GameScreen.state);
        pick();
        Phone.tap(153, 131);
        Phone.frames(5);
        assertNull(GameScreen.instance);
    }
}
