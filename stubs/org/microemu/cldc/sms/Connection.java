// Stand-in for the SMS network, written for this game. MicroEmulator opens "sms://<number>" as
// the class org.microemu.cldc.sms.Connection, the first one on the class path; the one of
// microemu-jsr-120 does nothing, so this one must come before it. Each text message sent is kept
// in SENT and appended as one line "<number> TAB <text>" (line breaks as \n) to the file named
// by the system property sms.log (default target/sms.log).
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** Every message sent in this JVM: {number, text}. */
    public static final List<String[]> SENT = Collections.synchronizedList(new ArrayList<String[]>());

    private String number = "";

    public javax.microedition.io.Connection open(String url) throws IOException {
        Connection c = new Connection();
        String rest = url.substring(url.indexOf("://") + 3);
        int colon = rest.indexOf(':');
        c.number = colon < 0 ? rest : rest.substring(0, colon);
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, "sms://" + number);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text t = new Text();
        t.setAddress(address);
        return t;
    }

    public int numberOfSegments(Message msg) {
        String s = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
        return s == null ? 1 : Math.max(1, (s.length() + 159) / 160);
    }

    public Message receive() throws IOException {
        throw new IOException("the SMS stand-in receives nothing");
    }

    public void send(Message msg) throws IOException {
        if (!(msg instanceof TextMessage)) {
            throw new IOException("only text messages");
        }
        String to = msg.getAddress() == null ? number : msg.getAddress();
        if (to.startsWith("sms://")) {
            to = to.substring(6);
        }
        String text = ((TextMessage) msg).getPayloadText();
        text = text == null ? "" : text;
        SENT.add(new String[] {to, text});
        String line = to + "\t" + text.replace("\r", "").replace("\n", "\\n") + "\n";
        synchronized (SENT) {
            try (Writer w = new OutputStreamWriter(
                    new FileOutputStream(System.getProperty("sms.log", "target/sms.log"), true), "UTF-8")) {
                w.write(line);
            }
        }
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;
        private final Date time = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String a) {
            address = a;
        }

        public Date getTimestamp() {
            return time;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String s) {
            text = s;
        }
    }
}
