/*
 * Checks the options page toggles, the language page and the persisted "HiScore" record. Tests
 * reach the options page through toOptions and read its lines from menuLabels by reflection. As
 * the assertions pair them, the vibration flag is held in MainClass.multiplier and the sound flag
 * in MainClass.score. The round trip writes the record with saveHiScore and reads it back through
 * the private loadHiScore.
 */
package mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Options (vibration, sound, language) and the saved record. */
public class OptionsTest {

    @After
    public void end() {
        Rig.stop();
    }

    /** A line of the page; null while the texts are being reloaded. */
    private static String label(int i) {
        String[] labels = (String[]) Phone.get(Game.instance, "menuLabels");
        // Conditions compare a literal with equals on this result, so a null line during a reload
        // reads as not yet, without throwing.
        return labels == null ? null : labels[i];
    }

    private static void toOptions() {
        Rig.toMenu();
        Rig.choose(3);
        // Page 1 is the options page.
        assertTrue(Phone.waitFor(() -> Rig.num("menuPage") == 1, Rig.WAIT));
        Rig.settle(1);
    }

    @Test
    public void togglesSwitchFlagsLabelsAndSound() {
        toOptions();
        assertEquals("Vibration: on", label(0));
        assertEquals("Sound: off", label(1));
        // With sound off, the sound is left in state 1; after sound is switched on, the same call
        // leaves it in state 0.
        Rig.call("playSound", Game.pickupSound);
        assertEquals(1, Game.pickupSound.getState());
        // The options page opens with the cursor on item 0 (MENU_CURSORS[1] is 0), so the left
        // soft key toggles vibration.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> "Vibration: off".equals(label(0)), Rig.WAIT));
        assertEquals(0, MainClass.instance.multiplier);
        Rig.settle(1);
        Rig.choose(1);
        assertTrue(Phone.waitFor(() -> "Sound: on".equals(label(1)), Rig.WAIT));
        assertEquals(1, MainClass.instance.score);
        Rig.call("playSound", Game.pickupSound);
        assertEquals(0, Game.pickupSound.getState());
    }

    @Test
    public void languagePageReloadsTexts() {
        toOptions();
        Rig.choose(2);
        assertTrue(Phone.waitFor(() -> Rig.num("menuPage") == 2, Rig.WAIT));
        Rig.settle(1);
        // Only the two languages that have a text file are listed.
        assertArrayEquals(new String[] {"English", "Espanol"}, (String[]) Phone.get(Game.instance, "menuLabels"));
        Rig.choose(1);
        assertTrue(Phone.waitFor(() -> Rig.num("menuPage") == 1, Rig.WAIT));
        // Choosing item 1 sets langIndex and textPath and returns to the options page.
        assertEquals(1, Game.langIndex);
        assertEquals("/mini/Resources/text__es.txt", Game.textPath);
        // The labels come back translated only after the reload, so this waits rather than
        // asserting at once.
        assertTrue(Phone.waitFor(() -> "Vibracion: si".equals(label(0)), Rig.WAIT));
    }

    @Test
    public void settingsSurviveARestart() {
        toOptions();
        Rig.choose(1);
        assertTrue(Phone.waitFor(() -> MainClass.instance.score == 1, Rig.WAIT));
        Rig.settle(1);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> Rig.num("menuPage") == 0, Rig.WAIT));
        // After the restart the flags can only come from the saved record, so both values equal to
        // 1 show the save worked.
        Rig.restart();
        assertEquals(1, MainClass.instance.score);
        assertEquals(1, MainClass.instance.multiplier);
        // With sound on, the title music plays from frame 4.
        assertTrue(Phone.waitFor(() -> Game.menuMusic != null
                && Game.menuMusic.getState() == 0, Rig.WAIT));
    }

    @Test
    public void recordRoundTripAndLanguageDetection() throws Exception {
        Rig.start();
        // First run: defaults written as record 1.
        assertEquals(-1, MainClass.instance.level);
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(-1, store.getRecord(1)[0]);
        store.closeRecordStore();
        // lang.txt lists en, es and three codes without a text file.
        assertArrayEquals(new byte[] {1, 1, 0, 0, 0}, (byte[]) Phone.get(Game.instance, "langOk"));
        assertEquals(2, Game.langCount);
        MainClass m = MainClass.instance;
        m.level = 1;
        m.score = 1;
        m.difficulty = 13;
        m.timer = 28;
        m.maxHits = 1;
        m.bonus = -10;
        m.stage = 8;
        m.multiplier = 0;
        Game.langIndex = 1;
        m.saveHiScore((byte) 0);
        // Every field is overwritten with 7 and langIndex with 0, so each expected value must come
        // back from the record.
        m.level = m.score = m.difficulty = m.timer = m.maxHits = m.bonus = m.stage = m.multiplier = 7;
        Game.langIndex = 0;
        // loadHiScore is private, so it is called by reflection.
        java.lang.reflect.Method load = MainClass.class.getDeclaredMethod("loadHiScore");
        load.setAccessible(true);
        load.invoke(m);
        assertArrayEquals(new int[] {1, 1, 13, 28, 1, -10, 8, 0, 1}, new int[] {m.level, m.score,
                m.difficulty, m.timer, m.maxHits, m.bonus, m.stage, m.multiplier, Game.langIndex});
    }
}
