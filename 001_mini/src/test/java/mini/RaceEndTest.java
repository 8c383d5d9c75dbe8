package mini;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Race end, level progress, the end screen and continue after a restart. */
public class RaceEndTest {

    @After
    public void end() {
        Rig.stop();
    }

    /** The saved record's ints after the language byte: level, sound, start x, start y, goal side, bonus, stage, vibration. */
    private static int[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("HiScore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Skips the leading language byte.
        in.readByte();
        int[] v = new int[8];
        for (int i = 0; i < 8; i++) {
            v[i] = in.readInt();
        }
        return v;
    }

    @Test
    public void winRaisesLevelAndBonusSavesAndShowsNextIntro() throws Exception {
        Rig.toRace();
        // Score 1 turns sound on, so the win sound can play.
        MainClass.instance.score = 1;
        MainClass.instance.bonus = 10;
        Rig.driveToGoal();
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 4, Rig.WAIT));
        assertEquals(0, Game.winSound.getState());
        Rig.waitScreen(3);
        assertEquals(1, Game.currentLevel);
        // The bonus starts at 10 and stays there, so a win cannot push it higher.
        assertEquals("capped", 10, MainClass.instance.bonus);
        int[] v = saved();
        // Winning level 0 saves stage 1.
        assertEquals(1, v[6]);
        assertEquals(10, v[5]);
        // A new start and goal side, drawn with the race's quiet random: its top values.
        assertArrayEquals(new int[] {14, 29, 1}, new int[] {v[2], v[3], v[4]});
    }

    @Test
    public void goalWithBombsLeftShowsCountAndRaceGoesOn() {
        Rig.toRace();
        // The race's own bomb is collected first, so the count set below is the only one in play.
        assertTrue(Phone.waitFor(() -> Game.nitroCount == 0, Rig.WAIT));
        Game.nitroCount = 3;
        Rig.driveToGoal();
        // Goal state 5 shows the bombs left, then play returns to 0 on the race screen.
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 5, Rig.WAIT));
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 0, Rig.WAIT));
        assertEquals(4, Rig.screen());
        // The bomb on the south arm was taken on the way: 2 left.
        assertEquals(2, Game.nitroCount);
    }

    @Test
    public void timeUpLosesWithPenaltyFloorAndMenu() throws Exception {
        Rig.toRace();
        MainClass.instance.score = 1;
        MainClass.instance.bonus = -10;
        // 30 is less than one HUD unit of 256.
        Phone.set(Game.class, "timeLeft", 30);
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 2, Rig.WAIT));
        assertEquals(0, Game.loseSound.getState());
        Rig.settle(1);
        // A loss at -10 leaves -10, so that is the floor.
        assertEquals(-10, MainClass.instance.bonus);
        assertEquals(-10, saved()[5]);
    }

    @Test
    public void noFuelExplodesLosesAndContinueResumesAfterRestart() throws Exception {
        Rig.toRace();
        // A saved game on level 2 with its start tile and the second car variant.
        MainClass m = MainClass.instance;
        m.level = 1;
        m.stage = 1;
        m.difficulty = 5;
        m.timer = 7;
        Game.currentLevel = 1;
        // Running out of fuel starts the crash timer before the loss state 3.
        Game.userCar.fuel = 0;
        assertTrue(Phone.waitFor(() -> Game.crashTimer > 0, Rig.WAIT));
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 3, Rig.WAIT));
        Rig.settle(1);
        // This loss takes the bonus from 0 to -1.
        assertEquals(-1, m.bonus);
        Rig.restart();
        Rig.leaveTitle();
        assertEquals(1, Rig.num("menuCursor"));
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(3);
        assertEquals(1, Game.currentLevel);
        assertEquals(1, Rig.num(Game.class, "difficulty"));
        Phone.press(Phone.SOFT_LEFT);
        Rig.waitScreen(4);
        // The start tile is placed after the cars are made: on level 2's saved tile 5/7.
        assertTrue(Phone.waitFor(() -> Game.userCar != null && Game.startTileX % 15 == 5
                && Game.startTileY % 30 == 7, Rig.WAIT));
        assertEquals(Constants.LEVEL_BOMBS[1], Game.nitroCount);
    }

    @Test
    public void winningTheLastLevelShowsTheEnd() {
        Rig.toRace();
        Game.currentLevel = 8;
        assertTrue(Phone.waitFor(() -> Game.nitroCount == 0, Rig.WAIT));
        Rig.driveToGoal();
        Rig.waitScreen(5);
        Phone.pause(500);
        // Key 53 leaves the end screen.
        Phone.press(53);
        Rig.settle(1);
    }
}
