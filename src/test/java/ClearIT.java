import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 10: the sleepwalker reaches the exit; the board's result is kept and saved, the next board
 * opens, and after board 20 the ending screen leads back to the title.
 */
public class ClearIT {

    /** The hub's panel (rows 168 to 200). */
    static int[] panel(Elf g) throws Exception {
        return Arrays.copyOfRange(g.painted(), 168 * 176, 200 * 176);
    }

    @Test
    public void boardClearedOpensTheNextAndBoard20EndsTheGame() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        int[] before = panel(g);
        g.enter(1);
        g.once(Elf.FIRE);
        g.once('#');
        // the elf takes the board's gold on his way
        g.walkTo(6, 5);
        g.walkTo(5, 5);
        assertEquals(1, g.num("goldTaken"));
        assertTrue(g.states(() -> g.flag("boardCleared"), 40000).contains(2));
        assertEquals(1, g.state());
        // result 1 of 1 gold, board 2 open, all in the save data
        assertEquals(1, g.bytes("levelGoldTaken")[0]);
        assertEquals(1, g.bytes("levelGoldTotal")[0]);
        assertEquals(1, g.num("lastOpenNode"));
        byte[] save = g.bytes("saveData");
        assertArrayEquals(new byte[] {1, 1}, new byte[] {save[0], save[1]});
        assertArrayEquals(new byte[] {1, 1}, new byte[] {save[8], save[9]});
        assertTrue(Elf.count(g.painted(), 0xFFFFFF, 150, 208) > 2000);

        // any key: back to the hub, where board 2 is open and board 1's panel shows its result
        g.once(Elf.FIRE);
        assertEquals(Arrays.asList(15, 16, 1), Elf.tail(g.states(() -> g.state() == 1, 10000), 3));
        g.frames(1);
        assertEquals(0, g.num("currentMapId"));
        assertEquals(255, g.overlay(4, 2, 1));
        assertEquals(83, g.overlay(6, 2, 1));
        assertArrayEquals(new int[] {2, 3, 1}, g.elf());
        assertEquals(0, g.num("targetNode"));
        assertFalse(Arrays.equals(before, panel(g)));

        // board 20 (opened by the key sequence): cleared, a key shows the ending, another the title
        g.cheat();
        g.enter(20);
        g.once(Elf.FIRE);
        g.once('#');
        g.states(() -> g.flag("boardCleared"), 40000);
        assertTrue(g.flag("endingSeen"));
        assertEquals(1, g.bytes("saveData")[7]);
        g.once(Elf.FIRE);
        assertEquals(Arrays.asList(15, 18), Elf.tail(g.states(() -> g.state() == 18, 10000), 2));
        g.frames(3);
        assertEquals(18, g.state());
        g.once(Elf.FIRE);
        g.waitState(0);
        g.host.end();
    }
}
