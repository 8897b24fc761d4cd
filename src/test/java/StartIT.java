import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 1: started from the JAD, the game counts the start, shows its splashes, asks about sound. */
public class StartIT {

    @Test
    public void countsTheStartThenSplashesSoundQuestionAndTitle() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        List<Integer> seen = new ArrayList<>();
        // each splash screen goes on by itself after 45 frames
        GameHost.waitFor(() -> {
            int s = g.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            return s == 10;
        }, 20000);
        assertEquals(Arrays.asList(22, 11, 12, 10), seen);
        g.frames(10);
        assertEquals("the sound question waits for an answer", 10, g.state());
        g.tap(Elf.FIRE);
        g.waitState(0);
        assertEquals(2, g.entry());
        byte[] r = Elf.stats();
        assertNotNull("no Play2Me record", r);
        assertEquals(30, r.length);
        assertEquals(1, Elf.starts(r));
        g.host.end();
    }
}
