import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu's online entry and the catalog stand-in.
 */
@RunWith(EmulatorRunner.class)
public class OnlineTest {

    private static ResourceLoader canvas;
    private static final Graphics screen = Image.createImage(400, 240).getGraphics();

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            canvas.tick();
            canvas.paint(screen);
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        frames(1);
        canvas.keyReleased(code);
        frames(10);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(20);
    }

    @Test
    public void onlineEntryOpensThePageAndAKeyReturnsToTheMenu() throws Exception {
        canvas = new ResourceLoader();
        GameScreen.init();
        frames(3);
        key(-5);
        tap(200, 120);
        // the entry below Start is the online entry
        tap(320, 180);
        assertEquals(26, GameScreen.state);
        assertNull(ScreenBuffer.image);
        key(-2);
        assertEquals(1, GameScreen.state);
        assertNotNull(ScreenBuffer.image);
        // into the first act and back to the title, so the menu is built again
        key(-1);
        tap(320, 145);
        tap(200, 48);
        for (int i = 0; i < 200 && GameScreen.state != 15; i++) {
            frames(1);
        }
        frames(2);
        tap(370, 50);
        tap(200, 163);
        tap(153, 131);
        frames(5);
        assertEquals(1, GameScreen.state);
        Field items = GameScreen.class.getDeclaredField("mainMenuItems");
        items.setAccessible(true);
        assertEquals(41, ((int[]) items.get(null))[2]);
    }
}
