import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The elf on board 14 (a spring, a stack of two pieces, a single piece): his moves and his pieces. */
public class ElfIT {

    static short[] pos(Elf g, String axis) throws Exception {
        return (short[]) g.host.get("GameCanvas", axis);
    }

    @After
    public void end() throws Exception {
        Elf.stop();
    }

    @Test
    public void turnsWalksClimbsSlidesRoundCornersAndJumps() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(14, false);
        int e = g.num("activeIndex");
        short[] x = pos(g, "posX");
        short[] z = pos(g, "posZ");
        assertArrayEquals(new int[] {3, 6, 1}, g.elf());
        assertEquals(0, g.facing());
        // a press towards another side only turns him
        int x0 = x[e];
        g.once(Elf.LEFT);
        assertEquals(1, g.facing());
        assertEquals(x0, x[e]);
        // held, he walks 3 units a frame; up onto the spring (one level), down on the other side
        g.once(Elf.LEFT);
        assertTrue(x[e] < x0);
        g.hold(Elf.LEFT, () -> g.elf()[0] == 1);
        assertArrayEquals(new int[] {1, 6, 2}, g.elf());
        g.hold(Elf.LEFT, () -> g.elf()[0] == 0);
        g.frames(2);
        assertArrayEquals(new int[] {0, 6, 1}, g.elf());
        // the map's edge stops him
        g.host.keyDown(Elf.LEFT);
        g.frames(4);
        g.host.keyUp(Elf.LEFT);
        assertEquals(0, x[e] / 11);

        // two pieces high is too high: walking into the stack he slides round its corner
        g.walkTo(0, 2);
        g.walkTo(1, 2);
        g.hold(Elf.RIGHT, () -> g.elf()[0] == 2);
        assertArrayEquals(new int[] {2, 3, 1}, g.elf());

        // FIRE jumps: up over two levels and three cells on
        int[] top = {0};
        g.host.keyDown(Elf.FIRE);
        GameHost.waitFor(() -> {
            top[0] = Math.max(top[0], z[e]);
            return g.num("phase") == 1;
        }, 3000);
        GameHost.waitFor(() -> {
            top[0] = Math.max(top[0], z[e]);
            return g.num("phase") == 0;
        }, 5000);
        g.host.keyUp(Elf.FIRE);
        assertTrue("top " + top[0], top[0] > 33);
        assertArrayEquals(new int[] {5, 3, 1}, g.elf());
        g.host.end();
    }

    @Test
    public void picksUpCarriesDropsAndStacksPieces() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(14, false);
        assertArrayEquals(new int[] {2, 2, 2}, g.piece(8));
        g.walkTo(3, 3);
        g.walkTo(2, 3);
        g.face(0);
        // key 0 takes the top piece of the stack over his head; the one below stays
        g.once('0');
        int held = g.num("heldPiece");
        assertEquals(8, g.bytes("blockType")[held]);
        assertArrayEquals(new int[] {2, 3, 3}, g.piece(8));
        assertArrayEquals(new int[] {2, 2, 1}, g.piece(50));
        assertEquals(255, g.tile(2, 2, 2));
        // dropped on piece 51 it stacks
        g.face(2);
        g.once('0');
        g.frames(4);
        assertEquals(-1, g.num("heldPiece"));
        assertArrayEquals(new int[] {2, 4, 2}, g.piece(8));
        assertEquals(254, g.tile(2, 4, 2));
        // taken again, carried along, dropped on the ground it falls to it
        g.once('0');
        assertEquals(held, g.num("heldPiece"));
        g.walkTo(3, 3);
        g.walkTo(3, 4);
        assertArrayEquals(new int[] {3, 4, 3}, g.piece(8));
        g.face(3);
        g.once('0');
        g.frames(4);
        assertArrayEquals(new int[] {4, 4, 1}, g.piece(8));
        assertEquals(0, g.bytes("blockState")[held]);
        g.host.end();
    }
}
