import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job 15: progress is kept in the record store "Sleepy" from one run to the next (opened boards,
 * results, the ending flag); a fresh store starts a new game.
 */
public class ProgressIT {

    @Test
    public void progressOutlivesTheRunAndAFreshStoreStartsANewGame() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-ElfGame/Sleepy.rs").delete();
        Elf g = Elf.start(GameHost.gameJad(), "--rms", "file");
        g.toTitle(Elf.SOFT_R);
        assertEquals(-1, g.bytes("saveData")[0]);
        g.play();
        assertEquals(1, g.bytes("saveData")[0]);
        assertEquals(0, g.num("lastOpenNode"));
        assertFalse(g.flag("endingSeen"));
        assertEquals(83, g.overlay(4, 2, 1));

        // board 1 cleared with its gold
        g.enter(1);
        g.once(Elf.FIRE);
        g.once('#');
        g.walkTo(6, 5);
        g.walkTo(5, 5);
        GameHost.waitFor(() -> g.flag("boardCleared"), 40000);
        // the ending flag, set here as clearing board 20 would (that takes half a minute more)
        g.host.set("GameCanvas", "endingSeen", true);
        g.once(Elf.FIRE);
        g.waitState(1);
        g.host.end();

        Elf h = Elf.start(GameHost.gameJad(), "--rms", "file");
        h.toTitle(Elf.SOFT_R);
        h.play();
        assertEquals(1, h.num("lastOpenNode"));
        assertEquals(255, h.overlay(4, 2, 1));
        assertEquals(83, h.overlay(6, 2, 1));
        assertEquals(1, h.bytes("levelGoldTaken")[0]);
        assertEquals(1, h.bytes("levelGoldTotal")[0]);
        assertTrue(h.flag("endingSeen"));
        h.host.end();
    }
}
