/*
 * Walks the options menu with Rig. Each test reaches the main menu and picks entry 3, toggles a
 * setting by choosing a carousel entry, then reads MainClass or RaceWorld fields and the menu
 * texts. The sound setting shows up in MainClass.instance.ammo and tips in mode. Saved settings
 * are checked by saving and then calling Rig.restart, which stops the MIDlet and starts it again
 * on the same record store. The locale and missing-file tests change process-wide state and undo
 * it in finally blocks.
 */
package mini;

import static mini.Rig.choose;
import static mini.Rig.entry;
import static mini.Rig.idle;
import static mini.Rig.until;
import static mini.Rig.w;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Sound, tips and language options, saved in the record. */
public class OptionsTest {

    @After
    public void end() {
        Rig.stop();
    }

    /**
     * Entry 3 of the main menu opens menu 1, the options carousel. The test then waits for it to
     * stand still, so that menuCursor and the entry texts can be read.
     */
    private static void toOptions() {
        Rig.toMenu();
        choose(3);
        assertTrue(idle(1));
    }

    @Test
    public void soundTogglesAndSilencesPlaySound() {
        toOptions();
        assertEquals("Sound: on", entry(0));
        choose(0);
        // The wait needs both the stored flag and a finished slide. Otherwise the entry text could
        // be read before the menu has redrawn it.
        assertTrue(until(() -> MainClass.instance.ammo == 0 && w("menuSlideState") == 0));
        assertEquals("Sound: off", entry(0));
        assertFalse(Rig.playing(RaceWorld.sfxRace));
        RaceWorld.playSound(RaceWorld.sfxHit);
        assertFalse(Rig.playing(RaceWorld.sfxHit));
        choose(0);
        assertTrue(until(() -> MainClass.instance.ammo == 1 && w("menuSlideState") == 0));
        assertTrue("the menu tone restarts", Rig.playing(RaceWorld.sfxRace));
    }

    @Test
    public void tipsToggleAndSwitchingOnClearsTheTipFlags() {
        toOptions();
        choose(2);
        assertTrue(until(() -> MainClass.instance.mode == 0 && w("menuSlideState") == 0));
        assertEquals("Tips: off", entry(2));
        // A tip flag is set before tips are switched back on. Switching them on must reset it to
        // 0.
        FrameSource.achievementFlags[4] = 1;
        choose(2);
        assertTrue(until(() -> MainClass.instance.mode == 1 && w("menuSlideState") == 0));
        assertEquals(0, FrameSource.achievementFlags[4]);
    }

    @Test
    public void languageMenuReloadsTextsInTheChosenLanguage() {
        toOptions();
        // Entry 1 opens the language menu (menu 2), where entry 2 is French. Choosing it reloads
        // the texts, so entry 1 of the options menu then reads "Langue" and langIndex becomes 2.
        choose(1);
        assertTrue(idle(2));
        assertEquals("Francais", entry(2));
        choose(2);
        assertTrue(idle(1));
        assertEquals(2, RaceWorld.langIndex);
        assertEquals("Langue", entry(1));
    }

    @Test
    public void rightSoftKeySavesAndTheSettingsComeBackAfterARestart() throws Exception {
        toOptions();
        choose(0);
        assertTrue(until(() -> MainClass.instance.ammo == 0 && w("menuSlideState") == 0));
        choose(2);
        assertTrue(until(() -> MainClass.instance.mode == 0 && w("menuSlideState") == 0));
        choose(1);
        assertTrue(idle(2));
        choose(1);
        assertTrue(idle(1));
        FrameSource.achievementFlags[6] = 1;
        // The right soft key saves and returns to the main menu. The store "HiScore" then holds
        // exactly one record of 44 bytes.
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(idle(0));
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(44, store.getRecord(1).length);
        store.closeRecordStore();

        // After the restart, the settings read back as sound off (ammo 0) and tips off (mode 0).
        // langIndex is 1, from entry 1 in the language menu, and flag 6 keeps its value. Main menu
        // entry 3 is now in that language.
        Rig.restart("mini.jad");
        assertEquals(0, MainClass.instance.ammo);
        assertEquals(0, MainClass.instance.mode);
        assertEquals(1, RaceWorld.langIndex);
        assertEquals(1, FrameSource.achievementFlags[6]);
        assertEquals("Opciones", entry(3));
    }

    @Test
    public void recordStartsWithDefaultsAndRoundTrips() {
        Rig.toMenu();
        MainClass m = MainClass.instance;
        // On a fresh record store, bestScore starts at -1 while ammo, energy and mode start at 1.
        assertArrayEquals("first run", new int[] {-1, 0, 0, 0, 0, 0, 1, 1, 1},
                new int[] {m.bestScore, m.score, m.level, m.stage, m.difficulty, m.lives, m.ammo, m.energy, m.mode});
        RaceWorld.langIndex = 4;
        // The values include a negative lives value (-7) and larger level and stage numbers, so
        // that the saved record has to carry signs and more than 0 or 1.
        int[] values = {1, 5, 13, 28, 1, -7, 0, 1, 0};
        m.bestScore = values[0];
        m.score = values[1];
        m.level = values[2];
        m.stage = values[3];
        m.difficulty = values[4];
        m.lives = values[5];
        m.ammo = values[6];
        m.energy = values[7];
        m.mode = (byte) values[8];
        // Only the even flags 0 to 18 are written: multiples of 4 get 1 and the others -1. For
        // example, 0 gives 1, 2 gives -1 and 4 gives 1.
        for (int i = 0; i < 20; i += 2) {
            FrameSource.achievementFlags[i] = (byte) (i % 4 == 0 ? 1 : -1);
        }
        m.saveScore((byte) 0);

        Rig.restart("mini.jad");
        m = MainClass.instance;
        assertArrayEquals(values,
                new int[] {m.bestScore, m.score, m.level, m.stage, m.difficulty, m.lives, m.ammo, m.energy, m.mode});
        assertEquals(4, RaceWorld.langIndex);
        for (int i = 0; i < 20; i += 2) {
            assertEquals(i % 4 == 0 ? 1 : -1, FrameSource.achievementFlags[i]);
        }
    }

    @Test
    public void aLocaleOfNoListedLanguageStartsInTheFirst() {
        // The property is cleared in finally, so later tests in the same JVM start with the
        // default locale again.
        System.setProperty("microedition.locale", "ja-JP");
        try {
            Rig.toMenu();
            assertEquals(0, RaceWorld.langIndex);
        } finally {
            System.clearProperty("microedition.locale");
        }
    }

    @Test
    public void aLanguageWhoseTextFileIsMissingIsLeftOut() {
        // The French text file is moved out of the build output. The language list is then built
        // without it, leaving 5 names, and the file is put back in finally so other tests still
        // find it.
        File text = new File("target/classes/mini/Resources/text__fr.txt");
        File away = new File("target/text__fr.txt.away");
        assertTrue(text.renameTo(away));
        try {
            toOptions();
            assertEquals(5, RaceWorld.langCount);
            assertArrayEquals(new String[] {"English", "Espanol", "Deutsch", "Italiano", "Portugues"}, RaceWorld.langNames);
            choose(1);
            assertTrue(idle(2));
            assertEquals("Deutsch", entry(2));
            // Deutsch shows at menu entry 2, yet langIndex becomes 3. That is its place with
            // French counted, as the earlier test chose French as langIndex 2.
            choose(2);
            assertTrue(idle(1));
            assertEquals(3, RaceWorld.langIndex);
            // Reopening the language menu reloads the names. Deutsch must again land at entry 2,
            // not leave a gap where French was.
            choose(1);
            assertTrue(idle(2));
            assertEquals("the reloaded names are compacted again", "Deutsch", entry(2));
        } finally {
            away.renameTo(text);
        }
    }
}
