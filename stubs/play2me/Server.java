// Stand-in for the Play2Me server, written for this game: the HTTP server that
// ScoreSharing.submitScore posts its form (id=..&score=..&data=..) to. It listens on 127.0.0.1,
// appends each request body as one line to a file, and answers 200 "ok id=<id> score=<score>".
// Run: java -cp target/elfgame-stubs.jar play2me.Server [port [file]]
// (defaults 8642 and target/play2me.log); it runs until its process is killed.
package play2me;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class Server implements HttpHandler {

    /** Every body received by a server of this JVM, in order. */
    public static final List<String> POSTS = Collections.synchronizedList(new ArrayList<String>());

    private final File file;
    private final HttpServer http;

    private Server(int port, File file) throws IOException {
        this.file = file;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts a server in this JVM (port 0 takes a free one). */
    public static Server start(int port, File file) throws IOException {
        return new Server(port, file);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        String body = new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
        String answer;
        if ("POST".equals(ex.getRequestMethod())) {
            POSTS.add(body);
            synchronized (POSTS) {
                try (OutputStream out = new FileOutputStream(file, true)) {
                    out.write((body.replace("\n", "\\n") + "\n").getBytes(StandardCharsets.ISO_8859_1));
                }
            }
            answer = "ok id=" + field(body, "id") + " score=" + field(body, "score");
        } else {
            answer = "Play2Me stand-in: " + POSTS.size() + " posts";
        }
        byte[] out = answer.getBytes(StandardCharsets.ISO_8859_1);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String field(String form, String name) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1");
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        File file = new File(args.length > 1 ? args[1] : "target/play2me.log");
        Server s = start(port, file);
        System.out.println("Play2Me stand-in on http://127.0.0.1:" + s.port() + "/ keeping posts in " + file);
    }
}
