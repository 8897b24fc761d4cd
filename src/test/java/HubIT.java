import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 8: play shows the loading bar, then the hub: the elf walks among the board entrances, the
 * panel names the board in front, a locked board stays closed, and choosing an open one loads it.
 */
public class HubIT {

    static final int WHITE = 0xFFFFFF;

    @Test
    public void loadingBarThenEntrancesLockedBoardsAndChoosingOne() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.host.keyDown(Elf.FIRE);
        java.util.List<Integer> seen = g.states(() -> g.state() == 1, 10000);
        g.host.keyUp(Elf.FIRE);
        assertEquals(Arrays.asList(8, 1), Elf.tail(seen, 2));
        g.frames(1);
        assertEquals(0, g.num("currentMapId"));
        assertArrayEquals(new int[] {2, 3, 1}, g.elf());

        // in front of board 1's entrance: its panel at the bottom
        assertEquals(0, g.num("targetNode"));
        assertTrue(Elf.count(g.painted(), WHITE, 160, 208) > 1000);
        g.walkTo(3, 3);
        assertEquals(-1, g.num("targetNode"));
        assertEquals(0, Elf.count(g.painted(), WHITE, 160, 208));
        g.walkTo(4, 3);
        g.face(0);
        assertEquals(1, g.num("targetNode"));
        assertTrue(Elf.count(g.painted(), WHITE, 160, 208) > 1000);

        // board 2 is locked: its entrance has the lock, FIRE only says so ("Fase cerrada")
        assertEquals(255, g.overlay(2, 2, 1));
        assertEquals(83, g.overlay(4, 2, 1));
        g.once(Elf.FIRE);
        assertEquals(116, g.num("messageFrom"));
        assertTrue(Elf.count(g.painted(), WHITE, 90, 115) > 500);
        g.frames(5);
        assertEquals(1, g.state());
        assertEquals(0, g.num("currentMapId"));
        g.once(Elf.FIRE);
        assertEquals(-1, g.num("messageFrom"));

        // board 1 is open: FIRE fades out the hub and loads it into the look-around view
        g.walkTo(2, 3);
        g.face(0);
        g.once(Elf.FIRE);
        assertEquals(Arrays.asList(15, 16, 17), g.states(() -> g.state() == 17, 10000));
        assertEquals(1, g.num("currentMapId"));
        assertArrayEquals(new int[] {6, 2, 1}, g.elf());
        g.host.end();
    }
}
