/*
 * Starts a local Play2Me server on the port named by the play2me.port property (default 8642) and
 * collects the text of every phone message through a listener. It then leads the game from the
 * title to menu entry 3 and presses fire. It checks that the server got exactly one post holding
 * the id, a zero score and the stored statistics, and that a message ends with the server's URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

import play2me.Server;

/** Job 6: more games posts the stored statistics to Play2Me-URL, opens that URL, and ends. */
public class MoreGamesIT {

    @Test
    public void postsTheStatsOpensTheLinkAndEnds() throws Exception {
        int port = Integer.getInteger("play2me.port", 8642);
        Server server = Server.start(port, new File("target/play2me-it.log"));
        // Synchronized, as the listener fills it while the wait below reads it.
        List<String> phone = Collections.synchronizedList(new ArrayList<>());
        Message.addListener((type, title, text, e) -> phone.add(text));
        try {
            Elf g = Elf.start(GameHost.gameJad());
            g.toTitle(Elf.FIRE);
            byte[] r = Elf.stats();
            g.menuTo(3);
            g.host.keyDown(Elf.FIRE);
            GameHost.waitFor(() -> !g.host.running(), 10000);
            StringBuilder data = new StringBuilder();
            for (byte b : r) {
                // Each byte goes in as a signed decimal with a dot after it, so {1, -1} gives
                // "1.-1.".
                data.append(b).append('.');
            }
            // Play2Me-OP 12 and Play2Me-GA 34 make the id 12034
            assertEquals(Collections.singletonList("id=12034&score=0&data=" + data), Server.POSTS);
            String url = "http://127.0.0.1:" + port + "/";
            GameHost.waitFor(() -> phone.stream().anyMatch(m -> m.endsWith(" URL: " + url)), 5000);
        } finally {
            // Runs even when an assertion fails, so the port is freed for the next test.
            server.stop();
        }
    }
}
