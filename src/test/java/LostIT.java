import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 11: the sleepwalker lost (here drowned): the camera goes to him, the death animation
 * plays (states 4, 3 and 5) and the board starts again in its look-around view.
 */
public class LostIT {

    @Test
    public void drownedSleepwalkerRestartsTheBoard() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        g.enter(1);
        g.once(Elf.FIRE);
        GameHost.waitFor(() -> g.num("MotionMode") == 0, 20000);
        // No board lets the player drown him (nothing deadly lies on or beside his walk), so the
        // floor under him turns to water (tile 14), as a trapdoor opening there would make it.
        int[] c = g.sleeper();
        g.call("GameCanvas", "fillTiles", c[0], c[1], c[2] - 1, 1, 14);
        assertEquals(Arrays.asList(1, 2, 4, 3, 5, 17), g.states(() -> g.state() == 17, 15000));
        assertEquals(1, g.num("deathReason"));
        // the board as it was loaded: floor back, sleepwalker asleep at his start, elf at his
        assertEquals(1, g.num("currentMapId"));
        assertEquals(58, g.tile(c[0], c[1], c[2] - 1));
        assertArrayEquals(new int[] {3, 1, 1}, g.sleeper());
        assertEquals(8, g.num("MotionMode"));
        assertArrayEquals(new int[] {6, 2, 1}, g.elf());
        g.host.end();
    }
}
