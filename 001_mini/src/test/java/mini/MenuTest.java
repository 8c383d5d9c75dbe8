/*
 * Drives the game from the title through the main menu, help, about and quit screens by pressing
 * keys, then waiting on screen numbers and reading private fields by reflection. Each test starts
 * the game through Rig and the @After method stops it, so no state carries from one test to the
 * next.
 */
package mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Start, main menu, help, about and quit. */
public class MenuTest {

    @After
    public void end() {
        Rig.stop();
    }

    @Test
    public void titleWithoutKeyLoadsIntoMenu() {
        Rig.start();
        // With no key, the title ends after frame 50 (music off by default: it is not playing).
        Rig.waitScreen(2);
        assertTrue(Rig.num("frameCounter") < 5);
        Rig.settle(1);
        assertNotNullSheets();
        assertArrayEquals(new String[] {"Help", "Continue", "New game", "Options", "Exit", "About"},
                (String[]) Phone.get(Game.instance, "menuLabels"));
        assertEquals("no save: cursor on New game", 2, Rig.num("menuCursor"));
        // The cursor wraps both ways.
        Rig.step(52, 1);
        Rig.step(52, 0);
        Rig.step(52, 5);
        Rig.step(54, 0);
    }

    private static void assertNotNullSheets() {
        assertTrue(Game.carSprites != null && Game.uiSprites != null && Game.hudBarSprites != null
                && Game.charSprites != null && Game.mapRecords != null);
    }

    @Test
    public void helpTurnsPagesAndReturns() {
        Rig.toMenu();
        Rig.choose(0);
        Rig.waitScreen(7);
        // Key 56 turns one page at a time, and the loop copies page into the final p so the lambda
        // can read it.
        for (int page = 1; page <= 9; page++) {
            Phone.press(56);
            int p = page;
            assertTrue("page " + p, Phone.waitFor(() -> Rig.num("pageIndex") == p, Rig.WAIT));
        }
        // Page 9 is the last; its icon line reads -i-.
        Phone.press(56);
        // The pause gives a wrong extra page turn time to show before the index is checked.
        Phone.pause(1500);
        assertEquals(9, Rig.num("pageIndex"));
        String[] lines = (String[]) Phone.get(Game.instance, "menuLabels");
        // Lines are counted from the end of the array, so the check holds however many lines come
        // before them.
        assertEquals("Bomb", lines[lines.length - 4]);
        assertEquals("-i-", lines[lines.length - 3]);
        // Key 50 turns back one page, from 9 to 8.
        Phone.press(50);
        assertTrue(Phone.waitFor(() -> Rig.num("pageIndex") == 8, Rig.WAIT));
        Phone.press(Phone.SOFT_LEFT);
        Rig.settle(1);
    }

    @Test
    public void aboutShowsTextAndRightKeyReturns() {
        Rig.toMenu();
        Rig.choose(5);
        Rig.waitScreen(13);
        Rig.waitLabel("Mini");
        assertEquals("About", Phone.get(Game.instance, "title"));
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
    }

    @Test
    public void quitDialogReturnsOrEnds() {
        Rig.toMenu();
        // The quit dialog, screen 14, is reached both by the right soft key on the menu and by
        // item 4 (Exit); its right key returns to the menu and its left key ends the MIDlet.
        Phone.press(Phone.SOFT_RIGHT);
        Rig.waitScreen(14);
        Rig.waitLabel("Exit the");
        Phone.press(Phone.SOFT_RIGHT);
        Rig.settle(1);
        Rig.choose(4);
        Rig.waitScreen(14);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> MainClass.instance == null, Rig.WAIT));
    }

    @Test
    public void nextScreen127FollowsTheSequence() {
        Rig.toMenu();
        // Each pair is the value written to nextScreen and the screen expected next; 127 leads to
        // screen 1 from 5 but stays on 13 from 13.
        int[][] steps = {{5, 5}, {127, 1}, {13, 13}, {127, 13}};
        for (int[] s : steps) {
            Phone.set(Game.instance, "nextScreen", (byte) s[0]);
            Rig.waitScreen(s[1]);
            // Waits for the game to take the request and reset nextScreen to 0 before the next
            // pair is written.
            Phone.waitFor(() -> Rig.num("nextScreen") == 0, Rig.WAIT);
        }
    }
}
