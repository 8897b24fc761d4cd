import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 3: LEFT and RIGHT browse the title menu's entries, round and round. */
public class MenuIT {

    @Test
    public void leftAndRightBrowseEveryEntry() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.FIRE);
        List<Integer> right = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            g.tap(Elf.RIGHT);
            right.add(g.entry());
        }
        List<Integer> left = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            g.tap(Elf.LEFT);
            left.add(g.entry());
        }
        // help, sound, more games, tell a friend, exit, play
        assertEquals(Arrays.asList(0, 11, 3, 1, 9, 2), right);
        assertEquals(Arrays.asList(9, 1, 3, 11, 0, 2), left);
        assertEquals(0, g.state());
        g.host.end();
    }
}
