/*
 * Covers starting a game: New game with and without a save, the colour picker on screen 8 and how
 * its choice reloads the car sprites with palette 7 or 28, the level intro on screen 3, and
 * Continue with and without a save. Saves are made by writing MainClass fields, calling saveScore
 * and restarting, so every check after a restart reads values loaded back from the record store.
 * The @After method stops the MIDlet after each test.
 */
package mini;

import static mini.Rig.choose;
import static mini.Rig.idle;
import static mini.Rig.screen;
import static mini.Rig.until;
import static mini.Rig.w;
import static mini.Rig.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** New game, colour picker, level intro and continue. */
public class NewGameTest {

    @After
    public void end() {
        Rig.stop();
    }

    /** Saves a game at the level index in the colour, and restarts. */
    static void saved(int levelIndex, int colour) {
        // score carries the level index and bestScore the colour, e.g. saved(3, 1) continues at
        // level index 3 in colour 1.
        MainClass.instance.score = levelIndex;
        MainClass.instance.bestScore = colour;
        MainClass.instance.saveScore((byte) 0);
        Rig.restart("mini.jad");
    }

    /** Waits for the colour picker to stand still. */
    static boolean pickerIdle() {
        // swipeState 9 with colorScheme equal to its target means the picker's swipe has come to
        // rest.
        return until(() -> screen() == 8 && w("swipeState") == 9 && w("colorScheme") == w("colorSchemeTarget"));
    }

    static void pick(int key, int colour) {
        Phone.press(key);
        assertTrue(until(() -> w("colorScheme") == colour) && pickerIdle());
    }

    static int carPixel() {
        int[] argb = new int[1];
        // Pixel (12, 10) lies inside the 24 by 20 frame 0 of the car, so a palette change shows as
        // a different value.
        RaceWorld.vehicleSprites.images[0].getRGB(argb, 0, 1, 12, 10, 1, 1);
        return argb[0];
    }

    @Test
    public void newGameGoesToThePickerOrFirstAsksWhenASaveExists() {
        Rig.toMenu();
        // Without a save, New game goes straight to the picker. With one, dialog 14 in variant 1
        // asks first: its right soft key returns to the menu and its left goes on to the picker.
        choose(2);
        assertTrue(waitScreen(8));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(idle(0));
        saved(0, 0);
        choose(2);
        assertTrue(waitScreen(14));
        assertEquals(1, RaceWorld.menuVariant);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(idle(0));
        choose(2);
        assertTrue(waitScreen(14));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(waitScreen(8));
    }

    @Test
    public void pickerSwitchesTheColourAndStartsASavedNewGame() {
        Rig.toMenu();
        int plain = carPixel();
        choose(2);
        assertTrue(pickerIdle());
        pick('6', 1);
        Phone.press(Phone.SOFT_LEFT);
        // Choosing colour 1 must store it in bestScore, reset the level index and score, load
        // palette 28 for the car and change the pixel. Level and stage are drawn within 0..14 and
        // 0..29.
        assertTrue(waitScreen(3));
        MainClass m = MainClass.instance;
        assertEquals(1, m.bestScore);
        assertEquals(0, RaceWorld.levelIndex);
        assertEquals(0, m.score);
        assertTrue(m.level >= 0 && m.level <= 14 && m.stage >= 0 && m.stage <= 29);
        assertEquals(28, RaceWorld.vehicleSprites.paletteIndices[0]);
        int pink = carPixel();
        assertTrue(pink != plain);
        int level = m.level;
        int stage = m.stage;
        int direction = m.difficulty;

        // After the restart the same level, stage, difficulty and colour prove that the new game
        // was saved when it started.
        Rig.restart("mini.jad");
        m = MainClass.instance;
        assertEquals(1, m.bestScore);
        assertEquals(level, m.level);
        assertEquals(stage, m.stage);
        assertEquals(direction, m.difficulty);
        assertEquals("loaded in the saved colour", pink, carPixel());
    }

    @Test
    public void colourKeysWrapRoundAndColourZeroReloadsTheCars() {
        Rig.toMenu();
        int plain = carPixel();
        choose(2);
        assertTrue(pickerIdle());
        // Keys 4 and 6 each wrap between the two colours. Ending on colour 0 must reload palette 7
        // and the plain pixel.
        pick('4', 1);
        pick('6', 0);
        pick('6', 1);
        pick('4', 0);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(waitScreen(3));
        assertEquals(0, MainClass.instance.bestScore);
        assertEquals(7, RaceWorld.vehicleSprites.paletteIndices[0]);
        assertEquals(plain, carPixel());
    }

    @Test
    public void introStartsTheRaceOrReturnsToTheMenu() {
        Rig.toMenu();
        choose(2);
        assertTrue(pickerIdle());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(waitScreen(3));
        // The intro's right soft key returns to the menu once its page is drawn. On the second
        // pass the left soft key starts the race with the car active at health 1000.
        assertTrue(until(() -> w("pageDrawn") == 1));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(idle(0));
        choose(2);
        assertTrue(pickerIdle());
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(waitScreen(3));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(waitScreen(4));
        assertTrue(RaceWorld.userCar.active == 1 && RaceWorld.userCar.health == 1000);
    }

    @Test
    public void continueShowsNoSaveDialogOrTheSavedLevel() {
        Rig.toMenu();
        choose(1);
        assertTrue(waitScreen(14));
        assertEquals(2, RaceWorld.menuVariant);
        // Without a save, Continue opens variant 2 with no left soft key, so pressing it leaves
        // the screen at 14.
        assertEquals("no left soft key", 0, w("leftButtonVisible"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(300);
        assertEquals(14, screen());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(idle(0));

        // With a save, Continue skips the picker and opens the intro at the saved level index, in
        // colour scheme 1 with palette 28.
        saved(3, 1);
        choose(1);
        assertTrue(waitScreen(3));
        assertEquals(3, RaceWorld.levelIndex);
        assertEquals(1, w("colorScheme"));
        assertEquals(28, RaceWorld.vehicleSprites.paletteIndices[0]);
    }
}
