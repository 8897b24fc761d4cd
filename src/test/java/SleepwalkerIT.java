import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The sleepwalker on board 4: he sleeps, wakes, follows his floor, climbs onto a piece the elf
 * put in his way and falls off it, turns where his floor turns and stops on the exit.
 */
public class SleepwalkerIT {

    @Test
    public void wakesWalksClimbsFallsTurnsAndReachesTheExit() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(4, true);
        // piece 8 on his floor at (5,3), while he sleeps at (5,1)
        g.walkTo(6, 3);
        g.face(0);
        g.once('0');
        g.face(1);
        g.once('0');
        g.frames(4);
        assertArrayEquals(new int[] {5, 3, 1}, g.piece(8));
        assertEquals(8, g.num("sleeperMode"));
        assertArrayEquals(new int[] {5, 1, 1}, g.sleeper());

        List<String> cells = new ArrayList<>();
        List<Integer> modes = new ArrayList<>();
        GameHost.waitFor(() -> {
            String c = Arrays.toString(g.sleeper());
            if (cells.isEmpty() || !cells.get(cells.size() - 1).equals(c)) {
                cells.add(c);
            }
            int m = g.num("sleeperMode");
            if (modes.isEmpty() || modes.get(modes.size() - 1) != m) {
                modes.add(m);
            }
            return g.state() == 2;
        }, 40000);
        assertEquals(Arrays.asList("[5, 1, 1]", "[5, 2, 1]", "[5, 3, 2]", "[5, 4, 2]", "[5, 4, 1]",
                "[4, 4, 1]", "[3, 4, 1]", "[2, 4, 1]", "[1, 4, 1]"), cells);
        // asleep (8), waking (6), walking (0), falling (3), walking, turning (9), walking
        assertEquals(Arrays.asList(8, 6, 0, 3, 0, 9, 0), modes);
        // standing on the exit (80): the camera goes to him (state 2) and the board is cleared
        assertEquals(80, g.tile(1, 4, 0));
        g.host.end();
    }
}
