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
        return ((short[]) host.get("GameCanvas", "itemTypes"))[num("titleSelection")];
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
        boolean[] pressed = (boolean[]) host.get("GameCanvas", "keyPressedFlags");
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

    // ---- boards (jobs 8-15): the hub, the elf, the sleepwalker ----

    /** Cell x, y, z of an entity: its position divided by the 11 units of a cell. */
    int[] cell(int entity) throws Exception {
        short[][] p = {(short[]) host.get("GameCanvas", "posX"), (short[]) host.get("GameCanvas", "posY"),
            (short[]) host.get("GameCanvas", "posZ")};
        return new int[] {p[0][entity] / 11, p[1][entity] / 11, p[2][entity] / 11};
    }

    int[] elf() throws Exception {
        return cell(num("activeIndex"));
    }

    int[] sleeper() throws Exception {
        return cell(num("currentMover"));
    }

    /** The elf's facing: 0 up (-y), 1 left (-x), 2 down (+y), 3 right (+x). */
    int facing() throws Exception {
        return ((byte[]) host.get("GameCanvas", "slotFacing"))[num("playerSlot")];
    }

    /** Presses a key for one frame of the game: held keys repeat on a board. */
    void once(int key) throws Exception {
        boolean[] pressed = (boolean[]) host.get("GameCanvas", "keyPressedFlags");
        int a = action(key);
        host.keyDown(key);
        long end = System.currentTimeMillis() + 3000;
        while (pressed[a]) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + key + " not taken");
            }
            Thread.sleep(1);
        }
        // Where hold times count, FIRE acts only on the frame that sees its hold time at 1; a
        // press that lands inside updateKeys is picked with hold time 0, so it is held one more
        // frame.
        short[] held = (short[]) host.get("GameCanvas", "keyTimeHeld");
        if (a == 4 && held[4] < 1 && flag("keyHoldEnabled")) {
            frames(1);
        }
        host.keyUp(key);
        frames(1);
    }

    /** Holds a key down until the condition holds. */
    void hold(int key, java.util.concurrent.Callable<Boolean> until) throws Exception {
        host.keyDown(key);
        try {
            GameHost.waitFor(until, 10000);
        } finally {
            host.keyUp(key);
        }
        frames(1);
    }

    /** Walks the elf to cell (x, y), along x first. */
    void walkTo(int x, int y) throws Exception {
        if (elf()[0] != x) {
            hold(elf()[0] < x ? RIGHT : LEFT, () -> elf()[0] == x);
        }
        if (elf()[1] != y) {
            hold(elf()[1] < y ? DOWN : UP, () -> elf()[1] == y);
        }
    }

    /** Turns the elf, without a step, to direction d. */
    void face(int d) throws Exception {
        if (facing() != d) {
            once(new int[] {UP, LEFT, DOWN, RIGHT}[d]);
        }
    }

    /** From the title menu: play, the loading bar, then the hub. */
    void play() throws Exception {
        menuTo(2);
        tap(FIRE);
        waitState(1);
        frames(1);
    }

    /** Opens the in-game menu and types 3, 7, 9, 1: every board opens. */
    void cheat() throws Exception {
        tap(SOFT_L);
        tap('3', '7', '9', '1');
        waitState(1);
    }

    /** In the hub: walks to board n's entrance (node n - 1), chooses it, waits for the look-around. */
    void enter(int n) throws Exception {
        int k = n - 1;
        int x = k < 7 ? 2 + 2 * k : k < 14 ? 2 * k - 12 : 2 * k - 25;
        walkTo(x, k < 7 ? 3 : k < 14 ? 6 : 11);
        face(k < 7 ? 0 : 2);
        once(FIRE);
        waitState(17);
    }

    /** From the title menu to playing board n (the key sequence opens it), in fast mode or not. */
    void board(int n, boolean fast) throws Exception {
        play();
        if (n > 1) {
            cheat();
        }
        enter(n);
        once(FIRE);
        waitState(1);
        if (fast) {
            once('#');
        }
    }

    private volatile int[] frame;
    private boolean watching;

    /** The next screen the game paints, taken when the paint ends (shown() may find it half drawn). */
    int[] painted() throws Exception {
        if (!watching) {
            org.microemu.EmulatorContext phone = (org.microemu.EmulatorContext) GameHost.field(
                    org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay(), "context");
            phone.getDisplayComponent().addDisplayRepaintListener(img -> {
                int[] px = new int[176 * img.getHeight()];
                img.getRGB(px, 0, 176, 0, 0, 176, img.getHeight());
                frame = px;
            });
            watching = true;
        }
        frame = null;
        GameHost.waitFor(() -> frame != null, 3000);
        return frame;
    }

    byte[] bytes(String field) throws Exception {
        return (byte[]) host.get("GameCanvas", field);
    }

    /** The map's tile at a cell: 255 empty, 254 taken by a thing, 253 outside the map. */
    int tile(int x, int y, int z) throws Exception {
        return (Integer) call("GameCanvas", "tileValue", x, y, z);
    }

    /** What a cell at level z shows over its tile: 83 a lock on an entrance, 18 or 19 track; else 255. */
    int overlay(int x, int y, int z) throws Exception {
        return (Integer) call("GameCanvas", "getCell", x, y, z);
    }

    /** The states the game goes through until the condition holds (repeats dropped). */
    List<Integer> states(java.util.concurrent.Callable<Boolean> until, long millis) throws Exception {
        List<Integer> seen = new ArrayList<>();
        GameHost.waitFor(() -> {
            int s = state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return until.call();
        }, millis);
        return seen;
    }

    /** How many pixels of a colour (0xRRGGBB) a screen has in rows top to bottom - 1. */
    static int count(int[] screen, int rgb, int top, int bottom) {
        int n = 0;
        for (int i = top * 176; i < bottom * 176; i++) {
            n += (screen[i] & 0xFFFFFF) == rgb ? 1 : 0;
        }
        return n;
    }

    /** Cell of the first piece of a type (8, 9, 20, 44, 50, 51, 81). */
    int[] piece(int type) throws Exception {
        byte[] types = bytes("blockType");
        for (int i = 0; i < num("blockCount"); i++) {
            if (types[i] == type) {
                return cell(bytes("blockEntity")[i]);
            }
        }
        throw new AssertionError("no piece " + type);
    }

    /** The last n entries of a list. */
    static List<Integer> tail(List<Integer> states, int n) {
        return states.subList(Math.max(0, states.size() - n), states.size());
    }
}
