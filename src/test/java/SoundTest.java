/*
 * Checks which music SoundManager plays and the saved sound setting as the user moves through the
 * title, the main menu's sound entry, an act, invincibility and the pause menu's sound entry. The
 * four tests share one session and run in name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    static void assertTrack(String name) {
        // A track counts as on only if its path is the named file under /mid/ and it is playing.
        assertEquals("/mid/" + name, SoundManager.player.path);
        assertTrue(SoundManager.player.isPlaying());
    }

    static int savedSetting() throws Exception {
        // The setting is the first byte of record 1 in SOUND_RECORD. Passing false stops the store
        // from being created, so a missing store fails the test.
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
        Phone.tap(200, 120);
        Phone.frames(19);
        // the entries: Start, online, sound, ...; the centre entry runs when tapped
        Phone.menuKey(-2);
        Phone.menuKey(-2);
        // Two downs bring the sound entry to the centre. Each tap on it switches the setting and
        // saves it, first 0 then 1, and the second tap restarts the menu music.
        Phone.tap(320, 145);
        Phone.frames(19);
        assertFalse(SoundManager.soundOn);
        assertFalse(SoundManager.playing);
        assertEquals(0, savedSetting());
        Phone.tap(320, 145);
        Phone.frames(19);
        assertTrack("bgm_04_zoneselect.mid");
        assertEquals(1, savedSetting());
    }

    @Test
    public void c_stageMusicStartsAndTheInvincibleTrackWhileInvincible() {
        Phone.menuKey(-1);
        Phone.menuKey(-1);
        Phone.startLevel(0);
        assertTrack("bgm_12_st1_1.mid");
        GameScreen.player.addRings(1);
        // A ring is added first, so the hurt makes the player invincible instead of costing a
        // life. After the pause and resume, the invincible track plays.
        GameScreen.player.hurt(0);
        Phone.tap(370, 50);
        Phone.frames(19);
        assertEquals(20, GameScreen.state);
        Phone.tap(200, 67);
        Phone.frames(19);
        assertTrack("m_invincible.mid");
    }

    @Test
    public void d_pauseMenuSoundEntrySilencesThePlay() {
        // Switching sound off in the pause menu stops playback but keeps the same player object.
        SoundManager track = SoundManager.player;
        Phone.tap(370, 50);
        Phone.frames(19);
        Phone.tap(200, 99);
        Phone.frames(19);
        Phone.tap(200, 67);
        Phone.frames(5);
        assertEquals(15, GameScreen.state);
        assertFalse(SoundManager.soundOn);
        assertFalse(SoundManager.playing);
        assertSame(track, SoundManager.player);
    }
}
