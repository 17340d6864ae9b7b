/*
 * Plays the acts through the canvas alone and checks the player's position, velocity, lives,
 * rings, score and timer as the game reports them. The shared field p is renewed by startLevel and
 * after a reload, since a new act or game makes a new player. Tests run in name order over one
 * session: act 1-1 is played, hurt, fallen, paused and finished; the game is left, reloaded, lost
 * and replayed with the cheats; it is quit; and it is started again for the last act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Playing the acts as a user does, by keys and touch through the canvas: moving, rings, enemies,
 * lives, game over, results, the pause menu, interruptions, the cheats and the ending. The tests
 * run in name order, each going on from where the one before left the game.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static PlayerCharacter p;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.tap(200, 120);
    }

    /**
     * From the main menu: Start, then the level list's entry.
     */
    static void startLevel(int entry) {
        Phone.frames(5);
        Phone.startLevel(entry);
        p = GameScreen.player;
    }

    /**
     * Turns the digit bytes the HUD paints into text, with 10 standing for the colon: {0, 10, 0,
     * 5} gives "0:05".
     */
    static String text(byte[] digits) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < digits.length; i++) {
            s.append(digits[i] == 10 ? ":" : String.valueOf(digits[i]));
        }
        return s.toString();
    }

    static int score() {
        return Integer.parseInt(text(p.getScoreDigits()));
    }

    static int rings() {
        return Integer.parseInt(text(p.getRingDigits()));
    }

    /**
     * The first object of the type (0 enemy, 1 goal) in the list that is not defeated.
     */
    static Assets object(Vector list, int type) {
        for (int i = 0; i < list.size(); i++) {
            Assets a = (Assets) list.elementAt(i);
            if (a.type == type && !a.defeated) {
                return a;
            }
        }
        return null;
    }

    static void moveTo(int x, int y) {
        p.x = x;
        p.y = y;
        p.vx = 0;
        p.vy = 0;
    }

    /**
     * Into the pit of act 1-1 and out of the map.
     */
    static void fall() {
        // The player drops into the pit and the state passes 13 before the act restarts; play
        // waits for the restarted act and its buttons.
        moveTo(1060, 380);
        Phone.until(13);
        Phone.play();
    }

    /**
     * Walks right from some way before the goal until the act ends; two map cells before it in an
     * act with cells, so it becomes active.
     */
    static void reachGoal(int from, int state) {
        Assets goal = object(Assets.all, 1);
        // Sets the player's feet level with the goal's bottom, since the player is 24 pixels tall.
        // Right is then held until the wanted state comes.
        moveTo(goal.x - from, goal.y + goal.height - 24);
        Phone.canvas.keyPressed(-4);
        Phone.until(state);
        Phone.canvas.keyReleased(-4);
    }

    @Test
    public void a_playAnActByKeysAndTouch() throws Exception {
        startLevel(0);
        Phone.hold(-3, 20);
        assertEquals(0, p.x);
        Phone.hold(-4, 20);
        assertTrue(p.x > 100);
        Phone.key(-1);
        assertTrue(p.vy < 0);
        Phone.frames(30);
        assertEquals(424, p.y);
        int x = p.x;
        // This point lies right of the joystick's centre, so it holds the right key; the tap lower
        // down at 158,214 jumps.
        Phone.canvas.pointerPressed(115, 178);
        Phone.frames(10);
        Phone.canvas.pointerReleased(115, 178);
        assertTrue(p.x > x + 40);
        Phone.tap(158, 214);
        Phone.frames(4);
        assertTrue(p.y < 400);
        Phone.frames(30);
        assertTrue(rings() >= 4);
        // Nothing but rings has scored so far, so each ring is worth 10 points.
        assertEquals(rings() * 10, score());
        assertEquals("3", text(p.getLifeDigits()));
        Thread.sleep(1000);
        Phone.frames(1);
        assertTrue(text(p.getTimeDigits()).matches("0:0[1-9]"));
    }

    @Test
    public void b_slopesAreWalkedUpAndDown() {
        moveTo(1300, 424);
        Phone.hold(-4, 28);
        // The feet rise from 448 to 352 walking up the slope and come back to 448 walking down.
        assertEquals(352, p.y + 24);
        assertTrue(p.x > 1460);
        Phone.hold(-3, 40);
        assertEquals(448, p.y + 24);
    }

    @Test
    public void c_enemyHurtsFromTheSideAndIsDefeatedFromAbove() {
        Assets enemy = object(Assets.active, 0);
        Phone.hold(-4, 1);
        // Side contact while holding rings costs the rings, not a life, and makes the player
        // invincible. The 18 frames that follow change neither the enemy nor the score.
        moveTo(enemy.x - 12, enemy.y + enemy.height - 24);
        int score = score();
        Phone.frames(1);
        assertEquals(0, rings());
        assertTrue(p.isInvincible());
        Phone.frames(18);
        assertFalse(enemy.defeated);
        assertEquals(score, score());
        assertEquals(3, p.getLives());
        // Dropping on the enemy from 30 above with vy 4 defeats it, bounces the player up and adds
        // 100.
        moveTo(enemy.x, enemy.y - 30);
        p.vy = 4;
        Phone.frames(5);
        assertTrue(enemy.defeated);
        assertTrue(p.vy < 0);
        assertEquals(score + 100, score());
    }

    @Test
    public void d_fallingLosesALifeAndRestartsTheAct() {
        fall();
        assertEquals(2, p.getLives());
        assertEquals(64, p.x);
        assertEquals(424, p.y);
        assertEquals("0:00", text(p.getTimeDigits()));
    }

    @Test
    public void e_interruptionInPlayPausesUntilResumed() throws Exception {
        Phone.frames(2);
        Phone.canvas.hideNotify();
        int x = p.x;
        // Frames move nothing while the canvas is hidden. On showNotify the game is in pause state
        // 20, and the tap at y 67 resumes play. The timer gains under 500 ms although a second
        // passed, so hidden time is not counted.
        int time = HudPainter.elapsed;
        Phone.frames(10);
        Thread.sleep(1000);
        assertEquals(x, p.x);
        Phone.canvas.showNotify();
        Phone.frames(2);
        assertEquals(20, GameScreen.state);
        Phone.tap(200, 67);
        Phone.frames(6);
        assertEquals(15, GameScreen.state);
        assertFalse(PlayerCharacter.isPaused());
        assertTrue(HudPainter.elapsed - time < 500);
    }

    @Test
    public void f_goalShowsTheResultsThenTheNextAct() {
        reachGoal(400, 17);
        // Computed before the tally runs, with 100 per ring plus 10 per second left of 300. For
        // example, 1200 points, 5 rings and 20 s give 1200 + 500 + 2800 = 4500.
        int expected = score() + rings() * 100 + (300 - HudPainter.elapsed / 1000) * 10;
        Phone.frames(40);
        assertTrue(p.isClearDone());
        assertEquals(expected, score());
        assertEquals(0x2040A0, Phone.pixel(110, 100));
        Phone.tap(200, 120);
        Phone.until(15);
        assertEquals(1, GameScreen.actIndex);
        assertEquals(64, p.x);
        assertEquals(519, p.y);
        assertEquals(expected, score());
        assertEquals(0, rings());
        Phone.frames(2);
    }

    @Test
    public void g_pauseMenu() {
        // Pause menu entries by height: 99 switches sound, and 131 opens state 24, which back
        // leaves. 163 asks at state 22, where 245 declines and 153 accepts, ending at the main
        // menu with no player.
        Phone.tap(370, 50);
        Phone.frames(4);
        assertEquals(20, GameScreen.state);
        boolean sound = SoundManager.soundOn;
        Phone.tap(200, 99);
        Phone.frames(4);
        assertEquals(!sound, SoundManager.soundOn);
        Phone.tap(200, 131);
        Phone.frames(4);
        assertEquals(24, GameScreen.state);
        Phone.tap(370, 210);
        Phone.frames(4);
        assertEquals(20, GameScreen.state);
        Phone.tap(200, 163);
        Phone.frames(4);
        assertEquals(22, GameScreen.state);
        Phone.tap(245, 131);
        Phone.frames(4);
        assertEquals(20, GameScreen.state);
        Phone.tap(200, 163);
        Phone.frames(4);
        Phone.tap(153, 131);
        Phone.until(1);
        assertNull(GameScreen.player);
        assertFalse(PlayerCharacter.isPaused());
    }

    @Test
    public void h_interruptionWhileLoadingResumesTheLoading() {
        Phone.frames(5);
        Phone.tap(320, 145);
        Phone.frames(20);
        Phone.tap(200, 48);
        // Hiding during loading, state 14, gives state 25; showing again resumes the loading
        // rather than play. The new player is taken once play runs.
        Phone.until(14);
        Phone.canvas.hideNotify();
        Phone.frames(5);
        assertEquals(25, GameScreen.state);
        Phone.canvas.showNotify();
        Phone.frames(1);
        assertEquals(14, GameScreen.state);
        Phone.play();
        p = GameScreen.player;
    }

    @Test
    public void i_gameOverOnTheLastLifeBackToTheMenu() {
        fall();
        fall();
        // The third drop is not followed by play: lives reach 0 while the state is still 15, and
        // the game then returns to the main menu by itself.
        moveTo(1060, 380);
        Phone.frames(40);
        assertEquals(0, p.getLives());
        assertEquals(15, GameScreen.state);
        Phone.until(1);
        assertNull(GameScreen.player);
    }

    @Test
    public void j_cheatsWithTheirHintBoxes() {
        startLevel(0);
        for (int i = 0; i < 4; i++) {
            Phone.tap(55, 17);
        }
        assertEquals(0xFF0000, Phone.pixel(50, 10));
        Phone.tap(85, 17);
        assertEquals(10170623, Phone.pixel(80, 10));
        fall();
        fall();
        Phone.frames(1);
        assertEquals(2, p.getLives());
        Phone.tap(115, 17);
        assertTrue(Options.debugView);
        assertEquals(10025880, Phone.pixel(110, 10));
        // After the two falls the lives stand at 2. The third box turns on the debug view, where
        // getX is 8 past x, and the fourth ends the act into the results.
        assertEquals(p.x + 8, p.getX());
        Phone.tap(145, 17);
        Phone.until(17);
    }

    @Test
    public void k_exitAfterYes() {
        // The results from j finish in 40 frames and a tap starts the next act. The pause menu's
        // entry at y 195 asks to leave, and yes ends the game instance.
        Phone.frames(40);
        Phone.tap(200, 120);
        Phone.play();
        Phone.tap(370, 50);
        Phone.frames(4);
        Phone.tap(200, 195);
        Phone.frames(4);
        assertEquals(22, GameScreen.state);
        Phone.tap(153, 131);
        Phone.frames(4);
        assertNull(GameScreen.instance);
    }

    @Test
    public void l_lastActEndsInTheEnding() {
        // the game started again
        GameScreen.init();
        // With the instance gone after k, init starts the game again. The last act is entry 6, and
        // reaching its goal gives state 4 instead of the results.
        Phone.frames(3);
        startLevel(6);
        reachGoal(150, 4);
    }
}
