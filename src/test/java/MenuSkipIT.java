import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The title menu steps over more games (send digit 0) and tell a friend (share digit 0). */
public class MenuSkipIT {

    @Test
    public void play2meDigitsHideMoreGamesAndTellAFriend() throws Exception {
        // RIGHT from play round to play, then LEFT round again
        assertEquals(Arrays.asList(0, 11, 1, 9, 2, 9, 1, 11, 0, 2), browse("011", 5));
        assertEquals(Arrays.asList(0, 11, 3, 9, 2, 9, 3, 11, 0, 2), browse("101", 5));
        assertEquals(Arrays.asList(0, 11, 9, 2, 9, 11, 0, 2), browse("001", 4));
    }

    static List<Integer> browse(String digits, int entries) throws Exception {
        Elf g = Elf.start(Elf.jad("skip-" + digits, "Play2Me: " + digits));
        g.toTitle(Elf.FIRE);
        List<Integer> seen = new ArrayList<>();
        for (int key : new int[] {Elf.RIGHT, Elf.LEFT}) {
            for (int i = 0; i < entries; i++) {
                g.tap(key);
                seen.add(g.entry());
            }
        }
        g.host.end();
        return seen;
    }
}
