import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Job 12: the soft keys open the in-game menu (state 6): continue, restart the board, back to
 * the hub, sound, quit to the title; in the hub only continue, sound and quit.
 */
public class GameMenuIT {

    static List<Integer> browse(Elf g, int key, int n) throws Exception {
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            g.tap(key);
            seen.add(g.num("menuSelection"));
        }
        return seen;
    }

    @Test
    public void continueRestartHubSoundAndQuit() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        // the hub's menu: continue (0), sound (3), quit (4)
        g.tap(Elf.SOFT_L);
        assertEquals(6, g.state());
        assertEquals(Arrays.asList(3, 4, 0), browse(g, Elf.DOWN, 3));
        assertEquals(Arrays.asList(4, 3), browse(g, Elf.UP, 2));
        g.tap(Elf.FIRE);
        assertTrue(g.flag("soundOn"));
        g.tap(Elf.RIGHT);
        assertFalse(g.flag("soundOn"));
        g.tap(Elf.UP, Elf.FIRE);
        assertEquals(1, g.state());

        // on a board all five entries; continue goes back to the look-around view it came from
        g.enter(1);
        g.tap(Elf.SOFT_R);
        assertEquals(Arrays.asList(1, 2, 3, 4, 0), browse(g, Elf.DOWN, 5));
        g.tap(Elf.FIRE);
        assertEquals(17, g.state());
        g.once(Elf.FIRE);
        g.walkTo(6, 4);

        // restart: the board loads again, the elf back at his start
        g.tap(Elf.SOFT_L, Elf.DOWN, Elf.FIRE);
        assertEquals(Arrays.asList(15, 16, 17), Elf.tail(g.states(() -> g.state() == 17, 10000), 3));
        assertEquals(1, g.num("currentMapId"));
        assertArrayEquals(new int[] {6, 2, 1}, g.elf());

        // back to the hub, in front of the board's entrance
        g.once(Elf.FIRE);
        g.tap(Elf.SOFT_L, Elf.DOWN, Elf.DOWN, Elf.FIRE);
        assertEquals(Arrays.asList(15, 16, 1), Elf.tail(g.states(() -> g.state() == 1, 10000), 3));
        assertEquals(0, g.num("currentMapId"));
        assertArrayEquals(new int[] {2, 3, 1}, g.elf());

        // quit: the title menu
        g.tap(Elf.SOFT_R, Elf.UP, Elf.FIRE);
        g.waitState(0);
        assertEquals(2, g.entry());
        g.host.end();
    }
}
