package mini;

import static phone.Phone.get;
import static phone.Phone.set;

import phone.Phone;

/** Test helper: reads and writes the MIDlet's private fields and walks its menus. */
final class Rig {

    private Rig() {
    }

    static int num(Object owner, String name) {
        Object v = get(owner, name);
        // Booleans read as 1 or 0; any other value that is not a Number throws ClassCastException.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static RaceWorld w() {
        return RaceWorld.instance;
    }

    static int w(String name) {
        return num(RaceWorld.instance, name);
    }

    /** Calls a private method of RaceWorld (static or not) that takes no arguments. */
    static void call(String name) {
        try {
            java.lang.reflect.Method m = RaceWorld.class.getDeclaredMethod(name);
            m.setAccessible(true);
            // For a static method, invoke ignores the instance passed.
            m.invoke(RaceWorld.instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int screen() {
        return w("screenState");
    }

    static boolean until(java.util.function.BooleanSupplier c) {
        return Phone.waitFor(c, Phone.WAIT);
    }

    /** Waits for the screen with no wipe or change pending. */
    static boolean waitScreen(int screen) {
        // MainClass.instance is checked first so this can be polled while a restart has it null.
        return until(() -> MainClass.instance != null && w() != null && screen() == screen && w("pendingScreen") == 0
                && w("wipeProgress") == 0);
    }

    /** Waits for the main menu bar (or the given menu) to stand still. */
    static boolean idle(int menu) {
        return until(() -> screen() == 1 && w("menuId") == menu && w("menuSlideState") == 0 && w("pendingScreen") == 0);
    }

    /** Starts the MIDlet (Phone.start with these arguments) and waits for its canvas. */
    static void start(String jad, String... more) {
        Phone.start(jad, more);
        if (!until(() -> w() != null)) {
            throw new AssertionError("no canvas");
        }
    }

    /** Ends the MIDlet as the phone would; its loop stops as with a new VM (instance cleared). */
    static void stop() {
        if (MainClass.instance != null) {
            Phone.stop();
            MainClass.instance = null;
        }
        RaceWorld.instance = null;
        Phone.pause(300);
        // A phone starts the next run in a new VM; here the classes stay, so the static state
        // that destroyApp dropped or the last run changed is set back to its initial values.
        RaceWorld.basePalette = new short[16];
        RaceWorld.pixelBuffer = new short[FrameSource.uiFrameSizes[56] * FrameSource.uiFrameSizes[57]];
        RaceWorld.sinCosTable = RaceWorld.cosTable;
        RaceWorld.langNames = null;
        RaceWorld.languageChosen = 1;
        RaceWorld.pauseFrames = 0;
        RaceWorld.paused = 0;
        // This is set back to 2; the continue test finds entry 1 after a save.
        FrameSource.menuDefaultCursor[0] = 2;
        for (int i = 0; i < 12; i++) {
            FrameSource.carPaletteIndices[i] = 7;
        }
        // Only the even flags are cleared, the ones the tip tests set.
        for (int i = 0; i < 20; i += 2) {
            FrameSource.achievementFlags[i] = 0;
        }
    }

    /** Starts the MIDlet with an empty record store, skips the splash with a key and waits for the main menu. */
    static void toMenu(String... more) {
        set(Phone.class, "homeSet", false);
        start("mini.jad", more);
        skipSplash();
    }

    /** Closes the MIDlet and starts it again with the same record store, up to the main menu. */
    static void restart(String jad, String... more) {
        stop();
        start(jad, more);
        skipSplash();
    }

    static boolean playing(com.nokia.mid.sound.Sound s) {
        return s.getState() == 0;
    }

    static void skipSplash() {
        until(() -> w() != null && w("frameCounter") > 3);
        Phone.press('1');
        if (!idle(0)) {
            throw new AssertionError("no main menu, screen " + screen());
        }
    }

    /** Turns the carousel of the current menu to the entry and chooses it with the left soft key. */
    static void choose(int entry) {
        // If the entry is not on the carousel this never returns, since turn fails only when the
        // cursor stops moving.
        while (w("menuCursor") != entry) {
            turn();
        }
        Phone.press(Phone.SOFT_LEFT);
    }

    static String entry(int i) {
        return ((String[]) get(RaceWorld.class, "entryText"))[w("menuTextOffset") + i];
    }

    /** Counts the entries of the current menu's carousel by turning it once round. */
    static int carouselSize() {
        int start = w("menuCursor");
        int n = 0;
        do {
            turn();
            n++;
        } while (w("menuCursor") != start && n < 9);
        return n;
    }

    /** Turns the carousel one entry on with '6' and waits for it to stand still. */
    static void turn() {
        int menu = w("menuId");
        int cursor = w("menuCursor");
        Phone.press('6');
        // The menu must stay the same, so a turn that changes menu fails.
        if (!until(() -> w("menuCursor") != cursor && w("menuSlideState") == 0 && w("menuId") == menu)) {
            throw new AssertionError("carousel did not turn");
        }
    }

    static int sum(byte[] counts, int n) {
        int total = 0;
        for (int i = 0; i < n; i++) {
            // An n past the array length throws ArrayIndexOutOfBoundsException.
            total += counts[i];
        }
        return total;
    }

    /** From a fresh start: new game, colour picker, level intro, then the race once its start banner is done. */
    static void race(String... more) {
        toMenu(more);
        choose(2);
        until(() -> screen() == 8 && w("swipeState") == 9);
        Phone.press(Phone.SOFT_LEFT);
        waitScreen(3);
        Phone.press(Phone.SOFT_LEFT);
        // Read under the frame's lock: startLevel() passes through raceStage 0 before its banner.
        if (!until(() -> {
            synchronized (w()) {
                return screen() == 4 && w("raceStage") == 0 && w("wipeProgress") == 0;
            }
        })) {
            throw new AssertionError("no race");
        }
    }

    /** The colour (RGB) of a pixel of the phone's screen. */
    static int pixel(int x, int y) {
        org.microemu.device.j2se.J2SEDeviceDisplay d = (org.microemu.device.j2se.J2SEDeviceDisplay)
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        int[] rgb = new int[1];
        d.getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    /** Holds the key until the condition comes, then lets it go. */
    static boolean holding(int key, java.util.function.BooleanSupplier c) {
        Phone.hold(key);
        try {
            return until(c);
        } finally {
            // The key is released even when the wait throws, so it never stays down.
            Phone.release(key);
        }
    }

    static boolean holdsFor(java.util.function.BooleanSupplier c, long millis) {
        // This is the same wait as until, with the given limit in place of Phone.WAIT.
        return Phone.waitFor(c, millis);
    }
}
