package mini;

import static phone.Phone.get;
import static phone.Phone.set;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Random;

import phone.Phone;

/** Test helper: reads and writes the MIDlet's private members and walks it through its menus. */
final class Rig {

    /**
     * One timeout for every wait in these tests, taken from Phone so the helper and the phone stub
     * agree.
     */
    static final long WAIT = Phone.WAIT;

    private Rig() {
    }

    static int num(Object owner, String name) {
        // Members may be byte, short or int. Going through Number reads any of them as an int.
        return ((Number) get(owner, name)).intValue();
    }

    static int num(String name) {
        return num(Game.instance, name);
    }

    /** Calls a private method of Game (static or not) with the given arguments. */
    static Object call(String name, Object... args) {
        for (Method m : Game.class.getDeclaredMethods()) {
            // Methods are told apart only by name and argument count. The first match in
            // getDeclaredMethods wins, and reflection gives that list no fixed order.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    // Game.instance is passed for static methods too, because Method.invoke
                    // ignores the receiver for them.
                    return m.invoke(Game.instance, args);
                } catch (ReflectiveOperationException e) {
                    // Checked reflection failures are wrapped, so callers need no throws clause.
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int screen() {
        return num("screen");
    }

    static void waitScreen(int screen) {
        // The null test comes first because screen() reads through Game.instance.
        assertTrue("screen " + screen, Phone.waitFor(() -> Game.instance != null && screen() == screen, WAIT));
    }

    /** Waits until the menu row has risen (titleY 54) and stands still on the given screen. */
    static void settle(int screen) {
        waitScreen(screen);
        // The screen is tested again inside the wait, since it may change while the row is still
        // moving.
        assertTrue("settled", Phone.waitFor(() -> screen() == screen && num("animPhase") == 0
                && num("titleY") == 54 && num("keyCode") == 0, WAIT));
    }

    /** Starts the MIDlet on an empty record store (Game.instance is cleared first, so waits see the new canvas). */
    static void start() {
        // The menu's start cursor lives in a static table that a saved game changes.
        Constants.MENU_CURSORS[0] = 2;
        Game.instance = null;
        Phone.startFresh();
        waitScreen(6);
    }

    /** Ends the MIDlet and starts it again on the same record store. */
    static void restart() {
        stop();
        Game.instance = null;
        Phone.start();
        waitScreen(6);
    }

    /**
     * Ends the MIDlet as the phone does. The frame loop runs until MainClass.instance is null, so
     * that is cleared first: on a phone the process ends instead.
     */
    static void stop() {
        MainClass midlet = MainClass.instance;
        if (midlet != null) {
            // Written under the canvas's lock, so a frame that holds the lock ends before the loop
            // can see the null.
            synchronized (Game.instance) {
                MainClass.instance = null;
            }
            // Lets the frame that is already queued run out before the phone is stopped.
            Phone.pause(300);
            Phone.stop();
        }
    }

    /** Starts the MIDlet afresh and leaves the title with a key; returns on the settled main menu. */
    static void toMenu() {
        start();
        leaveTitle();
    }

    static void leaveTitle() {
        Phone.pause(500);
        // 53 is the '5' key. Any key leaves the title.
        Phone.press(53);
        settle(1);
    }

    /** Presses a key on the settled menu row and waits until the row stands still on the item. */
    static void step(int key, int item) {
        Phone.press(key);
        // animPhase 0 means the row has stopped, so the next press is not taken in the middle of a
        // slide.
        assertTrue("item " + item, Phone.waitFor(() -> num("menuCursor") == item && num("animPhase") == 0, WAIT));
    }

    /** Waits until the list of the screen shows the given first line. */
    static void waitLabel(String first) {
        assertTrue(first, Phone.waitFor(() -> {
            String[] labels = (String[]) get(Game.instance, "menuLabels");
            return labels != null && first.equals(labels[0]);
        }, WAIT));
    }

    /** Moves the menu cursor to the item with key 6 and chooses it with the left soft key. */
    static void choose(int item) {
        while (num("menuCursor") != item) {
            // Key 54 ('6') moves one item right. The target wraps to 0 after the last label.
            step(54, (num("menuCursor") + 1) % ((String[]) get(Game.instance, "menuLabels")).length);
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    /** randomBelow(100) gives 99 with it: no traffic, chaser or pickup rolls succeed, so a drive goes as planned. */
    static final Random QUIET = new Random() {
        @Override
        public int nextInt() {
            // Only nextInt() is replaced. 99 passes Math.abs and % 100 unchanged, so
            // randomBelow(100) gives 99 and randomBelow(1) gives 99 / 50 = 1.
            return 99;
        }
    };

    /** From a fresh start (start tile 0/0, goal one tile east and one north): a quiet race, after its start banner. */
    static void toRace() {
        start();
        Phone.pause(500);
        Phone.press(53);
        waitScreen(1);
        // Set again if the menu's own screen change was still being made (it clears nextScreen).
        long end = System.currentTimeMillis() + WAIT;
        // Checks again once a second, and fails once WAIT has passed.
        while (!Phone.waitFor(() -> screen() == 4, 1000)) {
            assertTrue("no race screen, screen " + screen(), System.currentTimeMillis() < end);
            set(Game.instance, "nextScreen", (byte) 4);
        }
        // Read under the frame's lock: the cars are made before the map and start are loaded.
        assertTrue(Phone.waitFor(() -> {
            synchronized (Game.instance) {
                return Game.userCar != null;
            }
        }, WAIT));
        // Installed only after the cars exist, so rolls made from here on come from QUIET.
        Game.random = QUIET;
        assertTrue(Phone.waitFor(() -> num("playState") == 0, WAIT));
    }

    static Racer car() {
        Racer r = Game.userCar;
        // A throwaway Racer keeps the polling lambdas from failing before the car is made.
        return r != null ? r : new Racer();
    }

    /** Drives to the goal: left at the next tile's junction (north), left again in the tile above (west). */
    static void driveToGoal() {
        // + 1 mod 15 is the next column east and + 29 mod 30 the row above, both wrapping at the
        // world edge.
        int col = (Game.startTileX + 1) % 15;
        int row = (Game.startTileY + 29) % 30;
        // current[7] is the cell column and current[0] the route entry. Steering waits until the
        // car is there on entry 0.
        assertTrue(Phone.waitFor(() -> car().current[7] % 15 == col && car().current[0] == 0, WAIT));
        // 48 is a quarter of the 192-step heading circle.
        turnLeft(48);
        assertTrue(Phone.waitFor(() -> car().current[8] % 30 == row && car().current[0] == 3, WAIT));
        turnLeft(96);
    }

    /** Holds key 4 until the car aims at the given angle. */
    static void turnLeft(int angle) {
        // 52 is the '4' key.
        Phone.hold(52);
        assertTrue(Phone.waitFor(() -> car().targetAngle == angle, WAIT));
        Phone.release(52);
    }

    /** A race key: the race reads held keys, and a release clears them, so it is held for 2 frames. */
    static void tap(int key) {
        Phone.hold(key);
        Phone.pause(200);
        Phone.release(key);
    }

    /** Stops the race updates (as the pause does), so a test can call the race code itself. */
    static void freeze() {
        // -1 is the pause value. The frame runs the race only while paused is 0, so race state
        // stays still for direct calls.
        Game.paused = -1;
        Phone.pause(200);
    }
}
