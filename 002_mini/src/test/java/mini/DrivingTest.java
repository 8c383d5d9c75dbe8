/*
 * Drives races through the running MIDlet and checks what the player controls and sees: the climb
 * to the top speed of 5760, braking to 1920, the half turn and passing states, item use, the HUD
 * colours, compass and blinking fuel digits, the pause menu and hideNotify, and wall damage with
 * its banner. The last test builds a bare Racer to check how setHeading picks the shorter turn.
 * Every other test begins with Rig.race, and the @After method stops the MIDlet after each one.
 * Conditions are polled with until or holding rather than read once, because the race runs on its
 * own frame thread.
 */
package mini;

import static mini.Rig.holding;
import static mini.Rig.screen;
import static mini.Rig.until;
import static mini.Rig.w;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Driving, keys, HUD, banners and pause in a race. */
public class DrivingTest {

    @After
    public void end() {
        Rig.stop();
    }

    /**
     * Reads the static field on every call, so a polled lambda sees the car the race creates, not
     * a null read before it exists.
     */
    static Racer car() {
        return RaceWorld.userCar;
    }

    /** Race state: racing, not paused and no tip shown. */
    static boolean racing() {
        // All three must be zero: a nonzero paused or pauseFrames means the pause menu or a tip is
        // holding the race, and steering or speed checks would then wait in vain.
        return w("raceStage") == 0 && RaceWorld.paused == 0 && RaceWorld.pauseFrames == 0;
    }

    @Test
    public void carAcceleratesFollowsTheRoadAndTheCameraFollows() {
        Rig.race();
        // The start banner is one of two lines, so either is accepted.
        String[] start = {"Take the boxes and reach the goal!", "Go go go!"};
        assertTrue(RaceWorld.bannerText.equals(start[0]) || RaceWorld.bannerText.equals(start[1]));
        int entry = car().current[0];
        int viewX = RaceWorld.viewX;
        assertTrue(until(() -> car().speed == 5760));
        // current[0] is compared with its starting value to see the car pass into another gate of
        // the road, and viewX must have grown with it, so the camera scrolled.
        assertTrue("crosses a gate of the road", until(() -> car().current[0] != entry));
        assertTrue(RaceWorld.viewX > viewX);
        // posX is fixed point with 8 fraction bits; shifted down and minus the view's left edge,
        // it gives the car's screen column, which must lie strictly between 0 and 168.
        int x = (car().posX >> 8) - RaceWorld.viewX;
        assertTrue("on the screen's view", x > 0 && x < 168);
    }

    @Test
    public void keysBrakeTurnAroundAndPass() {
        Rig.race();
        assertTrue(until(() -> car().speed == 5760));
        // Holding 8 drops the speed from 5760 to 1920 and sets braking; after the release the
        // speed climbs back to the top.
        assertTrue(holding('8', () -> car().speed == 1920 && car().braking == 1));
        assertTrue("speed comes back", until(() -> car().speed == 5760));
        // Waits until the car may turn again and is driving straight, so the half-turn key is not
        // lost.
        assertTrue(until(() -> racing() && car().turnLocked == 0 && car().state == 0));
        int heading = car().targetHeading;
        assertTrue(holding('0', () -> car().state == 3));
        // Key 0 moves targetHeading half of the 192 heading steps, e.g. from 150 to (150 + 96) %
        // 192 = 54.
        assertEquals((heading + 96) % 192, car().targetHeading);
        assertTrue(until(() -> car().heading == car().targetHeading && car().state == 0));
        // Keys 4 and 6 pass left and right, and either of two states per side is accepted.
        assertTrue(holding('4', () -> car().state == 4 || car().state == 1));
        assertTrue(holding('6', () -> car().state == 5 || car().state == 2));
    }

    @Test
    public void fiveUsesTheHeldItem() {
        Rig.race();
        // heldItem is set directly instead of picking up a box: item 5 makes key 5 jump (state 6),
        // and item 3 makes it start the smoke puff.
        RaceWorld.heldItem = 5;
        assertTrue(until(() -> racing() && car().state == 0));
        assertTrue("jump", holding('5', () -> car().state == 6));
        RaceWorld.heldItem = 3;
        assertTrue("smoke", holding('5', () -> car().puffActive == 1));
    }

    @Test
    public void hudShowsHealthFuelAndCompass() {
        Rig.race();
        // The pixel at (3, 3) is checked as the health colour: full green channel at full health,
        // then pure red once health is cut to 300.
        assertEquals(0x00ff00, Rig.pixel(3, 3) & 0x00ff00);
        car().health = 300;
        assertTrue(until(() -> Rig.pixel(3, 3) == 0xff0000));
        assertTrue(until(() -> RaceWorld.compassFrame != -1));
        // A low fuelLevel of 2000 makes the tens digit blink, so lastTensDigit must be seen at -1
        // and then at 0.
        Phone.set(RaceWorld.class, "fuelLevel", 2000);
        assertTrue("digits blink", until(() -> Rig.num(RaceWorld.class, "lastTensDigit") == -1)
                && until(() -> Rig.num(RaceWorld.class, "lastTensDigit") == 0));
    }

    @Test
    public void softKeyPausesAndTheMenuResumesOrLeaves() {
        Rig.race();
        // The left soft key pauses, 8 and 2 move the pause cursor between entries 1 and 0, and the
        // right soft key resumes.
        assertTrue(holding(Phone.SOFT_LEFT, () -> RaceWorld.paused != 0));
        assertTrue(holding('8', () -> RaceWorld.menuSelection == 1));
        assertTrue(holding('2', () -> RaceWorld.menuSelection == 0));
        assertTrue(holding(Phone.SOFT_RIGHT, () -> RaceWorld.paused == 0));
        Display display = Display.getDisplay(Phone.midlet());
        // Showing a Form hides the canvas, which must pause the race too; back on the canvas,
        // entry 1 with the left soft key leaves to the menu.
        display.setCurrent(new Form("call"));
        assertTrue("hideNotify pauses", until(() -> RaceWorld.paused != 0));
        display.setCurrent(RaceWorld.instance);
        assertTrue(holding('8', () -> RaceWorld.menuSelection == 1));
        assertTrue(holding(Phone.SOFT_LEFT, () -> RaceWorld.paused == 0));
        assertTrue("leaves to the menu", Rig.idle(0));
    }

    @Test
    public void aWallHitShowsABannerAndCostsHealth() {
        Rig.race();
        // Waits for any banner to finish (bannerProgress -1), so the banner seen next is the
        // wall's.
        assertTrue(until(() -> racing() && car().speed == 5760 && RaceWorld.bannerProgress == -1));
        // 48 of the 192 steps is a quarter turn off the road; targetHeading is set as well, so
        // steering does not turn the car back.
        car().heading = (car().heading + 48) % 192;
        car().targetHeading = car().heading;
        assertTrue(until(() -> car().health < 1000));
        assertEquals("Ouch! Mind the walls!", RaceWorld.bannerText);
        assertTrue(RaceWorld.bannerProgress != -1);
    }

    @Test
    public void defaultKeyTable() {
        Rig.race();
        // The default key table is only in use when the platform is not the one name compared
        // here; key 5 then arrives as key code 53 in pressedKey.
        assertEquals("Nokia3650".equals(MainClass.platform), false);
        assertTrue("8 brakes", holding('8', () -> car().braking == 1));
        assertTrue("5 is the item key", holding('5', () -> w("pressedKey") == 53));
        assertTrue("6 passes right", holding('6', () -> car().state == 5 || car().state == 2));
    }

    @Test
    public void speedStaysWithinItsLimits() {
        Rig.race();
        assertTrue(until(() -> racing() && car().speed == 5760));
        Phone.pause(500);
        // Half a second later at full speed it is still exactly 5760, so the speed is capped.
        // Braking until slideTime reaches 20 must stop at 1920 and go no lower.
        assertEquals(5760, car().speed);
        assertTrue(holding('8', () -> car().slideTime == 20));
        assertEquals(1920, car().speed);
    }

    @Test
    public void setHeadingTurnsTheShorterWay() throws Exception {
        // setHeading takes a phase of the 12-phase circle at 16 steps each. With heading 16, phase
        // 11 is 176, reached downward in 32 steps against 160 upward, so steer is -6. Phase 3 is
        // 48, 32 steps upward, so steer is +6. Phase 7 is 112, exactly 96 steps either way, so
        // side decides: 0 gives +32 and 1 gives -32.
        Method set = Racer.class.getDeclaredMethod("setHeading", byte.class);
        set.setAccessible(true);
        Racer r = new Racer();
        r.heading = 16;
        set.invoke(r, (byte) 11);
        assertEquals(176, r.targetHeading);
        assertEquals(-6, r.steer);
        set.invoke(r, (byte) 3);
        assertEquals(6, r.steer);
        r.side = 0;
        set.invoke(r, (byte) 7);
        assertEquals("half turn toward side 0", 32, r.steer);
        r.side = 1;
        set.invoke(r, (byte) 7);
        assertEquals(-32, r.steer);
    }
}
