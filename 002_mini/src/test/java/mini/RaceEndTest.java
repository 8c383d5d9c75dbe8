/*
 * Each test reaches a running race through raceToTheRight, then forces an ending by writing game
 * state directly. This covers no boxes left, nearly empty fuel through Phone.set on the private
 * field, zero health, or the last level index. It then waits on raceStage and screenState and
 * checks lives, score and level. Tests that save then call Rig.restart to show the values come
 * back from the record store. raceStage 4 follows a win, 5 a goal with boxes left, 2 an empty tank
 * and 3 a wreck.
 */
package mini;

import static mini.Rig.screen;
import static mini.Rig.until;
import static mini.Rig.w;
import static mini.Rig.waitScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Race end, level progress, the end screen and continue after a restart. */
public class RaceEndTest {

    @After
    public void end() {
        Rig.stop();
    }

    /** A race whose goal lies the way the car drives (goal to the right). */
    static void raceToTheRight() {
        Rig.toMenu();
        // Entry 2 of the main menu starts a new game on screen 8. The left soft key is pressed
        // only once swipeState reaches 9, and it leads to the level intro, screen 3.
        Rig.choose(2);
        until(() -> screen() == 8 && w("swipeState") == 9);
        Phone.press(Phone.SOFT_LEFT);
        waitScreen(3);
        // Difficulty is set while the intro stands, before the second left soft key starts the
        // race.
        MainClass.instance.difficulty = 0;
        Phone.press(Phone.SOFT_LEFT);
        // Read under the frame's lock: startLevel() passes through raceStage 0 before its banner.
        assertTrue(until(() -> {
            synchronized (w()) {
                return screen() == 4 && DrivingTest.racing();
            }
        }));
    }

    @Test
    public void winningRaisesTheLevelUpdatesLivesSavesAndShowsTheNextIntro() {
        raceToTheRight();
        // With lives at 3, a win must give 4 plus lifeBonusMedal[0]. The test's message calls the
        // extra 1 the bonus for a fast finish.
        MainClass.instance.lives = 3;
        // With no boxes left, reaching the goal counts as a win.
        RaceWorld.boxesLeft = 0;
        assertTrue(until(() -> w("raceStage") == 4));
        assertTrue(RaceWorld.bannerText.equals("All boxes! Well driven!") || RaceWorld.bannerText.equals("Level complete!"));
        assertTrue(Rig.playing(RaceWorld.sfxWin));
        assertTrue(waitScreen(3));
        assertEquals(1, RaceWorld.levelIndex);
        assertEquals("fast: +1 plus lifeBonusMedal[0]", 4 + FrameSource.lifeBonusMedal[0], MainClass.instance.lives);
        assertEquals(1, MainClass.instance.score);
        int level = MainClass.instance.level;
        int stage = MainClass.instance.stage;
        // Score, level and stage are read after the restart from the same record store, so a match
        // shows the win was saved.
        Rig.restart("mini.jad");
        assertEquals("saved", 1, MainClass.instance.score);
        assertEquals(level, MainClass.instance.level);
        assertEquals(stage, MainClass.instance.stage);
    }

    @Test
    public void theGoalWithBoxesLeftShowsTheCountAndTheRaceGoesOn() {
        raceToTheRight();
        // With 2 boxes left, the goal only shows the count (raceStage 5). The race then returns to
        // stage 0 and stays on screen 4.
        RaceWorld.boxesLeft = 2;
        assertTrue(until(() -> w("raceStage") == 5));
        assertTrue(until(() -> w("raceStage") == 0));
        assertEquals(4, screen());
    }

    @Test
    public void runningOutOfFuelCostsLivesSavesAndShowsTheMenu() {
        raceToTheRight();
        MainClass.instance.lives = 2;
        // Fuel is nearly gone, so the race ends soon. From 2 lives, the end leaves 1 minus
        // lifeLossMedal[0].
        Phone.set(RaceWorld.class, "fuelLevel", 30);
        assertTrue(until(() -> w("raceStage") == 2));
        assertTrue(RaceWorld.bannerText.equals("Out of fuel!") || RaceWorld.bannerText.equals("The tank is empty!"));
        assertTrue(Rig.idle(0));
        assertEquals(1 - FrameSource.lifeLossMedal[0], MainClass.instance.lives);
        Rig.restart("mini.jad");
        assertEquals("saved", 1 - FrameSource.lifeLossMedal[0], MainClass.instance.lives);
    }

    @Test
    public void wreckingTheCarExplodesThenEndsTheRace() {
        raceToTheRight();
        // Set between frames, so that a repair box taken in this frame cannot undo it.
        synchronized (w()) {
            RaceWorld.userCar.health = 0;
        }
        // A wreck first starts explodeTimer from a negative value. The race reaches stage 3 only
        // after the timer has counted at least 12.
        assertTrue(until(() -> RaceWorld.explodeTimer >= 0));
        assertTrue(until(() -> w("raceStage") == 3));
        assertTrue(RaceWorld.explodeTimer >= 12);
        assertTrue(Rig.idle(0));
        // From the first-run lives of 0, the wreck leaves -1.
        assertEquals(-1, MainClass.instance.lives);
    }

    @Test
    public void winningTheLastLevelShowsTheEndScreenThenTheMenu() {
        raceToTheRight();
        // levelIndex 8 is the last level, so the win leads to the end screen (5) instead of the
        // next intro. The '1' key there returns to the main menu.
        RaceWorld.levelIndex = 8;
        RaceWorld.boxesLeft = 0;
        assertTrue(until(() -> screen() == 5));
        assertTrue(until(() -> w("frameCounter") > 3));
        Phone.press('1');
        assertTrue(Rig.idle(0));
    }

    @Test
    public void continueAfterARestartResumesTheSavedLevelStartAndColour() {
        raceToTheRight();
        // Level and stage are read before anything changes, because after the restart they come
        // back as start cells. Those are level + 5460 and stage + 10920.
        int level = MainClass.instance.level;
        int stage = MainClass.instance.stage;
        // The race ends on an empty tank at level index 2. Score 2 is then saved by hand so the
        // restart offers to continue.
        RaceWorld.levelIndex = 2;
        Phone.set(RaceWorld.class, "fuelLevel", 30);
        assertTrue(Rig.idle(0));
        MainClass.instance.score = 2;
        MainClass.instance.saveScore((byte) 0);
        Rig.restart("mini.jad");
        // After the restart the cursor rests on entry 1, and choosing it resumes level index 2
        // with its own box count.
        assertEquals(1, w("menuCursor"));
        Rig.choose(1);
        assertTrue(waitScreen(3));
        assertEquals(2, RaceWorld.levelIndex);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(until(() -> screen() == 4 && w("raceStage") != 0));
        assertEquals(level + 5460, RaceWorld.startCellX);
        assertEquals(stage + 10920, RaceWorld.startCellY);
        assertEquals(FrameSource.levelBoxCount[2], RaceWorld.boxesLeft);
    }

    @Test
    public void livesStayWithinPlusAndMinusTen() {
        raceToTheRight();
        // Lives are set to the limits, 10 and then -10. A win or a loss must not push them past
        // these.
        MainClass.instance.lives = 10;
        RaceWorld.boxesLeft = 0;
        assertTrue(waitScreen(3));
        assertEquals(10, MainClass.instance.lives);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(until(() -> screen() == 4 && DrivingTest.racing()));
        MainClass.instance.lives = -10;
        Phone.set(RaceWorld.class, "fuelLevel", 30);
        assertTrue(Rig.idle(0));
        assertEquals(-10, MainClass.instance.lives);
    }
}
