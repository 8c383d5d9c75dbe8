package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** New game, car choice, level intro and continue. */
public class NewGameTest {

    @After
    public void end() {
        Rig.stop();
    }

    @Test
    public void newGameChoosesCarSavesAndStartsRace() {
        Rig.toMenu();
        Rig.choose(2);
        Rig.waitScreen(8);
        // Slot 8 is reached when the cars have slid into place.
        assertTrue(Phone.waitFor(() -> Rig.num("selectedSlot") == 8, Rig.WAIT));
        // The variant switch: the cars slide out, difficulty changes, the palette follows, they slide back.
        Phone.press(54);
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "difficulty") == 1
                && Rig.num("selectedSlot") == 8, Rig.WAIT));
        // Frame 11 is a player frame: row 28 for difficulty 1 and row 7 for difficulty 0.
        assertEquals(28, Game.carSprites.palettes[11]);
        Phone.press(50);
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "difficulty") == 0
                && Rig.num("selectedSlot") == 8, Rig.WAIT));
        assertEquals(7, Game.carSprites.palettes[11]);
        Phone.press(56);
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "difficulty") == 1
                && Rig.num("selectedSlot") == 8, Rig.WAIT));
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(3);
        MainClass m = MainClass.instance;
        // After a new game level is 1 and stage 0, while Game.currentLevel is 0.
        assertEquals(1, m.level);
        assertEquals(0, m.stage);
        assertEquals(0, m.bonus);
        // difficulty and timer hold the start tile, within 15 columns and 30 rows.
        assertTrue(m.difficulty >= 0 && m.difficulty <= 14 && m.timer >= 0 && m.timer <= 29);
        assertEquals(0, Game.currentLevel);
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(4);
        // Level 0 starts with LEVEL_BOMBS[0], one bomb.
        assertTrue(Phone.waitFor(() -> Game.userCar != null && Game.nitroCount == Constants.LEVEL_BOMBS[0], Rig.WAIT));
    }

    @Test
    public void dialogsWithAndWithoutASave() {
        Rig.toMenu();
        // No save: Continue shows the "no saved game" dialog; the right soft key returns.
        Rig.choose(1);
        Rig.waitScreen(14);
        Rig.waitLabel("No saved");
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
        // A saved game on level 4 (stage 3).
        MainClass.instance.level = 0;
        MainClass.instance.stage = 3;
        MainClass.instance.saveHiScore((byte) 0);
        // The restart reads the saved record back.
        Rig.restart();
        Rig.leaveTitle();
        assertEquals("cursor on Continue", 1, Rig.num("menuCursor"));
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(3);
        assertEquals(3, Game.currentLevel);
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
        // New game over a save asks first: right returns, left goes on to the car choice.
        Rig.choose(2);
        Rig.waitScreen(14);
        Rig.waitLabel("Start a new");
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
        Rig.choose(2);
        Rig.waitLabel("Start a new");
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(8);
        assertTrue(Phone.waitFor(() -> Rig.num("selectedSlot") == 8, Rig.WAIT));
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
    }
}
