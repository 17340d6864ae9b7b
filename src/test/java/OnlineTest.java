import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu's online entry and the catalog stand-in.
 */
@RunWith(EmulatorRunner.class)
public class OnlineTest {

    @Test
    public void onlineEntryOpensThePageAndAKeyReturnsToTheMenu() throws Exception {
        Phone.start();
        Phone.tap(200, 120);
        Phone.frames(19);
        // the entry below Start is the online entry
        Phone.tap(320, 180);
        Phone.frames(19);
        assertEquals(26, GameScreen.state);
        assertNull(ScreenBuffer.image);
        Phone.key(-2);
        assertEquals(1, GameScreen.state);
        assertNotNull(ScreenBuffer.image);
        // into the first act and back to the title, so the menu is built again
        Phone.menuKey(-1);
        Phone.startLevel(0);
        Phone.tap(370, 50);
        Phone.frames(19);
        Phone.tap(200, 163);
        Phone.frames(19);
        Phone.tap(153, 131);
        Phone.frames(5);
        assertEquals(1, GameScreen.state);
        assertEquals(41, ((int[]) Phone.field("mainMenuItems"))[2]);
    }
}
