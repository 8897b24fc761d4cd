import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: hidden by the phone the game pauses (state 19); shown again it goes on. */
public class PauseIT {

    @Test
    public void hideNotifyPausesAndShowNotifyResumes() throws Exception {
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.SOFT_L); // sound on
        g.tap(Elf.RIGHT);
        assertTrue(g.music());

        g.call(g.host.current(), "hideNotify");
        assertEquals(19, g.state());
        assertFalse(g.music());
        g.tap(Elf.RIGHT);
        g.tap(Elf.FIRE);
        assertEquals("keys do nothing while paused", 19, g.state());

        g.call(g.host.current(), "showNotify");
        assertEquals(0, g.state());
        assertEquals(0, g.entry()); // help, as before the pause
        assertTrue(g.music());
        g.host.end();
    }
}
