package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Driving, HUD and pause in a race. */
public class DrivingTest {

    @After
    public void end() {
        Rig.stop();
    }

    @Test
    public void carDrivesCameraFollowsHudShows() {
        Rig.toRace();
        Racer car = Game.userCar;
        int x = car.posX;
        int cam = Game.camX;
        // 2880 is the top speed.
        assertTrue("top speed", Phone.waitFor(() -> car.speed == 2880, Rig.WAIT));
        // Positions are in 1/256 pixel, so this is 50 pixels of travel.
        assertTrue(car.posX > x + (50 << 8));
        assertTrue(Game.camX > cam + 40);
        assertNotNull(Game.frameBuf);
        // The view is 78 pixels wide, so this is row 33, column 39, near the view centre. Nonzero
        // means the frame was drawn.
        assertTrue(Game.frameBuf[78 * 33 + 39] != 0);
        // HUD: fuel bar, time digits and the goal arrow.
        assertEquals(car.fuel, Rig.num(Game.class, "lastFuel"));
        // timeLeft >> 8 gives whole HUD units. The tolerance of 1 allows the digits to trail the
        // timer by a tick.
        assertEquals(Rig.num(Game.class, "timeLeft") >> 8, Rig.num(Game.class, "lastTens") * 10
                + Rig.num(Game.class, "lastUnits"), 1);
        assertTrue(Game.arrowFrame >= 0 && Game.arrowFrame <= 8);
        // Below 10 units the digits blink.
        Phone.set(Game.class, "timeLeft", 2000);
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "lastTens") == -1, Rig.WAIT));
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "lastTens") == 0, Rig.WAIT));
    }

    @Test
    public void keysBrakeShiftLaneAndTurnRound() {
        Rig.toRace();
        Racer car = Game.userCar;
        assertTrue(Phone.waitFor(() -> car.speed == 2880 && car.current[0] == 1, Rig.WAIT));
        // 6 off a junction shifts lane (steering state 5); released, it steers straight.
        Phone.hold(54);
        assertTrue(Phone.waitFor(() -> car.state == 5 && car.steer == -12, Rig.WAIT));
        Phone.release(54);
        assertTrue(Phone.waitFor(() -> car.state == 0, Rig.WAIT));
        // 8 brakes down to 960 while held; released, the car speeds up again.
        Phone.hold(56);
        // Held braking settles at 960, a third of top speed, and holds there.
        assertTrue(Phone.waitFor(() -> car.speed == 960, Rig.WAIT));
        Phone.pause(300);
        assertEquals(960, car.speed);
        Phone.release(56);
        assertTrue(Phone.waitFor(() -> car.speed > 1500, Rig.WAIT));
        // 0 turns the car round.
        Rig.tap(48);
        // 96 is half of the 192-step circle, so the car faces back the way it came.
        assertTrue(Phone.waitFor(() -> car.targetAngle == 96 && car.angle == 96, Rig.WAIT));
    }

    @Test
    public void junctionTakesTheBranch() {
        Rig.toRace();
        // 4 at the junction of the next tile takes the left branch: north.
        Rig.driveToGoal();
        assertTrue(Phone.waitFor(() -> Rig.num("playState") == 4, Rig.WAIT));
    }

    @Test
    public void pauseResumeAndToMenu() {
        Rig.toRace();
        Rig.tap(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(() -> Game.paused != 0, Rig.WAIT));
        int time = Rig.num(Game.class, "timeLeft");
        Rig.tap(56);
        assertTrue(Phone.waitFor(() -> Game.menuIndex == 1, Rig.WAIT));
        Rig.tap(50);
        assertTrue(Phone.waitFor(() -> Game.menuIndex == 0, Rig.WAIT));
        assertEquals(time, Rig.num(Game.class, "timeLeft"));
        Rig.tap(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> Game.paused == 0 && Rig.num(Game.class, "timeLeft") < time, Rig.WAIT));
        // Leaving the MIDlet's screen pauses too.
        Rig.call("hideNotify");
        // hideNotify pauses with -1 rather than the soft key's value.
        assertEquals(-1, Game.paused);
        Rig.tap(56);
        assertTrue(Phone.waitFor(() -> Game.menuIndex == 1, Rig.WAIT));
        Rig.tap(Phone.SOFT_LEFT);
        Rig.settle(1);
        assertEquals(0, Game.paused);
    }

    @Test
    public void rules() {
        // Distance around a 192-step circle: 10 and 180 are 170 apart one way and 192 - 170 = 22
        // the other.
        assertEquals(22, Game.wrapDistance(10, 180));
        assertEquals(22, Game.wrapDistance(180, 10));
        assertEquals(96, Game.wrapDistance(0, 96));
        assertEquals(0, Game.wrapDistance(50, 50));
        Rig.toRace();
        Rig.freeze();
        // tintGoalArrow clamps the goal distance to 192..2880.
        short[] pal = Game.palette;
        // Palette rows hold 16 colours, so arrow colour 2 of row 8 is entry 130.
        int at = Constants.UI_DEPTHS[0] * 16 + 2;
        Rig.call("tintGoalArrow", 0, 0);
        short near = pal[at];
        // A distance of about 136 is below 192 and clamps to the same tint as 0.
        Rig.call("tintGoalArrow", 100, 92);
        assertEquals(near, pal[at]);
        Rig.call("tintGoalArrow", 2880, 0);
        short far = pal[at];
        // A distance far beyond 2880 clamps to the same tint as 2880.
        Rig.call("tintGoalArrow", 90000, -90000);
        assertEquals(far, pal[at]);
        assertTrue(near != far);
        // Off a junction 4 is a lane shift (state 4, steer +12), not a turn.
        Racer car = Game.userCar;
        car.tryTurnLeft();
        assertEquals(4, car.state);
        assertEquals(0, car.targetAngle);
    }
}
