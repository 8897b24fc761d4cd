/*
 * Starts the game, waits until 2.1 s have passed since the MIDlet's startTime, moves the title
 * menu to exit with one LEFT and quits with FIRE, then checks the Play2Me record: one start, and
 * an average play time within measured bounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: exit from the title menu quits, and Play2Me folds the play time into its average. */
public class ExitIT {

    @Test
    public void exitQuitsAndKeepsThePlayTime() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.FIRE);
        long started = (Long) GameHost.field(g.host.midlet(), "startTime");
        Thread.sleep(Math.max(0, started + 2100 - System.currentTimeMillis()));
        g.tap(Elf.LEFT);
        assertEquals(9, g.entry());
        long before = System.currentTimeMillis();
        g.host.keyDown(Elf.FIRE);
        GameHost.waitFor(() -> !g.host.running(), 10000);
        long after = System.currentTimeMillis();
        byte[] r = Elf.stats();
        assertNotNull("no Play2Me record", r);
        assertEquals(1, Elf.starts(r));
        int played = Elf.average(r);
        // Seconds from startTime taken just before the press and just after the stop bracket the
        // recorded time: 2100 and 2400 ms allow only 2.
        assertTrue(played + " s", played >= (before - started) / 1000 && played <= (after - started) / 1000);
    }
}
