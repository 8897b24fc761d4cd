import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The save record (record 1 of "Sleepy", 48 bytes): byte 0 marker, 1 highest open board index,
 * 3-6 the hub cell the elf left from (low byte first), 7 the ending flag, then gold taken and gold
 * on the board, board by board; byte 2 is not the game's.
 */
public class SaveLayoutIT {

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Sleepy", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void recordBytesBecomeTheGameAndBack() throws Exception {
        new File(System.getProperty("user.home"), ".microemulator/suite-ElfGame/Sleepy.rs").delete();
        Elf g = Elf.start(GameHost.gameJad(), "--rms", "file");
        g.toTitle(Elf.SOFT_R);
        g.host.end();
        byte[] r = new byte[48];
        r[0] = 1;
        r[1] = 5;
        r[2] = 77;
        int cell = (6 * 16 + 12) * 4 + 1; // hub cell (12, 6, 1): 433
        r[3] = (byte) cell;
        r[4] = (byte) (cell >> 8);
        r[7] = 1;
        for (int i = 0; i < 20; i++) {
            r[8 + 2 * i] = (byte) i;
            r[9 + 2 * i] = (byte) (20 + i);
        }
        RecordStore rs = RecordStore.openRecordStore("Sleepy", false);
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();

        Elf h = Elf.start(GameHost.gameJad(), "--rms", "file");
        h.toTitle(Elf.SOFT_R);
        h.play();
        assertEquals(5, h.num("lastOpenNode"));
        assertEquals(cell, h.num("startCell"));
        assertArrayEquals(new int[] {12, 6, 1}, h.elf());
        assertTrue(h.flag("endingSeen"));
        for (int i = 0; i < 20; i++) {
            assertEquals(i, h.bytes("levelGoldTaken")[i]);
            assertEquals(20 + i, h.bytes("levelGoldTotal")[i]);
        }
        // boards 1 to 6 open, 7 on locked
        assertEquals(255, h.overlay(12, 2, 1));
        assertEquals(83, h.overlay(14, 2, 1));

        // entering board 6 from cell (12, 3, 1) saves that cell and the board's gold count (1)
        h.walkTo(12, 3);
        h.face(0);
        h.once(Elf.FIRE);
        h.waitState(17);
        h.host.end();
        cell = (3 * 16 + 12) * 4 + 1;
        r[3] = (byte) cell;
        r[4] = (byte) (cell >> 8);
        r[19] = 1;
        assertArrayEquals(r, record());
    }
}
