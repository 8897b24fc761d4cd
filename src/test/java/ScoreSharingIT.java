import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import play2me.Server;

/** ScoreSharing in MicroEmulator, driven by ProbeMidlet, against the Play2Me and SMS stand-ins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreSharingIT {

    static Server server;
    static File posts = new File("target/play2me-it.log");
    static GameHost host;
    static int hourBefore;
    static int hourAfter;

    @BeforeClass
    public static void start() throws Exception {
        posts.delete();
        server = Server.start(0, posts);
        hourBefore = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        host = GameHost.start(GameHost.testJad("ProbeMidlet",
                "Play2Me-URL: http://127.0.0.1:" + server.port() + "/"));
        hourAfter = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("P2M_ElfGame", false);
        try {
            assertEquals(1, rs.getNumRecords());
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    static int slot(int hour) {
        return (hour + 1) % 24 + 6;
    }

    @Test
    public void a_statsCountStartsHoursAndAveragePlayTime() throws Exception {
        byte[] r = record();
        assertEquals(30, r.length);
        assertEquals(1, (r[0] << 8) + r[1]);
        assertTrue(r[slot(hourBefore)] == 1 || r[slot(hourAfter)] == 1);

        Object ss = host.make("ScoreSharing");
        host.call(ss, "recordStart", host.midlet());
        host.call(ss, "recordScore", host.midlet(), 40L);
        r = record();
        assertEquals(2, (r[0] << 8) + r[1]);
        assertEquals(20, r[5]); // (0 * 1 + 40) / 2
        host.call(ss, "recordScore", host.midlet(), 100L);
        assertEquals(60, record()[5]); // (20 * 1 + 100) / 2
    }

    @Test
    public void c_shareFormSendsTheSms() throws Exception {
        host.press(Canvas.KEY_NUM7);
        Form form = (Form) host.current();
        ((TextField) form.get(0)).setString("600123456");
        ((TextField) form.get(1)).setString("Hola");
        host.command(new Command("OK", Command.OK, 1));
        String[] sms = org.microemu.cldc.sms.Connection.SENT.get(0);
        assertEquals("600123456", sms[0]);
        assertEquals("Hola. Prueba este juego http://127.0.0.1:" + server.port() + "/?idG=34", sms[1]);
        assertTrue(host.current() instanceof Canvas);
    }

    @Test
    public void d_moreGamesPostsTheStatsThenEnds() throws Exception {
        host.press(Canvas.KEY_NUM5);
        GameHost.waitFor(() -> !host.running(), 10000);
        assertEquals(1, Server.POSTS.size());
        assertTrue(Server.POSTS.get(0), Server.POSTS.get(0).startsWith("id=12034&score=0&data=0.2.0.0.0.60."));
        assertEquals(Server.POSTS.get(0), new String(Files.readAllBytes(posts.toPath()), "ISO-8859-1").trim());
        assertEquals("ok id=12034 score=0", host.get("ScoreSharing", "lastResponse"));
    }
}
