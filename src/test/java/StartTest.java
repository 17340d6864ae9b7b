import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The start: the MIDlet creates the canvas, whose loop initialises the game and runs its frames.
 */
@RunWith(EmulatorRunner.class)
public class StartTest {

    @Test
    public void startReachesTheSoundQuestionWithItsButtons() throws Exception {
        GloftSOAD midlet = new GloftSOAD();
        midlet.startApp();
        for (int i = 0; i < 100 && ButtonLayouts.exitButton == null; i++) {
            Thread.sleep(50);
        }
        midlet.destroyApp(true);
        assertEquals(8, GameScreen.state);
        assertNotNull(ButtonLayouts.startButton);
        assertNotNull(ButtonLayouts.exitButton);
        assertNotNull(ScreenBuffer.image);
    }
}
