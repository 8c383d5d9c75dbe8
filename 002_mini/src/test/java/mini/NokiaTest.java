/*
 * Boots the race on the nokia3650 device description and checks the platform name and paging
 * values it sets. Each key is then held until the user car reacts: 5 sets braking, 8 and 3 each
 * move the car's state into one of two values, and 7 moves it to state 6 once an item is held.
 */
package mini;

import static mini.Rig.holding;
import static mini.Rig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The key table of the Nokia 3650 (a device whose microedition.platform is Nokia3650). */
public class NokiaTest {

    @After
    public void end() {
        // Rig.stop clears the MIDlet and resets the static fields, because the classes stay loaded
        // from one test to the next.
        Rig.stop();
    }

    @Test
    public void nokia3650KeyTable() {
        Rig.race("--device", "org/microemu/device/default/nokia3650.xml");
        assertEquals("Nokia3650", MainClass.platform);
        assertEquals(1, RaceWorld.pageStep);
        assertEquals(1, RaceWorld.minPage);
        assertTrue("5 brakes", holding('5', () -> RaceWorld.userCar.braking == 1));
        assertTrue("8 passes right", holding('8', () -> RaceWorld.userCar.state == 5 || RaceWorld.userCar.state == 2));
        assertTrue("3 passes left", holding('3', () -> RaceWorld.userCar.state == 4 || RaceWorld.userCar.state == 1));
        // An item is handed over directly so that key 7 has something to use. The wait for state 0
        // makes sure the state 6 read next comes from the key and is not left over from the '3'
        // pass.
        RaceWorld.heldItem = 5;
        assertTrue(until(() -> RaceWorld.userCar.state == 0));
        assertTrue("7 uses the item", holding('7', () -> RaceWorld.userCar.state == 6));
    }
}
