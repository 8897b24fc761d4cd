import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

/**
 * Plays the game M in GameHost as a player does: keys held across a frame of its loop, states
 * read from GameCanvas's statics. Also makes copies of the build's JAD with other Play2Me digits
 * and reads the Play2Me statistics record.
 */
final class Elf {

    // MicroEmulator's default device: arrows, fire and the two soft keys
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

    final GameHost host;

    Elf(GameHost host) {
        this.host = host;
    }

    /** The last game started in this JVM. */
    static Elf last;

    static Elf start(File jad, String... emulatorArgs) throws Exception {
        return last = new Elf(GameHost.start(jad, emulatorArgs));
    }

    /** Ends the last game if a failed test left it running, so the next one can start. */
    static void stop() throws Exception {
        if (last != null && last.host.running()) {
            last.host.end();
        }
    }

    int state() throws Exception {
        return (Integer) host.get("GameCanvas", "gameState");
    }

    int num(String field) throws Exception {
        return ((Number) host.get("GameCanvas", field)).intValue();
    }

    boolean flag(String field) throws Exception {
        return (Boolean) host.get("GameCanvas", field);
    }

    /** The title menu's entry: 2 play, 0 help, 11 sound, 3 more games, 1 tell a friend, 9 exit. */
    int entry() throws Exception {
        return ((short[]) host.get("GameCanvas", "itemTypes"))[num("leftSrcY")];
    }

    /** True while the music track plays (MicroEmulator's MIDI player started). */
    boolean music() throws Exception {
        Object[] players = (Object[]) host.get("GameCanvas", "players");
        return players[0] != null && (Integer) call(players[0], "getState") == 400;
    }

    /** The phone's screen as the game last painted it: RGB pixels, 176 a row. */
    int[] shown() throws Exception {
        // the device, made by the first start in this JVM, paints through its own context
        org.microemu.EmulatorContext phone = (org.microemu.EmulatorContext) GameHost.field(
                org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay(), "context");
        org.microemu.device.MutableImage img = phone.getDisplayComponent().getDisplayImage();
        int[] px = new int[176 * img.getHeight()];
        img.getRGB(px, 0, 176, 0, 0, 176, img.getHeight());
        return px;
    }

    int action(int key) throws Exception {
        return (Integer) call(host.current(), "getActionKeyCode", key);
    }

    /**
     * host.call through a method handle: Method.invoke, after 15 calls of one method, makes an
     * accessor class in the MIDlet's class loader, which cannot load it (NoClassDefFoundError
     * jdk/internal/reflect/MethodAccessorImpl).
     */
    Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? host.type((String) target) : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (java.lang.reflect.Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    java.lang.invoke.MethodHandle h = java.lang.invoke.MethodHandles.lookup().unreflect(m);
                    List<Object> all = new ArrayList<>();
                    if (!java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
                        all.add(target);
                    }
                    all.addAll(java.util.Arrays.asList(args));
                    try {
                        return h.invokeWithArguments(all);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }

    /** Waits until the game loop has ended n more frames. */
    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            long f = (Long) host.get("GameCanvas", "frameStartTime");
            GameHost.waitFor(() -> (Long) host.get("GameCanvas", "frameStartTime") != f, 3000);
        }
    }

    /** Presses a key until a frame has taken it, then lets it go. */
    void tap(int key) throws Exception {
        boolean[] pressed = (boolean[]) host.get("GameCanvas", "numberRep");
        int a = action(key);
        host.keyDown(key);
        GameHost.waitFor(() -> !pressed[a], 3000);
        frames(1);
        host.keyUp(key);
    }

    void tap(int... keys) throws Exception {
        for (int k : keys) {
            tap(k);
        }
    }

    void waitState(int s) throws Exception {
        try {
            GameHost.waitFor(() -> state() == s, 15000);
        } catch (AssertionError e) {
            throw new AssertionError("state " + state() + ", waited for " + s);
        }
    }

    /** From the first splash screen to the title menu, answering the sound question with a key. */
    void toTitle(int answer) throws Exception {
        waitState(22);
        tap(FIRE);
        waitState(11);
        tap(FIRE);
        waitState(12);
        tap(FIRE);
        waitState(10);
        tap(answer);
        waitState(0);
    }

    /** Browses the title menu to the right until an entry of this type is chosen. */
    void menuTo(int type) throws Exception {
        for (int i = 0; i < 6 && entry() != type; i++) {
            tap(RIGHT);
        }
        if (entry() != type) {
            throw new AssertionError("no title entry " + type);
        }
    }

    /** A copy of the build's JAD, beside it, with other "Key: value" lines. */
    static File jad(String name, String... lines) throws Exception {
        File real = GameHost.gameJad().getAbsoluteFile();
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(real.toPath(), StandardCharsets.UTF_8)) {
            boolean replaced = false;
            for (String n : lines) {
                replaced |= l.startsWith(n.substring(0, n.indexOf(':') + 1));
            }
            if (!replaced) {
                out.add(l);
            }
        }
        for (String n : lines) {
            out.add(n);
        }
        File f = new File(real.getParentFile(), name + ".jad");
        Files.write(f.toPath(), out, StandardCharsets.UTF_8);
        return f;
    }

    /** The Play2Me statistics record (record 1 of P2M_ElfGame), null when there is no store. */
    static byte[] stats() throws Exception {
        if (!java.util.Arrays.asList(RecordStore.listRecordStores() == null
                ? new String[0] : RecordStore.listRecordStores()).contains("P2M_ElfGame")) {
            return null;
        }
        RecordStore rs = RecordStore.openRecordStore("P2M_ElfGame", false);
        try {
            return rs.getNumRecords() == 1 ? rs.getRecord(1) : null;
        } finally {
            rs.closeRecordStore();
        }
    }

    /** Bytes 0-1 of the record: how often the game started. */
    static int starts(byte[] r) {
        return ((r[0] & 255) << 8) | (r[1] & 255);
    }

    /** Bytes 2-5 of the record: the average play time in seconds. */
    static int average(byte[] r) {
        return ((r[2] & 255) << 24) | ((r[3] & 255) << 16) | ((r[4] & 255) << 8) | (r[5] & 255);
    }

    /** The record's byte counting the starts in this hour of the day (hour 23 is byte 6). */
    static int hourSlot(int hour) {
        return (hour + 1) % 24 + 6;
    }
}
