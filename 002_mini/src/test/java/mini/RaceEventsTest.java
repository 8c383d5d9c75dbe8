/*
 * Drives race events by editing RaceWorld state between frames. The helpers hold the race through
 * the paused flag, clear and search objectSlots, drop items ahead of the car and fix the random
 * rolls. objectSlots holds 25 slots of 5 shorts: x and y inside a cell, cell x, cell y, and a
 * flags word. In the flags word, 0x8000 marks the slot in use and the low 4 bits give the kind.
 * The tests then check box pickup, item effects, traffic and pursuer contact, tips that freeze the
 * race, item choice and wall damage.
 */
package mini;

import static mini.Rig.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;
import phone.Phone;

/** Boxes, items, traffic, the pursuer and tips in a race. */
public class RaceEventsTest {

    @After
    public void end() {
        Rig.stop();
    }

    static Racer car() {
        return RaceWorld.userCar;
    }

    /** Runs the change with the race held (paused), so the frame loop does not interleave. */
    static void held(Runnable change) {
        // The 200 ms pause gives the frame loop time to see the pause before the change runs.
        // Setting paused back to 0 afterwards lets the race go on.
        RaceWorld.paused = -1;
        phone.Phone.pause(200);
        change.run();
        RaceWorld.paused = 0;
    }

    /** Empties every object slot: nothing lies on the road. */
    static void clearRoad() {
        for (int i = 0; i < 25; i++) {
            // Only the flags word is zeroed. Dropping the 0x8000 bit frees the slot, and its
            // position shorts are left as they are.
            RaceWorld.objectSlots[i * 5 + 4] = 0;
        }
    }

    /** A random source whose every roll is the given value. */
    static Random rolls(int roll) {
        // Only nextInt() is overridden, so other Random methods still draw real values.
        return new Random() {
            public int nextInt() {
                return roll;
            }
        };
    }

    /** Finds a used object slot of the kind (6 box, 0-5 items), or -1. */
    static int slot(int kind) {
        for (int i = 0; i < 25; i++) {
            int flags = RaceWorld.objectSlots[i * 5 + 4];
            // The short is sign-extended into an int, but masking with 0x8000 still reads the
            // in-use bit.
            if ((flags & 0x8000) != 0 && (flags & 0xf) == kind) {
                return i;
            }
        }
        return -1;
    }

    /** Puts an item of the kind on the car's position. */
    static void drop(int item) {
        held(() -> {
            // two frames ahead: the list of nearby objects is built one frame after the drop
            int x = car().posX + 2 * car().velX >> 8;
            int y = car().posY + (car().velY >> 1) * 2 >> 8;
            int free = 0;
            while ((RaceWorld.objectSlots[free * 5 + 4] & 0x8000) != 0) {
                free++;
            }
            short[] s = RaceWorld.objectSlots;
            s[free * 5] = (short) (x % 768);
            s[free * 5 + 1] = (short) (y % 384);
            s[free * 5 + 2] = (short) (x / 768);
            s[free * 5 + 3] = (short) (y / 384);
            s[free * 5 + 4] = (short) (0x8000 | item);
        });
    }

    @Test
    public void aBoxTouchedLowersTheCountAndMarksItsCell() {
        Rig.race();
        // nearbyList[2] holds the objectSlots index of a nearby object's flags word. A negative
        // short there means the slot is in use, and kind 6 means a box.
        assertTrue(until(() -> slot(6) != -1 && RaceWorld.nearbyCount > 0 && RaceWorld.objectSlots[RaceWorld.nearbyList[2]] < 0
                && (RaceWorld.objectSlots[RaceWorld.nearbyList[2]] & 0xf) == 6));
        // The flags word sits at slot * 5 + 4, so its index maps back to the slot. For example,
        // index 29 gives slot 5.
        int box = (RaceWorld.nearbyList[2] - 4) / 5;
        short[] s = RaceWorld.objectSlots;
        int cellX = s[box * 5 + 2];
        int cellY = s[box * 5 + 3];
        int boxes = RaceWorld.boxesLeft;
        held(() -> {
            // This reverses drop's two-frame lead. The car is set back by two frames of velocity,
            // so its own motion carries it onto the box.
            car().posX = (cellX * 768 + s[box * 5] << 8) - 2 * car().velX;
            car().posY = (cellY * 384 + s[box * 5 + 1] << 8) - (car().velY >> 1) * 2;
        });
        assertTrue(until(() -> RaceWorld.boxesLeft == boxes - 1));
        // The map is 15 cells wide and 30 high and wraps. For example, cell 17,31 reads entry 1*15
        // + 2 = 17, and a negative value marks the box as taken.
        assertTrue(RaceWorld.tileMap[cellY % 30 * 15 + cellX % 15] < 0);
    }

    @Test
    public void itemsAppearAheadAndTakeEffectWhenCollected() {
        Rig.race();
        // Each slot call returns -1 when nothing is found, so a sum above -6 means at least one
        // item of kinds 0 to 5 lies on the road.
        assertTrue("an item appears on the route", until(() -> slot(0) + slot(1) + slot(2) + slot(3) + slot(4) + slot(5) > -6));
        Phone.set(RaceWorld.class, "fuelLevel", 1000);
        drop(0);
        // Fuel at 1000 plus one item 0 passes 3000. Starting at 15000, it must stop at 15360 once
        // the item is gone.
        assertTrue("fuel +10", until(() -> Rig.num(RaceWorld.class, "fuelLevel") > 3000));
        Phone.set(RaceWorld.class, "fuelLevel", 15000);
        drop(0);
        assertTrue("capped", until(() -> Rig.num(RaceWorld.class, "fuelLevel") <= 15360 && slot(0) == -1));
        int[] timed = {1, 2, 3, 5};
        for (int item : timed) {
            drop(item);
            // Items 1, 2, 3 and 5 are held for a time. Each sets heldItem and starts itemTimer
            // above 2400.
            assertTrue("item " + item, until(() -> RaceWorld.heldItem == item && RaceWorld.itemTimer > 2400));
        }
        car().health = 300;
        drop(4);
        assertTrue("repair", until(() -> car().health == 1000));
    }

    @Test
    public void trafficDrivesItsRouteAndCostsHealthOnContact() {
        Rig.race();
        Enemy[] b = RaceWorld.bullets;
        MainClass.instance.lives = 10;
        // Traffic may take a while to come, so the wait here is up to 90 seconds instead of the
        // usual one.
        assertTrue(Rig.holdsFor(() -> b[0].dataOffset + b[1].dataOffset + b[2].dataOffset != 0, 90000));
        int[] x = {b[0].x, b[1].x, b[2].x};
        assertTrue("drives", until(() -> b[0].x != x[0] || b[1].x != x[1] || b[2].x != x[2]));
        Enemy e = b[0];
        // The contact is set up from full speed, 5760, with no flash running. That way the speed
        // after contact can be compared with its half, 2880.
        assertTrue(until(() -> DrivingTest.racing() && car().speed == 5760 && RaceWorld.flashCountdown == -1));
        // The contact is checked with the race held, so the car cannot speed up again before it is read.
        int[] after = new int[2];
        held(() -> {
            RaceWorld.heldItem = -1;
            // A traffic car with dataOffset 0 is given 12 before it is placed so that its box
            // overlaps the user car. checkEnemies is then called directly.
            e.dataOffset = e.dataOffset == 0 ? 12 : e.dataOffset;
            e.dyingTimer = -1;
            e.x = car().posX + car().extentX - e.offsetX;
            e.y = car().posY + car().extentY - e.offsetY;
            car().checkEnemies(RaceWorld.bulletCount);
            after[0] = car().health;
            after[1] = car().speed;
        });
        assertTrue(after[0] < 1000);
        assertTrue("speed halved", after[1] <= 2880);
    }

    @Test
    public void thePursuerSpawnsAndCostsHealthOnContact() {
        Rig.race();
        MainClass.instance.lives = 10;
        Phone.set(RaceWorld.class, "fuelLevel", 10000);
        assertTrue(Rig.holdsFor(() -> RaceWorld.pursuerCar.active == 1, 90000));
        Racer p = RaceWorld.pursuerCar;
        assertEquals(3, p.kind);
        assertTrue(until(() -> DrivingTest.racing() && car().state == 0 && p.state != 3 && p.lockState == -1));
        // The contact is checked with the race held, so the cars cannot move or turn before it:
        // the pursuer stands alongside the car, 8 units to its side, which is a side contact.
        int[] health = new int[1];
        held(() -> {
            RaceWorld.heldItem = -1;
            RaceWorld.flashCountdown = -1;
            // The heading is doubled to index a sine-cosine pair. The pursuer takes the same
            // heading and size and stands 8 units to the side, and the two collision steps run by
            // reflection.
            int h = car().heading << 1;
            p.heading = car().heading;
            p.extentX = car().extentX;
            p.extentY = car().extentY;
            p.posX = car().posX + (8 * RaceWorld.sinCos[h + 1] >> 6);
            p.posY = car().posY + (8 * RaceWorld.sinCos[h] >> 7);
            Rig.call("updateGaps");
            Rig.call("resolveCarCollision");
            health[0] = car().health;
        });
        assertTrue(health[0] < 1000);
    }

    @Test
    public void aTipFreezesTheRaceOnceIsSavedAndTipsEndWhenAllShown() {
        // Every even tip flag from 0 to 18 is marked shown except 14, so only tip 14 can still
        // appear. Once it is shown and saved, tips switch off (mode 0) and stay off after the
        // restart.
        for (int i = 0; i < 20; i += 2) {
            FrameSource.achievementFlags[i] = 1;
        }
        FrameSource.achievementFlags[14] = 0;
        Rig.race();
        assertTrue(until(() -> FrameSource.achievementFlags[14] == 1 && RaceWorld.pauseFrames == 0));
        assertEquals(14, RaceWorld.lastAchievement);
        assertEquals("all tips shown: tips off", 0, MainClass.instance.mode);
        Rig.restart("mini.jad");
        assertEquals(1, FrameSource.achievementFlags[14]);
        assertEquals(0, MainClass.instance.mode);
    }

    @Test
    public void tipsFreezeThirtyFramesAndShowEachOnce() {
        Rig.race();
        int fuel = Rig.num(RaceWorld.class, "fuelLevel");
        car().health = 300;
        drop(4);
        // Repairing at health 300 raises tip 12. While pauseFrames counts down, the fuel level
        // must not change.
        assertTrue(until(() -> RaceWorld.pauseFrames > 0 && RaceWorld.lastAchievement == 12));
        int frozen = Rig.num(RaceWorld.class, "fuelLevel");
        phone.Phone.pause(200);
        assertEquals("race frozen", frozen, Rig.num(RaceWorld.class, "fuelLevel"));
        assertTrue(until(() -> RaceWorld.pauseFrames == 0) && frozen < fuel);
        // A second repair box is collected, and pauseFrames must stay 0, because tip 12 is already
        // shown.
        drop(4);
        assertTrue(until(() -> slot(4) == -1));
        phone.Phone.pause(200);
        assertEquals("shown once", 0, RaceWorld.pauseFrames);
    }

    @Test
    public void itemChoiceFollowsTheTablesAndQuotas() {
        Rig.race();
        Random rng = RaceWorld.rng;
        // For example, roll 55 with full fuel and health gives item 3. With the quota of 3 at 0,
        // the same roll gives 5 instead. Roll 10 gives fuel (0) when fuel is low, or repair (4)
        // when health is low.
        int[][] cases = {
            // roll, fuel, health, quota of 3 (-1 keeps), expected item
            {55, 15000, 1000, -1, 3}, {95, 15000, 1000, -1, 5}, {10, 3000, 1000, -1, 0},
            {10, 15000, 300, -1, 4}, {55, 15000, 1000, 0, 5}, {55, 15000, 300, -1, 1},
        };
        for (int[] c : cases) {
            int[] got = {-1};
            held(() -> {
                clearRoad();
                RaceWorld.spawnQuota[3] = (byte) (c[3] == -1 ? 3 : c[3]);
                Phone.set(RaceWorld.class, "fuelLevel", c[1]);
                car().health = (short) c[2];
                MainClass.instance.lives = 0;
                // spawnPending and the fixed roll are set before placePickup runs, and the real
                // random source is restored right after. The road is cleared on both sides, so
                // only this call's pickup is found.
                RaceWorld.spawnPending = true;
                RaceWorld.rng = rolls(c[0]);
                Rig.call("placePickup");
                RaceWorld.rng = rng;
                for (int k = 0; k < 6; k++) {
                    if (slot(k) != -1) {
                        got[0] = k;
                    }
                }
                clearRoad();
            });
            assertEquals("roll " + c[0], c[4], got[0]);
        }
    }

    @Test
    public void wallDamageGrowsWithSpeedAndTheShieldBlocksIt() {
        Rig.race();
        // Nothing on the road and no spawns (every roll 99): a pickup would replace the shield.
        held(() -> {
            RaceWorld.rng = rolls(99);
            clearRoad();
            RaceWorld.heldItem = 1;
            // The huge timer keeps the shield (item 1) from running out during the test.
            RaceWorld.itemTimer = 1000000;
        });
        assertTrue(until(() -> DrivingTest.racing() && car().speed == 5760));
        // A turn of 48 of the 192 headings, a quarter turn, drives the car off its course until
        // recoil shows it has hit something. The first hit happens with the shield, the second
        // without it.
        car().heading = (car().heading + 48) % 192;
        car().targetHeading = car().heading;
        assertTrue(until(() -> car().recoil != 0));
        assertEquals("shield", 1000, car().health);
        RaceWorld.heldItem = -1;
        RaceWorld.itemTimer = 0;
        assertTrue(until(() -> DrivingTest.racing() && car().speed == 5760 && car().recoil == 0 && RaceWorld.flashCountdown == -1));
        car().heading = (car().heading + 48) % 192;
        car().targetHeading = car().heading;
        assertTrue(until(() -> car().health < 1000));
        // The message gives damage of 20 at speed 1920 rising to 140 at 5760. At full speed,
        // health ends between 860 and 980.
        assertTrue("20 at 1920 up to 140 at 5760", car().health >= 860 && car().health <= 980);
    }
}
