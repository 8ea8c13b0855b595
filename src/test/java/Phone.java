import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDevice;

// Starts HSpeed in MicroEmulator's headless host, as org.microemu.app.Headless does, on the
// system class loader so that a test reads the game's own objects. As the host's device it
// counts the vibrations, and runs onVibrate in the game's thread as the game asks for one.
public class Phone extends J2SEDevice {
    /**
     * Static, so counts carry over between MIDlets and tests; tests compare before and after.
     */
    static int vibrations = 0;
    static Runnable onVibrate = null;

    public boolean vibrate(int duration) {
        // Counted before onVibrate runs, so the callback sees the new count.
        vibrations++;
        if (onVibrate != null) {
            onVibrate.run();
        }
        return super.vibrate(duration);
    }

    static HSpeed start() {
        // "--device Phone" makes the host use this class; each call starts a new MIDlet in the
        // same JVM.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "Phone", "HSpeed"});
        HSpeed midlet = (HSpeed) MIDletBridge.getCurrentMIDlet();
        waitFor("the first screen", () -> shown(midlet) != null);
        return midlet;
    }

    static Displayable shown(HSpeed midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static boolean running(HSpeed midlet) {
        // Starting another MIDlet makes an earlier one count as no longer running.
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    // The main menu's items, once its first frame has made them.
    static Carousel menu(HSpeed midlet) {
        waitFor("the main menu", () -> get(shown(midlet), "scene") != null);
        return (Carousel) get(shown(midlet), "scene");
    }

    // The race, loaded and running (state 2).
    static TrackCanvas race() {
        HSpeed midlet = start();
        menu(midlet);
        press(shown(midlet), -5);
        waitFor("the race screen", () -> shown(midlet) instanceof TrackCanvas);
        TrackCanvas track = (TrackCanvas) shown(midlet);
        waitFor("the race", () -> ((Integer) get(track, "state")) == 2);
        return track;
    }

    // A race loaded by the game's own loadScene, with no thread and no screen: the rules' tests
    // run its frames themselves.
    static TrackCanvas loadedRace() {
        TrackCanvas track = new TrackCanvas(start());
        call(track, "loadScene");
        // Fixes dt at 1.0 for the frames the tests run themselves.
        track.dt = 1.0F;
        return track;
    }

    // Runs change while the race's loop waits for its frame to be painted.
    static void betweenFrames(TrackCanvas track, Runnable change) {
        waitFor("a frame", () -> {
            synchronized (track) {
                // change runs only while frameBusy is set and the canvas's lock is held.
                if ((Boolean) get(track, "frameBusy")) {
                    change.run();
                    return true;
                }
            }
            return false;
        });
    }

    static void press(Object canvas, int key) {
        // A press is always a pressed and a released key, with no wait between.
        call(canvas, "keyPressed", key);
        call(canvas, "keyReleased", key);
    }

    static Object get(Object object, String name) {
        try {
            // Only fields declared on the object's own class; inherited ones fail.
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object object, String name, Object... args) {
        for (Method method : object.getClass().getDeclaredMethods()) {
            // Takes the first declared method by name and argument count; argument types are not
            // checked.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(object, args);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 20 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
