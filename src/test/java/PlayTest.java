import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

    private static ResourceLoader canvas;
    private static final Graphics screen = Image.createImage(400, 240).getGraphics();
    private static PlayerCharacter p;

    @BeforeClass
    public static void start() {
        canvas = new ResourceLoader();
        GameScreen.init();
        frames(3);
        key(-5);
        frames(10);
        tap(200, 120);
    }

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
        frames(1);
    }

    static void hold(int code, int count) {
        canvas.keyPressed(code);
        frames(count);
        canvas.keyReleased(code);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(5);
    }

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
     * From the main menu: Start, then the level list's entry.
     */
    static void startLevel(int entry) {
        frames(5);
        tap(320, 145);
        frames(20);
        tap(200, 48 + entry * 28);
        play();
        p = GameScreen.player;
    }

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

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        ScreenBuffer.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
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
        moveTo(1060, 380);
        until(13);
        play();
    }

    /**
     * Walks right from some way before the goal until the act ends; two map cells before it in an
     * act with cells, so it becomes active.
     */
    static void reachGoal(int from, int state) {
        Assets goal = object(Assets.all, 1);
        moveTo(goal.x - from, goal.y + goal.height - 24);
        canvas.keyPressed(-4);
        until(state);
        canvas.keyReleased(-4);
    }

    @Test
    public void a_playAnActByKeysAndTouch() throws Exception {
        startLevel(0);
        hold(-3, 20);
        assertEquals(0, p.x);
        hold(-4, 20);
        assertTrue(p.x > 100);
        key(-1);
        assertTrue(p.vy < 0);
        frames(30);
        assertEquals(424, p.y);
        int x = p.x;
        canvas.pointerPressed(115, 178);
        frames(10);
        canvas.pointerReleased(115, 178);
        assertTrue(p.x > x + 40);
        tap(158, 214);
        assertTrue(p.y < 400);
        frames(30);
        assertTrue(rings() >= 4);
        assertEquals(rings() * 10, score());
        assertEquals("3", text(p.getLifeDigits()));
        Thread.sleep(1000);
        frames(1);
        assertTrue(text(p.getTimeDigits()).matches("0:0[1-9]"));
    }

    @Test
    public void b_slopesAreWalkedUpAndDown() {
        moveTo(1300, 424);
        hold(-4, 28);
        assertEquals(352, p.y + 24);
        assertTrue(p.x > 1460);
        hold(-3, 40);
        assertEquals(448, p.y + 24);
    }

    @Test
    public void c_enemyHurtsFromTheSideAndIsDefeatedFromAbove() {
        Assets enemy = object(Assets.active, 0);
        moveTo(enemy.x + enemy.width - 4, enemy.y + enemy.height - 24);
        frames(1);
        assertEquals(0, rings());
        assertTrue(p.isInvincible());
        frames(10);
        assertEquals(3, p.getLives());
        int score = score();
        moveTo(enemy.x, enemy.y - 30);
        p.vy = 4;
        frames(5);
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
        frames(2);
        GameScreen.onPause();
        assertEquals(20, GameScreen.state);
        int x = p.x;
        int time = HudPainter.elapsed;
        hold(-4, 10);
        Thread.sleep(1000);
        assertEquals(x, p.x);
        tap(200, 67);
        frames(2);
        assertEquals(15, GameScreen.state);
        assertFalse(PlayerCharacter.isPaused());
        assertTrue(HudPainter.elapsed - time < 500);
    }

    @Test
    public void f_goalShowsTheResultsThenTheNextAct() {
        reachGoal(400, 17);
        int expected = score() + rings() * 100 + (300 - HudPainter.elapsed / 1000) * 10;
        frames(40);
        assertTrue(p.isClearDone());
        assertEquals(expected, score());
        assertEquals(0x2040A0, pixel(110, 100));
        tap(200, 120);
        until(15);
        assertEquals(1, GameScreen.actIndex);
        assertEquals(64, p.x);
        assertEquals(519, p.y);
        assertEquals(expected, score());
        assertEquals(0, rings());
        frames(2);
    }

    @Test
    public void g_pauseMenu() {
        tap(370, 50);
        assertEquals(20, GameScreen.state);
        boolean sound = SoundManager.soundOn;
        tap(200, 99);
        assertEquals(!sound, SoundManager.soundOn);
        tap(200, 131);
        assertEquals(24, GameScreen.state);
        tap(370, 210);
        assertEquals(20, GameScreen.state);
        tap(200, 163);
        assertEquals(22, GameScreen.state);
        tap(245, 131);
        assertEquals(20, GameScreen.state);
        tap(200, 163);
        tap(153, 131);
        until(1);
        assertNull(GameScreen.player);
        assertFalse(PlayerCharacter.isPaused());
    }

    @Test
    public void h_interruptionWhileLoadingResumesTheLoading() {
        frames(5);
        tap(320, 145);
        frames(20);
        tap(200, 48);
        until(14);
        GameScreen.onPause();
        assertEquals(25, GameScreen.state);
        frames(1);
        assertEquals(14, GameScreen.state);
        play();
        p = GameScreen.player;
    }

    @Test
    public void i_gameOverOnTheLastLifeBackToTheMenu() {
        fall();
        fall();
        moveTo(1060, 380);
        frames(40);
        assertEquals(0, p.getLives());
        assertEquals(15, GameScreen.state);
        until(1);
        assertNull(GameScreen.player);
    }

    @Test
    public void j_cheatsWithTheirHintBoxes() {
        startLevel(0);
        for (int i = 0; i < 4; i++) {
            tap(55, 17);
        }
        assertEquals(0xFF0000, pixel(50, 10));
        tap(85, 17);
        assertEquals(10170623, pixel(80, 10));
        fall();
        fall();
        frames(1);
        assertEquals(2, p.getLives());
        tap(115, 17);
        assertTrue(Options.debugView);
        assertEquals(10025880, pixel(110, 10));
        assertEquals(p.x + 8, p.getX());
        tap(145, 17);
        until(17);
    }

    @Test
    public void k_exitAfterYes() {
        frames(40);
        tap(200, 120);
        play();
        tap(370, 50);
        tap(200, 195);
        assertEquals(22, GameScreen.state);
        tap(153, 131);
        assertNull(GameScreen.instance);
    }

    @Test
    public void l_lastActEndsInTheEnding() {
        // the game started again
        GameScreen.init();
        frames(3);
        startLevel(6);
        reachGoal(150, 4);
    }
}
