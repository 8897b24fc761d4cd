import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/**
 * The Play2Me record (P2M_ElfGame): starts counted per run and per hour of the day, play time
 * averaged over the starts, all as the JAD's stats digit says.
 */
public class StatsIT {

    static int hour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    static void put(byte[] r, int at, int value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--, value >>= 8) {
            r[at + i] = (byte) value;
        }
    }

    static void write(byte[] r) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("P2M_ElfGame", false);
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
    }

    /** Ends the run as the phone does and returns the seconds M played, as a range. */
    static int[] end(Elf g) throws Exception {
        long started = (Long) GameHost.field(g.host.midlet(), "startTime");
        long before = System.currentTimeMillis();
        g.host.end();
        return new int[] {(int) ((before - started) / 1000), (int) ((System.currentTimeMillis() - started) / 1000)};
    }

    @After
    public void stop() throws Exception {
        Elf.stop();
    }

    @Test
    public void startsHoursAndAveragePlayTimeAcrossRuns() throws Exception {
        // file record stores, kept from one run to the next
        new File(System.getProperty("user.home"), ".microemulator/suite-ElfGame/P2M_ElfGame.rs").delete();
        int h = hour();
        Elf g = Elf.start(GameHost.gameJad(), "--rms", "file");
        byte[] r = Elf.stats();
        assertEquals(1, Elf.starts(r));
        assertEquals(0, Elf.average(r));
        assertTrue(r[Elf.hourSlot(h)] == 1 || r[Elf.hourSlot(hour())] == 1);
        put(r, 0, 511, 2); // bytes 1, 0xFF
        write(r);
        end(g);

        g = Elf.start(GameHost.gameJad(), "--rms", "file");
        r = Elf.stats();
        assertEquals(512, Elf.starts(r));
        int sum = 0;
        for (int i = 6; i < 30; i++) {
            sum += r[i];
        }
        assertEquals(2, sum);
        // 3 starts averaging 496 s (bytes 0, 0, 1, 0xF0)
        put(r, 0, 3, 2);
        put(r, 2, 496, 4);
        write(r);
        int[] t = end(g);
        r = Elf.stats();
        int avg = Elf.average(r);
        assertTrue(avg + " s", avg >= (496 * 2 + t[0]) / 3 && avg <= (496 * 2 + t[1]) / 3);
    }

    @Test
    public void statsDigitAloneDecides() throws Exception {
        // stats off: nothing is kept
        Elf g = Elf.start(Elf.jad("stats-110", "Play2Me: 110"));
        g.toTitle(Elf.FIRE);
        g.host.end();
        assertNull(Elf.stats());

        // stats on, share off: the play time still counts after browsing past tell a friend
        g = Elf.start(Elf.jad("stats-101", "Play2Me: 101"));
        g.toTitle(Elf.FIRE);
        g.menuTo(9);
        long started = (Long) GameHost.field(g.host.midlet(), "startTime");
        Thread.sleep(Math.max(0, started + 2100 - System.currentTimeMillis()));
        g.host.keyDown(Elf.FIRE);
        Elf done = g;
        GameHost.waitFor(() -> !done.host.running(), 10000);
        byte[] r = Elf.stats();
        assertEquals(1, Elf.starts(r));
        assertTrue(Elf.average(r) + " s", Elf.average(r) >= 2);
    }
}
