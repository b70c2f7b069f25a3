import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: runs a MIDlet of this project in MicroEmulator's device inside the test JVM, with
 * no window (org.microemu.app.Headless: 240x320 device, memory RMS, the game's classes on the
 * system class loader, so a test reads the game's statics directly). lcdui, rms and media work.
 *
 * <pre>
 *   MIDlet m = Emulator.start("Mm", "ms-upSell", "1");  // the JAD's properties plus name/value pairs
 *   Emulator.await("main menu", () -> GameCanvas2.currentMenu == GameCanvas2.mainMenu);
 *   Emulator.press(Emulator.FIRE);                       // key down and up on the current Displayable
 *   Emulator.current();                                  // the Displayable shown now
 * </pre>
 *
 * One MIDlet per JVM: the game keeps its state in statics, so each test class starts one MIDlet
 * (surefire forks a JVM per test class). Keys are delivered through the device's event queue, so
 * a test waits for each press to show its effect before the next one.
 */
public final class Emulator {
    /** Key codes as the phone sends them: soft keys, then digits. */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIRE = '5';
    /** How long await waits before failing, in ms. */
    public static long timeout = 10000;

    private Emulator() {
    }

    /** Starts midlet (a class name) with the repo's game.jad properties plus props; returns it once running. */
    public static MIDlet start(String midlet, String... props) throws IOException {
        File jad = File.createTempFile("test", ".jad");
        jad.deleteOnExit();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
            w.write(new String(Files.readAllBytes(new File("game.jad").toPath()), "UTF-8"));
            for (int i = 0; i + 1 < props.length; i += 2) {
                w.write(props[i] + ": " + props[i + 1] + "\n");
            }
        }
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                "--propertiesjad", jad.getPath(), midlet});
        await("MIDlet " + midlet + " running", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet));
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The Displayable shown now. */
    public static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Shows d (null: nothing new), as a phone does when another screen or a call takes over. */
    public static void show(Displayable d) {
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(d);
    }

    /** Presses and releases a key. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Holds a key down for ms, then releases it. */
    public static void hold(int keyCode, long ms) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(ms);
        display().keyReleased(keyCode);
    }

    /** Waits until cond holds; fails with what after the timeout. */
    public static void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeout;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
