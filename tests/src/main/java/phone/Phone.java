package phone;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the module's MIDlet in MicroEmulator's headless device, in this JVM, so that a test sees
 * the MIDlet's own classes, and presses the phone's keys through the emulator's display.
 */
public final class Phone {

    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /** How long the tests wait for what a MIDlet does: room for a slow, busy machine. */
    public static final long WAIT = 60000;

    private static boolean homeSet;

    private Phone() {
    }

    /** Starts mini.MainClass with the module's mini.jad; the record store lives in files under target/. */
    public static void start() {
        start("mini.jad");
    }

    /** Starts it with another jad (path from the module); more arguments go to MicroEmulator, e.g. "--device", "x.xml". */
    public static void start(String jad, String... more) {
        // Only the first start in this JVM, or one after startFresh, wipes the home. Later starts
        // keep the record store, so a restarted MIDlet sees what it saved before.
        if (!homeSet) {
            File home = new File("target/phone-home");
            deleteTree(home);
            System.setProperty("user.home", home.getAbsolutePath());
            homeSet = true;
        }
        List<String> args = new ArrayList<>(Arrays.asList("--appclassloader", "system", "--rms", "file", "--propertiesjad",
                new File(jad).getAbsolutePath()));
        args.addAll(Arrays.asList(more));
        args.add("mini.MainClass");
        Headless.main(args.toArray(new String[0]));
    }

    /** Starts the MIDlet with an empty record store, as on a phone where it never ran. */
    public static void startFresh() {
        // Clearing the flag makes start delete target/phone-home and set user.home again.
        homeSet = false;
        start();
    }

    /** Ends the running MIDlet as the phone would (destroyApp, then its context is dropped). */
    public static void stop() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            // With true the MIDlet may not refuse to end; any failure is rethrown unchecked, so
            // tests need not declare it.
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The context is dropped only after destroyApp has run.
        MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
    }

    public static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        // Gives the MIDlet time to act on the key before the next press.
        pause(50);
    }

    /**
     * The key stays down, with no pause, until release is called.
     */
    public static void hold(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** Waits up to the given time for the condition; true when it came. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        // With millis zero or less the loop is skipped and the condition is checked once.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            pause(20);
        }
        // One last check, so a condition met during the final pause still counts.
        return condition.getAsBoolean();
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set; the pause simply ends early.
            Thread.currentThread().interrupt();
        }
    }

    /** Reads a member of the MIDlet's, private ones too: owner is an object, or a class for a static one. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Only fields declared on that exact class are found, not inherited ones.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a missing path or a plain file, which is then only deleted; a
        // failed delete is ignored.
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
