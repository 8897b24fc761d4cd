import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Keys: the action of each key, hold times, and which keys a pause lets go. */
public class KeysIT {

    @Test
    public void actionsHoldTimesAndRelease() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.FIRE);
        int[][] actions = {{Elf.UP, 0}, {Elf.DOWN, 1}, {Elf.LEFT, 2}, {Elf.RIGHT, 3}, {Elf.FIRE, 4},
            {'2', 0}, {'8', 1}, {'4', 2}, {'6', 3}, {'5', 4}, {'1', 5}, {'3', 6}, {'7', 7}, {'9', 8},
            {'*', 9}, {'0', 10}, {'#', 11}, {Elf.SOFT_L, 12}, {Elf.SOFT_R, 13}};
        for (int[] a : actions) {
            assertEquals("key " + a[0], a[1], g.action(a[0]));
        }

        // menus take a held key once
        g.host.keyDown(Elf.RIGHT);
        g.frames(5);
        g.host.keyUp(Elf.RIGHT);
        assertEquals(0, g.entry());

        // on the board a held key counts the frames it is held; star only answers its press
        g.tap(Elf.LEFT, Elf.FIRE);
        g.waitState(1);
        Object canvas = g.host.current();
        g.host.keyDown('1');
        g.frames(4);
        int held = (Integer) g.call("GameCanvas", "getKeyState", 5);
        assertTrue("held " + held, held >= 3);
        g.frames(2);
        assertTrue((Integer) g.call("GameCanvas", "getKeyState", 5) > held);
        g.host.keyUp('1');
        assertEquals(0, g.call("GameCanvas", "getKeyState", 5));
        g.host.keyDown('*');
        g.frames(2);
        assertEquals(0, g.call("GameCanvas", "getKeyState", 9));
        g.host.keyUp('*');

        // hidden, the game lets go of every key: a release may never come
        g.host.keyDown('3');
        g.host.keyDown('9');
        g.frames(2);
        g.call(canvas, "hideNotify");
        g.frames(2);
        assertEquals(0, g.call("GameCanvas", "getKeyState", 6));
        assertEquals("key 9", 0, g.call("GameCanvas", "getKeyState", 8));
        g.host.end();
    }
}
