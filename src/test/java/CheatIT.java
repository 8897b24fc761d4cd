import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 14: 3, 7, 9, 1 typed in the in-game menu opens every board, board 20 too. */
public class CheatIT {

    @Test
    public void keySequenceInTheMenuOpensEveryBoard() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        // board 8 is locked
        g.walkTo(2, 6);
        g.face(2);
        assertEquals(7, g.num("targetNode"));
        assertEquals(83, g.overlay(2, 7, 1));
        g.once(Elf.FIRE);
        assertEquals(116, g.num("messageFrom"));
        g.once(Elf.FIRE);

        // the last four keys count: 1, 3, 7, 9 does nothing, one more 1 makes 3, 7, 9, 1
        g.tap(Elf.SOFT_L, '1', '3', '7', '9');
        assertEquals(6, g.state());
        assertEquals(0, g.num("lastOpenNode"));
        g.tap('1');
        assertEquals(1, g.state());
        assertEquals(19, g.num("lastOpenNode"));
        assertTrue(g.flag("cheatActivated"));
        g.once(Elf.FIRE);
        g.waitState(17);
        assertEquals(8, g.num("currentMapId"));

        // back in the hub no entrance is locked, and board 20 opens without all the gold
        g.tap(Elf.SOFT_L, Elf.DOWN, Elf.DOWN, Elf.FIRE);
        g.waitState(1);
        assertArrayEquals(new int[] {2, 6, 1}, g.elf());
        int[] nodes = (int[]) g.host.get("GameCanvas", "pathNodes");
        for (int k = 0; k < 20; k++) {
            int cell = nodes[k] / 4;
            assertNotEquals("board " + (k + 1), 83, g.overlay(cell % 16, cell / 16, 1));
        }
        g.walkTo(13, 11);
        g.face(2);
        assertEquals(19, g.num("targetNode"));
        g.once(Elf.FIRE);
        g.waitState(17);
        assertEquals(20, g.num("currentMapId"));
        g.host.end();
    }
}
