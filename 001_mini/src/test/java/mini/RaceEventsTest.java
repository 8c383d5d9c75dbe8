package mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** Bombs, pickups, traffic, the chaser and ramps in a race. */
public class RaceEventsTest {

    /** randomBelow(n) gives 0 with it: every spawn roll succeeds and every choice takes the first entry. */
    private static final Random ZERO = new Random() {
        @Override
        public int nextInt() {
            return 0;
        }
    };

    @After
    public void end() {
        Rig.stop();
    }

    /** Puts an active object of the type under the car as the one visible object, and collects it. */
    private static void collect(int type) {
        Racer car = Game.userCar;
        // Pixel coordinates: posX and posY are in 1/256 pixel.
        Game.visibleObjs[0] = car.posX >> 8;
        Game.visibleObjs[1] = car.posY >> 8;
        Game.visibleObjs[2] = 4;
        Game.objectTable[2] = (short) (car.current[7]);
        Game.objectTable[3] = (short) (car.current[8]);
        // Bit 15 makes the short negative, marking it active; the low 4 bits hold the type.
        Game.objectTable[4] = (short) (0x8000 | type);
        Game.visibleObjCount = 1;
        Rig.call("collectPickups");
    }

    @Test
    public void bombOnTheRoadIsCollectedOnce() {
        Rig.toRace();
        assertEquals(1, Game.nitroCount);
        assertTrue(Phone.waitFor(() -> Game.nitroCount == 0, Rig.WAIT));
        // Its tile is marked, so spawnObjects brings no bomb back there.
        assertTrue(Game.mapTiles[0] < 0);
        assertTrue(Game.nitroLabelTimer > 0);
        Rig.freeze();
        collect(6);
        assertEquals(0, Game.nitroCount);
    }

    @Test
    public void pickupsTakeEffectAndKey5UsesThem() {
        Rig.toRace();
        Rig.freeze();
        Racer car = Game.userCar;
        // + binds before <<, so this is (30 + 1) << 8 = 7936.
        int full = Constants.LEVEL_TIMES[0] + 1 << 8;
        Phone.set(Game.class, "timeLeft", full - 100);
        collect(0);
        // The time pickup fills up to 7936 but not past it.
        assertEquals(full, Rig.num(Game.class, "timeLeft"));
        Phone.set(Game.class, "timeLeft", 1000);
        collect(0);
        // From 1000 the pickup adds 2560 (10 units) and gives 3560.
        assertEquals(3560, Rig.num(Game.class, "timeLeft"));
        car.fuel = 300;
        collect(4);
        // Fuel rises from 300 to 1000.
        assertEquals(1000, car.fuel);
        assertEquals(Constants.PICKUP_LIMITS[4] - 1, Game.pickupCounts[4]);
        collect(5);
        assertEquals(5, Game.pickupType);
        // 2560 is 10 << 8.
        assertEquals(2560, Rig.num(Game.class, "boostTimer"));
        // With pause at 0, key 53 is acted on.
        Game.paused = 0;
        Rig.tap(53);
        // Using pickup type 5 gives the jump state 6.
        assertTrue(Phone.waitFor(() -> car.state == 6, Rig.WAIT));
        assertTrue("lands", Phone.waitFor(() -> car.state == 0 && car.altitude == 0, Rig.WAIT));
        Rig.freeze();
        // Pickup type 3 gives sparks when used.
        collect(3);
        Game.paused = 0;
        Rig.tap(53);
        assertTrue(Phone.waitFor(() -> car.sparksActive == 1, Rig.WAIT));
        // The held item wears off after 256 frames.
        Phone.set(Game.class, "boostTimer", 20);
        assertTrue(Phone.waitFor(() -> Rig.num(Game.class, "boostTimer") == 0 && Game.flashTimer > 0, Rig.WAIT));
    }

    @Test
    public void pickupChoiceFollowsTablesAndLimits() {
        Rig.toRace();
        Game.random = ZERO;
        assertTrue(Phone.waitFor(() -> Rig.car().current[0] == 1, Rig.WAIT));
        Rig.freeze();
        // Normal table, first choice: time (0); with none left, the next type in stock (1).
        Game.pickupCounts[0] = 0;
        assertEquals(1, spawned());
        // Low fuel: fuel (4) first; above 500 fuel a fuel pickup becomes type 5.
        Game.userCar.fuel = 300;
        assertEquals(4, spawned());
        Game.userCar.fuel = 600;
        Game.pickupCounts[0] = 3;
        Phone.set(Game.class, "timeLeft", 3000);
        // With fuel at 600 and 3000 of time, the normal table's first type, time, comes back.
        assertEquals(0, spawned());
    }

    /** Runs spawnPickup on a clear object table and returns the type it placed. */
    private static int spawned() {
        for (int i = 0; i < 25; i++) {
            // Field 4 of each of the 25 five-short records is cleared, so no object is active.
            Game.objectTable[i * 5 + 4] = 0;
        }
        Game.spawnPending = false;
        Phone.set(Game.instance, "frameCounter", 3);
        Rig.call("spawnPickup");
        for (int i = 0; i < 25; i++) {
            if (Game.objectTable[i * 5 + 4] < 0) {
                // The low 4 bits give the type.
                return Game.objectTable[i * 5 + 4] & 0xf;
            }
        }
        return -1;
    }

    @Test
    public void trafficSpawnsAndACrashCosts() {
        Rig.toRace();
        Game.random = ZERO;
        assertTrue(Phone.waitFor(() -> Game.aiCars != null && Game.aiCars[0].state != 0, Rig.WAIT));
        Rig.freeze();
        Racer car = Game.userCar;
        Mover ai = Game.aiCars[0];
        ai.posX = car.posX;
        ai.posY = car.posY;
        car.speed = 2880;
        car.fuel = 1000;
        // move() handles the collision with the traffic car on the same spot.
        car.move();
        // A front hit in line with the traffic car: speed halved, 110 fuel, the traffic car knocked away.
        assertEquals(960, car.speed);
        // 1000 - 110 = 890.
        assertEquals(890, car.fuel);
        assertEquals(480, ai.speed);
        assertEquals(0, Game.effectTimer);
        // Heading against the chaser (96 steps from its heading), not the user's car, holds traffic at 480.
        ai.blocked = 0;
        ai.maxSpeed = 0;
        ai.speed = 0;
        // 96 steps from the traffic car's heading points the chaser the opposite way.
        Game.chaserCar.angle = (ai.angleIndex + 96) % 192;
        car.angle = ai.angleIndex;
        ai.move();
        assertEquals(480, ai.speed);
    }

    @Test
    public void chaserSpawnsFollowsCostsAndIsDropped() {
        Rig.toRace();
        Game.random = ZERO;
        Phone.set(Game.class, "timeLeft", 5000);
        Racer chaser = Game.chaserCar;
        assertTrue(Phone.waitFor(() -> chaser.loaded == 1, Rig.WAIT));
        assertEquals(3, chaser.mode);
        int x = chaser.posX;
        assertTrue(Phone.waitFor(() -> chaser.posX > x + (20 << 8), Rig.WAIT));
        Rig.freeze();
        Racer car = Game.userCar;
        chaser.posX = car.posX;
        chaser.posY = car.posY;
        chaser.angle = car.angle;
        car.speed = 2880;
        car.fuel = 1000;
        Game.effectTimer = -1;
        Game.frontSignal = 0;
        Rig.call("resolveCollision");
        assertTrue(car.fuel < 1000 || car.speed < 2880);
        // Far behind, it is dropped.
        chaser.posX = car.posX - (800 << 8);
        Game.paused = 0;
        assertTrue(Phone.waitFor(() -> chaser.loaded == 0, Rig.WAIT));
    }

    @Test
    public void rampJumpsAndSteepEdgeCosts() {
        Rig.toRace();
        // The column one east of the start, wrapping at 15.
        int col = (Game.startTileX + 1) % 15;
        assertTrue(Phone.waitFor(() -> Rig.car().current[7] % 15 == col && Rig.car().current[0] == 0, Rig.WAIT));
        Rig.turnLeft(48);
        // The ramp across the north-south road makes the car jump.
        assertTrue(Phone.waitFor(() -> Rig.car().state == 6, Rig.WAIT));
        assertTrue(Phone.waitFor(() -> Rig.car().state == 0, Rig.WAIT));
        Rig.freeze();
        // Heading straight into the kerb north of the east-west road costs fuel.
        Racer car = Game.userCar;
        // A tile is 384 x 192 pixels; +60 and +78 put the car inside the tile near its north kerb.
        car.posX = (car.current[7] * 384 + 60) << 8;
        car.posY = (car.current[8] * 192 + 78) << 8;
        // Angle 48 is segment 3, north, straight into edge 1.
        car.angle = 48;
        car.heading = 3;
        car.speed = 2880;
        car.fuel = 1000;
        Game.effectTimer = -1;
        car.updateTiles();
        assertEquals(1, car.zone);
        car.step();
        // Hitting the steep edge costs 140 fuel.
        assertEquals(1000 - 140, car.fuel);
    }
}
