import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a MIDlet from its JAD in MicroEmulator without a window, in this JVM, and drives it.
 * The build runs each *IT class in a JVM of its own. Each start makes a fresh emulator: record
 * stores kept in memory (the default) are lost, while with "--rms", "file" they stay in
 * user.home/.microemulator (the build points user.home into target/). The MIDlet's classes come
 * from its JAR through the emulator's class loader, so they are reached by name (get, set, call)
 * and their objects by reflection.
 */
public final class GameHost {

    private final MIDlet midlet;

    private GameHost(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** The JAD the build made: target/elfgame.jad. */
    public static File gameJad() {
        return new File(System.getProperty("game.jad", "target/elfgame.jad"));
    }

    /**
     * Starts the MIDlet of a JAD and waits until it has shown its first screen. emulatorArgs go
     * before the JAD, e.g. "--rms", "file" (the default keeps record stores in memory).
     */
    public static GameHost start(File jad, String... emulatorArgs) throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        if (before != null && !before.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("a MIDlet still runs: end() it first");
        }
        List<String> args = new ArrayList<>();
        // the Nokia UI stand-ins must be loaded by the MIDlet's own class loader
        args.add("--appclasspath");
        args.add(new File(System.getProperty("stubs.jar", "target/elfgame-stubs.jar")).getAbsolutePath());
        for (String a : emulatorArgs) {
            args.add(a);
        }
        args.add(jad.getAbsoluteFile().toURI().toString());
        Headless.main(args.toArray(new String[0]));
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m.getClass().getName().startsWith("org.microemu.")) {
            throw new IllegalStateException("no MIDlet started from " + jad + " (see the log above)");
        }
        GameHost host = new GameHost(m);
        waitFor(() -> host.current() != null, 10000);
        return host;
    }

    public MIDlet midlet() {
        return midlet;
    }

    public ClassLoader loader() {
        return midlet.getClass().getClassLoader();
    }

    /** True while this MIDlet is the emulator's current one (after it ends, the launcher is). */
    public boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    /** Ends the MIDlet as the phone does (destroyApp, then the launcher takes over). */
    public void end() throws Exception {
        MIDletBridge.getMicroEmulator().notifyDestroyed(MIDletBridge.getMIDletContext(midlet));
        waitFor(() -> !running(), 10000);
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Waits until the MIDlet's event queue has handled everything sent before. */
    public void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("event queue stuck");
        }
    }

    /** Key codes: Canvas.KEY_NUM0..9 ('0'..'9'), '#', '*', soft keys -6 and -7, arrows -1..-4, fire -5. */
    public void keyDown(int key) throws InterruptedException {
        display().keyPressed(key);
        sync();
    }

    public void keyUp(int key) throws InterruptedException {
        display().keyReleased(key);
        sync();
    }

    /** Sends a command to the current screen's listener, as if its soft key was chosen. */
    public void command(Command c) throws InterruptedException {
        display().commandAction(c, current());
        sync();
    }

    public Class<?> type(String className) throws ClassNotFoundException {
        return Class.forName(className, false, loader());
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /** A static field of a class loaded by the MIDlet's class loader. */
    public Object get(String className, String name) throws Exception {
        return field(type(className), name).get(null);
    }

    public void set(String className, String name, Object value) throws Exception {
        field(type(className), name).set(null, value);
    }

    /** A field of an object (private ones too). */
    public static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** Calls a method by name and argument count on an object, or a static one on a class name. */
    public Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }
}
