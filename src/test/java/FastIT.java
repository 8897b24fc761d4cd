import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 13: # toggles fast mode on a board (yellow border, the sleepwalker much faster), not in the hub. */
public class FastIT {

    /** How far the sleepwalker walks in 15 frames. */
    static int walked(Elf g) throws Exception {
        short[] y = (short[]) g.host.get("GameCanvas", "posY");
        int m = g.num("currentMover");
        int from = y[m];
        g.frames(15);
        return y[m] - from;
    }

    @Test
    public void poundTogglesFastModeOnABoard() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        g.once('#');
        assertFalse(g.flag("fastMode"));
        g.enter(1);
        g.once(Elf.FIRE);
        assertEquals(0, Elf.count(g.painted(), 0xFFFF00, 0, 208));

        g.once('#');
        assertTrue(g.flag("fastMode"));
        // a 2 pixel border round the 176 x 208 screen
        assertEquals(2 * 176 * 2 + 2 * 204 * 2, Elf.count(g.painted(), 0xFFFF00, 0, 208));
        GameHost.waitFor(() -> g.num("sleeperMode") == 0, 15000);
        int fast = walked(g);

        g.once('#');
        assertFalse(g.flag("fastMode"));
        assertEquals(0, Elf.count(g.painted(), 0xFFFF00, 0, 208));
        int slow = walked(g);
        assertTrue(fast + " against " + slow, slow > 0 && fast >= 2 * slow);
        g.host.end();
    }
}
