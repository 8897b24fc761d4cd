/*
 * Opens tell a friend twice. The first time it fills the number and text fields and sends with OK,
 * then checks the one message SENT got: the text with the share link for game 34 on the configured
 * port added. It also checks the game is back on its canvas in state 0. The second time it cancels
 * the form and checks that no message was sent and that entry 1 stays selected.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 5: tell a friend shows its text, then the SMS form: OK sends, Cancel goes back. */
public class ShareIT {

    @Test
    public void formSendsNumberAndTextOrCancels() throws Exception {
        List<String[]> sent = org.microemu.cldc.sms.Connection.SENT;
        // SENT is kept for the whole JVM, so messages from earlier tests are cleared first.
        sent.clear();
        Elf g = Elf.start(GameHost.gameJad());
        g.toTitle(Elf.FIRE);
        // Kept to prove the game comes back to this same canvas, not to a new screen.
        Object canvas = g.host.current();
        g.menuTo(1);
        g.tap(Elf.FIRE);
        assertEquals(20, g.state());
        g.tap(Elf.FIRE);
        GameHost.waitFor(() -> g.host.current() instanceof Form, 5000);
        Form form = (Form) g.host.current();
        ((TextField) form.get(0)).setString("600123456");
        ((TextField) form.get(1)).setString("Hola");
        g.host.command(new Command("Enviar", Command.OK, 1));
        GameHost.waitFor(() -> sent.size() == 1, 5000);
        assertArrayEquals(new String[] {"600123456", "Hola. Prueba este juego http://127.0.0.1:"
                + Integer.getInteger("play2me.port", 8642) + "/?idG=34"}, sent.get(0));
        GameHost.waitFor(() -> g.host.current() == canvas && g.state() == 0, 5000);

        g.tap(Elf.FIRE);
        g.tap(Elf.FIRE);
        GameHost.waitFor(() -> g.host.current() instanceof Form, 5000);
        g.host.command(new Command("Cancelar", Command.CANCEL, 1));
        GameHost.waitFor(() -> g.host.current() == canvas && g.state() == 0, 5000);
        // Still one message, so Cancel sent nothing.
        assertEquals(1, sent.size());
        assertEquals(1, g.entry());
        g.host.end();
    }
}
