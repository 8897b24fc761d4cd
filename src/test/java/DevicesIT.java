import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** The devices the map codes place, worked by the elf: each kind on a board that has it. */
public class DevicesIT {

    /** Waits until the elf has been thrown back (phase 5) and is up again (phase 0). */
    static void hurt(Elf g) throws Exception {
        GameHost.waitFor(() -> g.num("phase") == 5, 5000);
        GameHost.waitFor(() -> g.num("phase") == 0, 5000);
    }

    @After
    public void end() throws Exception {
        Elf.stop();
    }

    @Test
    public void switchSpikesAndAPieceBlinkingAwayOffSpikes() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(4, true);
        byte[] state = g.bytes("spikeState"); // 0 up, 1 down, 2 rising, 3 lowering
        byte[] cover = g.bytes("spikeCoverBlock");
        // spikes (1,1) channel 1 start down, (1,2) channel 11 and (3,2) channel 20 up
        assertArrayEquals(new byte[] {1, 0, 0}, new byte[] {state[0], state[1], state[2]});

        // piece 8 dropped on the spikes at (3,2) covers them for 60 frames
        g.walkTo(6, 3);
        g.face(0);
        g.once('0');
        g.walkTo(4, 3);
        g.walkTo(4, 2);
        g.face(1);
        g.once('0');
        g.frames(4);
        assertArrayEquals(new int[] {3, 2, 1}, g.piece(8));
        int piece = cover[2];
        assertEquals(8, g.bytes("blockType")[piece]);

        // the switch turns channel 1 on (spikes up) and its partner 11 off (spikes down)
        g.walkTo(4, 1);
        g.walkTo(3, 1);
        g.face(1);
        g.once('0');
        GameHost.waitFor(() -> state[0] == 0 && state[1] == 1, 3000);

        // then the piece blinks (state 9) and goes (7), the spikes are bare again
        List<Integer> blink = new ArrayList<>();
        GameHost.waitFor(() -> {
            int s = g.bytes("blockState")[piece];
            if (blink.isEmpty() || blink.get(blink.size() - 1) != s) {
                blink.add(s);
            }
            return s == 7;
        }, 10000);
        assertEquals(9, (int) blink.get(blink.size() - 2));
        assertEquals(-1, cover[2]);
        assertEquals(255, g.tile(3, 2, 1));

        // bare spikes up throw the elf back
        g.face(2);
        g.host.keyDown(Elf.DOWN);
        hurt(g);
        g.host.keyUp(Elf.DOWN);
        assertTrue(g.elf()[1] < 2);

        // the switch again: channel 11 on, 1 off
        g.walkTo(3, 1);
        g.face(1);
        g.once('0');
        GameHost.waitFor(() -> state[0] == 1 && state[1] == 0, 3000);
        g.host.end();
    }

    @Test
    public void pressurePlateOpensAndClosesTrapdoors() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(5, true);
        // trapdoor (1,4) channel 2 starts open (a hole), (6,3) channel 20 closed
        assertEquals(255, g.tile(1, 4, 0));
        assertEquals(254, g.tile(6, 3, 0));
        // the elf standing on the plate turns channel 2 on: the trapdoor closes; off it, it opens
        g.walkTo(2, 2);
        g.walkTo(1, 2);
        g.frames(2);
        assertEquals(254, g.tile(1, 4, 0));
        g.walkTo(2, 2);
        g.frames(2);
        assertEquals(255, g.tile(1, 4, 0));
        // a piece left on the plate holds it down
        g.walkTo(2, 5);
        g.face(2);
        g.once('0');
        g.walkTo(2, 2);
        g.face(1);
        g.once('0');
        g.frames(4);
        assertArrayEquals(new int[] {1, 2, 1}, g.piece(50));
        assertEquals(254, g.tile(1, 4, 0));
        g.walkTo(3, 2);
        g.frames(4);
        assertEquals(254, g.tile(1, 4, 0));
        assertEquals(254, g.tile(6, 3, 0));
        g.host.end();
    }

    @Test
    public void bombLitByItsFallBlowsUpTheCrateUnderIt() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(13, true);
        assertEquals(15, g.tile(2, 4, 1));
        g.walkTo(0, 2);
        g.face(3);
        g.once('0');
        int bomb = g.num("heldPiece");
        assertEquals(44, g.bytes("blockType")[bomb]);
        g.walkTo(1, 4);
        g.face(3);
        g.once('0');
        // it lands on the crate, its fuse burns, it blows up: crate and bomb gone, an explosion
        GameHost.waitFor(() -> g.bytes("blockFuse")[bomb] >= 0, 3000);
        assertArrayEquals(new int[] {2, 4, 2}, g.cell(g.bytes("blockEntity")[bomb]));
        byte[] blast = g.bytes("explosionEntity");
        GameHost.waitFor(() -> blast[0] >= 0, 5000);
        assertEquals(7, g.bytes("blockState")[bomb]);
        assertEquals(255, g.tile(2, 4, 1));
        assertEquals(255, g.tile(2, 4, 2));
        assertArrayEquals(new int[] {2, 4, 2}, g.cell(blast[0]));
        GameHost.waitFor(() -> blast[0] < 0, 3000);
        g.host.end();
    }

    @Test
    public void moverRunsItsTrackStopsForAPieceAndThrowsTheElf() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.board(6, true);
        for (int y = 0; y < 8; y++) {
            assertEquals("track at y " + y, y >= 1 && y <= 5 ? 18 : 255, g.overlay(8, y, 0));
        }
        int mover = ((short[]) g.host.get("GameCanvas", "slotHandle"))[g.bytes("moverAnimator")[0]];
        // down the track to its end, then back to its start
        List<Integer> rows = new ArrayList<>();
        GameHost.waitFor(() -> {
            int y = g.cell(mover)[1];
            if (rows.isEmpty() || rows.get(rows.size() - 1) != y) {
                rows.add(y);
            }
            return rows.size() > 1 && y == 1;
        }, 15000);
        assertEquals(java.util.Arrays.asList(3, 4, 5, 1), Elf.tail(rows, 4));

        // piece 51 put on the track stops it in the cell before
        g.walkTo(13, 3);
        g.face(0);
        g.once('0');
        g.walkTo(9, 3);
        g.walkTo(9, 4);
        g.face(1);
        GameHost.waitFor(() -> g.cell(mover)[1] == 1, 10000);
        g.once('0');
        g.frames(30);
        assertArrayEquals(new int[] {8, 4, 1}, g.piece(51));
        assertArrayEquals(new int[] {8, 3, 1}, g.cell(mover));
        // taken away, the mover goes on and throws the elf standing on its track
        g.once('0');
        g.hold(Elf.LEFT, () -> g.elf()[0] == 8);
        hurt(g);
        g.host.end();
    }
}
