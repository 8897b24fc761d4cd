import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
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

    private static int made;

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

    /**
     * Writes a JAD and JAR for a test MIDlet: the JAR holds the game's classes (target/classes)
     * and the MIDlet's own (target/test-classes); the JAD takes the game JAD's attributes, with
     * the given "Key: value" lines added or put in their place.
     */
    public static File testJad(String midletClass, String... lines) throws IOException {
        File target = gameJad().getAbsoluteFile().getParentFile();
        // a JAR once opened stays cached in this JVM, so every call writes new files
        String name = midletClass + "-" + (++made);
        File jar = new File(target, name + ".jar");
        Map<String, String> jad = new LinkedHashMap<>();
        for (String l : Files.readAllLines(gameJad().toPath(), StandardCharsets.UTF_8)) {
            put(jad, l);
        }
        put(jad, "MIDlet-1: " + midletClass + ", , " + midletClass);
        for (String l : lines) {
            put(jad, l);
        }
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Map.Entry<String, String> e : jad.entrySet()) {
            mf.getMainAttributes().putValue(e.getKey(), e.getValue());
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            addClasses(out, new File(System.getProperty("game.classes", "target/classes")), null);
            addClasses(out, new File(target, "test-classes"), midletClass);
        }
        put(jad, "MIDlet-Jar-URL: " + jar.getName());
        put(jad, "MIDlet-Jar-Size: " + jar.length());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : jad.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        File f = new File(target, name + ".jad");
        Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static void put(Map<String, String> jad, String line) {
        int i = line.indexOf(':');
        if (i > 0) {
            jad.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }

    private static void addClasses(JarOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && n.endsWith(".class")
                    && (prefix == null || n.equals(prefix + ".class") || n.startsWith(prefix + "$"))) {
                out.putNextEntry(new JarEntry(n));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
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

    /** Paints the current Canvas into an image of its size and returns its RGB pixels, row by row. */
    public int[] screen() throws Exception {
        Canvas c = (Canvas) current();
        Image img = Image.createImage(c.getWidth(), c.getHeight());
        call(c, "paint", img.getGraphics());
        int[] px = new int[c.getWidth() * c.getHeight()];
        img.getRGB(px, 0, c.getWidth(), 0, 0, c.getWidth(), c.getHeight());
        return px;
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

    public void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            keyDown(k);
            keyUp(k);
        }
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

    /** Makes an object of a MIDlet class with its no-argument constructor. */
    public Object make(String className) throws Exception {
        java.lang.reflect.Constructor<?> k = type(className).getDeclaredConstructor();
        k.setAccessible(true);
        return k.newInstance();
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
