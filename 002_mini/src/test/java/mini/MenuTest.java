/*
 * Checks the menus end to end: the splash and its tone, the carousel keys, help and shop paging,
 * the about text taken from the jad, the quit dialog, and the screen chain that pendingScreen 127
 * follows. Some tests save a record and then restart with a chosen jad. This checks that the saved
 * language and the presence of a save change the menu at the next start, and that a jad without
 * the shop attribute hides the shop. The @After method stops the MIDlet after each test.
 */
package mini;

import static mini.Rig.choose;
import static mini.Rig.screen;
import static mini.Rig.until;
import static mini.Rig.w;
import static mini.Rig.waitScreen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

import phone.Phone;

/** Start, main menu, help, about, shop and quit. */
public class MenuTest {

    @After
    public void end() {
        Rig.stop();
    }

    @Test
    public void splashPlaysItsToneThenLoadsIntoTheMenu() {
        Phone.startFresh();
        until(() -> w() != null);
        // The Sound is read once the canvas exists, before the splash plays, so the later check
        // refers to that same object.
        Sound title = RaceWorld.sfxTitle;
        assertTrue(waitScreen(6));
        assertTrue(until(() -> Rig.playing(title)));
        // no key: the splash ends after 100 frames
        assertTrue(until(() -> screen() == 2));
        assertTrue(until(() -> screen() == 1));
        assertEquals(0, w("loadStage"));
        assertTrue(RaceWorld.uiSprites != null && RaceWorld.trackData != null && RaceWorld.frameImages[8] != null);
        assertTrue(Rig.idle(0));
        assertEquals("no save: cursor on New game", 2, w("menuCursor"));

        // a saved game puts the cursor on Continue at the next start
        MainClass.instance.bestScore = 0;
        MainClass.instance.saveScore((byte) 0);
        Rig.restart("mini.jad");
        assertEquals(1, w("menuCursor"));
    }

    @Test
    public void keysTurnTheCarouselAndTheCentreKeyChooses() {
        Rig.toMenu();
        int cursor = w("menuCursor");
        Phone.press('6');
        // Each press must finish its slide (menuSlideState 0) before the next. Three presses of 4
        // from cursor c give c, c - 1, then (c + 4) % 6; from c = 2 that is 2, 1, then 0.
        assertTrue(until(() -> w("menuCursor") == cursor + 1 && w("menuSlideState") == 0));
        Phone.press('4');
        assertTrue(until(() -> w("menuCursor") == cursor && w("menuSlideState") == 0));
        Phone.press('4');
        assertTrue(until(() -> w("menuCursor") == cursor - 1 && w("menuSlideState") == 0));
        Phone.press('4');
        assertTrue(until(() -> w("menuCursor") == (cursor + 4) % 6 && w("menuSlideState") == 0));
        // The centre key -5 opens the chosen entry: help (7) for cursor 0, or the about screen
        // (13) when the cursor is on 5.
        Phone.press(-5);
        assertTrue(waitScreen((cursor + 4) % 6 == 5 ? 13 : 7));
    }

    private static void page(int key, int page) {
        // Waits until the page is reached and the slide has stopped, with menuOffsetX caught up
        // with menuTargetX.
        Phone.press(key);
        assertTrue(until(() -> w("menuPage") == page && w("menuOffsetX") == w("menuTargetX")));
    }

    @Test
    public void helpTurnsItsPagesAndReturns() {
        Rig.toMenu();
        choose(0);
        assertTrue(waitScreen(7));
        assertEquals(0, w("menuPage"));
        // helpPageLines totals 41 lines over pages 0..10, and pages 0..3 take 20, so label 20 is
        // the item icon line that opens page 4.
        assertEquals(Rig.sum(FrameSource.helpPageLines, 11), RaceWorld.menuLabels.length);
        assertEquals("item icon line of page 4", "-i-", RaceWorld.menuLabels[Rig.sum(FrameSource.helpPageLines, 4)]);
        page('8', 2);
        page('8', 3);
        page('2', 2);
        page('2', 0);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Rig.idle(0));
    }

    @Test
    public void aboutShowsTheManifestValues() {
        Rig.toMenu();
        choose(5);
        assertTrue(waitScreen(13));
        // The left soft key does nothing on this screen, so 300 ms after pressing it the screen is
        // still 13.
        assertArrayEquals(new String[] {"Name: Mini", "Version: 1.0.2", "Made by", "Mini", "Thanks for playing!"},
                RaceWorld.menuLabels);
        Phone.press(Phone.SOFT_LEFT);
        Phone.pause(300);
        assertEquals(13, screen());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Rig.idle(0));
    }

    /** Sets the saved language and restarts with the jad. */
    private static void restartIn(int language, String jad) {
        Rig.toMenu();
        // saveScore stores the language with the record, so the restart reads it back.
        RaceWorld.langIndex = (byte) language;
        MainClass.instance.saveScore((byte) 0);
        Rig.restart(jad);
    }

    @Test
    public void shopShowsItsPagesInLanguageOne() {
        restartIn(1, "mini.jad");
        assertEquals("Tienda", Rig.entry(6));
        choose(6);
        assertTrue(waitScreen(9));
        // shopPageLines totals 13 lines over 4 pages, and the first line is an item icon line.
        assertEquals(Rig.sum(FrameSource.shopPageLines, 4), RaceWorld.menuLabels.length);
        assertEquals("-i-", RaceWorld.menuLabels[0]);
        page('8', 1);
        page('2', 0);
        // The panel image loads after the page turns and must be 120 pixels wide.
        until(() -> RaceWorld.cachedPanel != null);
        assertEquals(120, RaceWorld.cachedPanel.getWidth());
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Rig.idle(0));
    }

    @Test
    public void shopIsHiddenWithoutTheAttributeOrInAnotherLanguage() {
        // Language 0, and language 1 with a jad that has no shop attribute, both leave 6 carousel
        // entries; in the second case the extra entry is null.
        restartIn(0, "mini.jad");
        assertEquals(6, Rig.carouselSize());
        Rig.stop();
        restartIn(1, "src/test/resources/noshop.jad");
        assertNull(RaceWorld.extraEntry);
        assertEquals(6, Rig.carouselSize());
    }

    @Test
    public void quitDialogReturnsOrEndsTheMidlet() {
        Rig.toMenu();
        choose(4);
        assertTrue(waitScreen(14));
        // Variant 0 of dialog 14 is the quit question. The right soft key backs out, and the left
        // ends the MIDlet, after which glyphs, palette colours and bullets are null.
        assertEquals(0, RaceWorld.menuVariant);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Rig.idle(0));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(waitScreen(14));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(until(() -> MainClass.instance == null));
        assertNull(RaceWorld.glyphSet);
        assertNull(RaceWorld.paletteColors);
        assertNull(RaceWorld.bullets);
    }

    @Test
    public void screen127FollowsTheChain() {
        Rig.toMenu();
        // Pairs of start screen and expected screen, e.g. 127 set on screen 8 leads to 3, while on
        // 7 it stays on 7.
        int[][] chain = {{1, 8}, {8, 3}, {3, 4}, {5, 1}, {7, 7}};
        for (int[] step : chain) {
            if (screen() != step[0]) {
                Phone.set(w(), "pendingScreen", (byte) step[0]);
                assertTrue(waitScreen(step[0]));
            }
            // frameCounter at 50 and then dropping below 50 shows the switch happened after
            // pendingScreen 127 was set, and was not left over from earlier.
            Phone.set(w(), "frameCounter", 50);
            Phone.set(w(), "pendingScreen", (byte) 127);
            assertTrue(until(() -> w("pendingScreen") == 0 && w("frameCounter") < 50));
            assertEquals("127 from " + step[0], step[1], screen());
        }
        assertEquals("the chain into 1 opens the main menu", 0, w("dialogStep"));
    }
}
