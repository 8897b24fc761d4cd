import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Job 11: the sleepwalker lost: the camera goes to him, the death animation plays (states 3 and
 * 5, drowned 4 first) and the board starts again in its look-around view.
 */
public class LostIT {

    @After
    public void end() throws Exception {
        Elf.stop();
    }

    @Test
    public void spikesRaisedOnHisWalkRestartTheBoard() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(17, false);
        // the switch of channel 8 raises the spikes lying down on his walk at (4,4)
        g.walkTo(2, 6);
        g.walkTo(1, 6);
        g.face(0);
        g.once('0');
        assertEquals(Arrays.asList(1, 2, 3, 5, 17), g.states(() -> g.state() == 17, 60000));
        assertEquals(0, g.num("deathReason"));
        // the board as it was loaded: spikes down, sleepwalker asleep at his start, elf at his
        assertEquals(17, g.num("currentMapId"));
        assertEquals(1, g.bytes("spikeState")[3]);
        assertArrayEquals(new int[] {4, 1, 1}, g.sleeper());
        assertEquals(8, g.num("sleeperMode"));
        assertArrayEquals(new int[] {2, 7, 1}, g.elf());
    }

    @Test
    public void waterUnderHimDrowns() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        g.enter(1);
        g.once(Elf.FIRE);
        GameHost.waitFor(() -> g.num("sleeperMode") == 0, 20000);
        // the floor under him turns to water (tile 14), as a trapdoor opening there would make it
        int[] c = g.sleeper();
        g.call("GameCanvas", "fillTiles", c[0], c[1], c[2] - 1, 1, 14);
        assertEquals(Arrays.asList(1, 2, 4, 3, 5, 17), g.states(() -> g.state() == 17, 15000));
        assertEquals(1, g.num("deathReason"));
        assertEquals(58, g.tile(c[0], c[1], c[2] - 1));
    }
}
