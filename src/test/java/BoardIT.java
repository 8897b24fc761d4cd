import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a board opens on the look-around view (arrows pan, FIRE plays); then the elf turns,
 * walks, climbs, picks up, carries, drops and stacks a piece and works a switch, while the
 * sleepwalker walks by himself and the route map shows in the corner.
 */
public class BoardIT {

    @Test
    public void lookAroundThenTheElfPlaysAndTheSleepwalkerWalks() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R);
        g.play();
        g.cheat();
        g.enter(19);
        int x = g.num("cameraAimX");
        int y = g.num("cameraAimY");
        g.once(Elf.LEFT);
        g.once(Elf.UP);
        assertTrue(g.num("cameraAimX") < x);
        assertTrue(g.num("cameraAimY") < y);
        assertEquals(17, g.state());
        g.once(Elf.FIRE);
        assertEquals(1, g.state());

        // the first press turns, a held one walks
        assertArrayEquals(new int[] {11, 3, 1}, g.elf());
        g.once(Elf.DOWN);
        assertEquals(2, g.facing());
        assertArrayEquals(new int[] {11, 3, 1}, g.elf());
        g.walkTo(11, 6);
        assertArrayEquals(new int[] {11, 6, 1}, g.elf());
        // climbs onto piece 9 and steps down behind it
        g.hold(Elf.LEFT, () -> g.elf()[0] == 10);
        assertArrayEquals(new int[] {10, 6, 2}, g.elf());
        g.hold(Elf.LEFT, () -> g.elf()[0] == 9);
        g.frames(2);
        assertArrayEquals(new int[] {9, 6, 1}, g.elf());

        // picks it up (key 0), carries it over his head and stacks it on the spring
        g.face(3);
        g.once('0');
        assertTrue(g.num("heldPiece") >= 0);
        assertArrayEquals(new int[] {9, 6, 3}, g.piece(9));
        g.walkTo(11, 2);
        g.walkTo(13, 2);
        assertArrayEquals(new int[] {13, 2, 3}, g.piece(9));
        g.face(0);
        g.once('0');
        g.frames(4);
        assertEquals(-1, g.num("heldPiece"));
        assertArrayEquals(new int[] {13, 1, 1}, g.piece(20));
        assertArrayEquals(new int[] {13, 1, 2}, g.piece(9));

        // the switch on channel 3 raises the spikes of channel 3 (state 1 down, 0 up)
        g.walkTo(13, 4);
        g.face(2);
        assertEquals(1, g.bytes("spikeState")[0]);
        g.once('0');
        GameHost.waitFor(() -> g.bytes("spikeState")[0] == 0, 3000);

        // the sleepwalker wakes up and walks his floor (fast); the route map shows it bottom left
        g.once('#');
        GameHost.waitFor(() -> g.sleeper()[0] == 3, 15000);
        assertArrayEquals(new int[] {3, 2, 1}, g.sleeper());
        assertTrue(Elf.count(g.painted(), 0xFFC600, 192, 208) >= 24);
        g.host.end();
    }
}
