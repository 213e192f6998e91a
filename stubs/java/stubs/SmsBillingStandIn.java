// STAND-IN for this machine only, not part of the game (see the class comment below).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not part of the game: the SMS billing gateway that SmsSender posts a charge point's message to,
 * reachable on this machine only (loopback). It takes POST /sms with to=…&text=… (form-encoded), keeps each
 * message in memory and ALWAYS answers unpaid: <status>1</status><message>…</message>. No message is
 * charged, so no purchase succeeds and the full version stays locked.
 *
 * Start (JDK only, no build needed): java stubs/java/stubs/SmsBillingStandIn.java [port]   (default port 8766),
 * or java -cp target/test-classes stubs.SmsBillingStandIn [port]; then give the game
 * -Dsms.gateway.url=http://localhost:8766/sms
 */
public final class SmsBillingStandIn {
    /** One received message: destination number and text. */
    public static final class Message {
        public final String to;
        public final String text;

        Message(String to, String text) {
            this.to = to;
            this.text = text;
        }
    }

    private final HttpServer server;
    private final List<Message> received = new ArrayList<>();

    private SmsBillingStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sms", this::handle);
        server.start();
    }

    /** Starts the gateway on the port (0 picks a free one). */
    public static SmsBillingStandIn start(int port) throws IOException {
        return new SmsBillingStandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/sms";
    }

    public void stop() {
        server.stop(0);
    }

    /** The messages received so far, oldest first. */
    public synchronized List<Message> received() {
        return new ArrayList<>(received);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
        synchronized (this) {
            received.add(new Message(form.get("to"), form.get("text")));
        }
        String reply = "<status>1</status><message>Ch\u01b0a thanh to\u00e1n</message>";
        System.out.println("sms billing stand-in: " + form + " -> unpaid");
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bos.write(buffer, 0, n);
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        SmsBillingStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("sms billing stand-in listening on " + server.url() + " (always answers unpaid)");
    }
}
