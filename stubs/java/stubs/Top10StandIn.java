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
 * STAND-IN, not part of the game: a local top-10 ranking server for ScoreClient and ApiRequestThread,
 * reachable on this machine only (loopback). It keeps the ten best scores in memory, one per phone number.
 *
 * GET  /top10  answers <status>0</status> and then, best first, up to ten
 *              <mobile_number>…</mobile_number><endless_mode>…</endless_mode> pairs.
 * POST /top10  takes mobile_number=…&endless_mode=… (form-encoded), keeps the score if it is among the ten
 *              best, and answers <status>0</status>; a number that is not 9 to 11 characters, or a score that
 *              is not a number, gets <status>1</status><message>…</message>.
 *
 * Start (JDK only, no build needed): java stubs/java/stubs/Top10StandIn.java [port]   (default port 8765),
 * or java -cp target/test-classes stubs.Top10StandIn [port]; then give the game -Dtop10.url=http://localhost:8765/top10
 */
public final class Top10StandIn {
    /** A kept row: phone number and score. */
    public static final class Row {
        public final String mobileNumber;
        public final int score;

        Row(String mobileNumber, int score) {
            this.mobileNumber = mobileNumber;
            this.score = score;
        }
    }

    private final HttpServer server;
    private final List<Row> rows = new ArrayList<>();

    private Top10StandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/top10", this::handle);
        server.start();
    }

    /** Starts the server on the port (0 picks a free one). */
    public static Top10StandIn start(int port) throws IOException {
        return new Top10StandIn(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://localhost:" + port() + "/top10";
    }

    public void stop() {
        server.stop(0);
    }

    /** The kept rows, best first. */
    public synchronized List<Row> rows() {
        return new ArrayList<>(rows);
    }

    /** Keeps the score if it is among the ten best; a number keeps only its best score. */
    public synchronized void add(String mobileNumber, int score) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).mobileNumber.equals(mobileNumber)) {
                if (rows.get(i).score >= score) {
                    return;
                }
                rows.remove(i);
                break;
            }
        }
        int at = 0;
        while (at < rows.size() && rows.get(at).score >= score) {
            at++;
        }
        rows.add(at, new Row(mobileNumber, score));
        while (rows.size() > 10) {
            rows.remove(rows.size() - 1);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        if ("POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            String number = form.get("mobile_number");
            String score = form.get("endless_mode");
            if (number == null || number.length() < 9 || number.length() > 11) {
                reply = "<status>1</status><message>S\u1ed1 \u0111i\u1ec7n tho\u1ea1i kh\u00f4ng h\u1ee3p l\u1ec7</message>";
            } else {
                try {
                    add(number, Integer.parseInt(score));
                    reply = "<status>0</status>";
                } catch (NumberFormatException e) {
                    reply = "<status>1</status><message>\u0110i\u1ec3m kh\u00f4ng h\u1ee3p l\u1ec7</message>";
                }
            }
            System.out.println("top10 stand-in: upload " + form + " -> " + reply);
        } else {
            StringBuilder sb = new StringBuilder("<status>0</status>");
            for (Row row : rows()) {
                sb.append("<mobile_number>").append(row.mobileNumber).append("</mobile_number>")
                  .append("<endless_mode>").append(row.score).append("</endless_mode>");
            }
            reply = sb.toString();
        }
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
        Top10StandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("top10 stand-in listening on " + server.url());
    }
}
