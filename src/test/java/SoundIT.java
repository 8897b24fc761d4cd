import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 2: the sound question's answer, the title menu's sound entry and the in-game menu's sound
 * entry turn music and sounds off and on.
 */
public class SoundIT {

    @Test
    public void questionTitleEntryAndGameMenuSwitchSound() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_R); // "no"
        assertFalse(g.flag("soundOn"));
        assertFalse(g.music());

        g.menuTo(11);
        g.tap(Elf.FIRE);
        assertTrue(g.flag("soundOn"));
        assertTrue(g.music());
        g.tap(Elf.DOWN);
        assertFalse(g.flag("soundOn"));
        assertFalse(g.music());
        g.tap(Elf.UP);
        assertTrue(g.music());

        // play: the hub, then its menu (continue, sound, quit)
        g.menuTo(2);
        g.tap(Elf.FIRE);
        g.waitState(1);
        g.tap(Elf.SOFT_L);
        assertEquals(6, g.state());
        g.tap(Elf.DOWN, Elf.FIRE);
        assertFalse(g.flag("soundOn"));
        g.tap(Elf.FIRE);
        assertTrue(g.flag("soundOn"));
        g.host.end();
    }
}
