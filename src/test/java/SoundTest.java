import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/**
 * Sound as the game drives it: the menu and stage music, the menu's sound entry and its saved
 * setting, silence when sound is off. The tests run in name order, each going on from the last.
 */
@RunWith(EmulatorRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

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

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(1);
        canvas.pointerReleased(x, y);
        frames(20);
    }

    static void assertTrack(String name) {
        assertEquals("/mid/" + name, SoundManager.player.path);
        assertTrue(SoundManager.player.isPlaying());
    }

    static int savedSetting() throws Exception {
        RecordStore store = RecordStore.openRecordStore("SOUND_RECORD", false);
        int value = store.getRecord(1)[0];
        store.closeRecordStore();
        return value;
    }

    @Test
    public void a_soundOnStartsTheMenuMusic() {
        assertEquals(0, GameScreen.state);
        assertTrack("bgm_04_zoneselect.mid");
    }

    @Test
    public void b_menuSoundEntrySwitchesTheSettingAndSavesIt() throws Exception {
        tap(200, 120);
        // the entries: Start, online, sound, ...; the centre entry runs when tapped
        key(-2);
        frames(10);
        key(-2);
        frames(10);
        tap(320, 145);
        assertFalse(SoundManager.soundOn);
        assertFalse(SoundManager.playing);
        assertEquals(0, savedSetting());
        tap(320, 145);
        assertTrack("bgm_04_zoneselect.mid");
        assertEquals(1, savedSetting());
    }

    @Test
    public void c_stageMusicStartsAndTheInvincibleTrackWhileInvincible() {
        key(-1);
        frames(10);
        key(-1);
        frames(10);
        tap(320, 145);
        tap(200, 48);
        for (int i = 0; i < 200 && GameScreen.state != 15; i++) {
            frames(1);
        }
        frames(2);
        assertTrack("bgm_12_st1_1.mid");
        GameScreen.player.addRings(1);
        GameScreen.player.hurt();
        tap(370, 50);
        assertEquals(20, GameScreen.state);
        tap(200, 67);
        assertTrack("m_invincible.mid");
    }

    @Test
    public void d_pauseMenuSoundEntrySilencesThePlay() {
        SoundManager track = SoundManager.player;
        tap(370, 50);
        tap(200, 99);
        tap(200, 67);
        frames(5);
        assertEquals(15, GameScreen.state);
        assertFalse(SoundManager.soundOn);
        assertFalse(SoundManager.playing);
        assertSame(track, SoundManager.player);
    }
}
