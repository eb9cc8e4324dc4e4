// Stand-in for a venue's outside RESPAK reservation system, for tests and tries only: a small
// HTTP server that keeps, in memory, the bookings it is told about and marks cancelled ones.
//   POST /bookings/{ref}         records booking ref as BOOKED (201)
//   POST /bookings/{ref}/cancel  marks it CANCELLED (200), 404 when unknown
//   GET  /bookings/{ref}         its status as plain text (200), 404 when unknown
// Run: java stubs/respak/RespakStub.java [port]   (default 18090, on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RespakStub {

    private static final Map<String, String> BOOKINGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bookings/", RespakStub::handle);
        server.start();
        System.out.println("RESPAK stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/bookings/".length()).split("/");
        String ref = path[0];
        boolean post = "POST".equals(exchange.getRequestMethod());
        if (post && path.length == 1) {
            BOOKINGS.put(ref, "BOOKED");
            reply(exchange, 201, "BOOKED");
        } else if (!BOOKINGS.containsKey(ref)) {
            reply(exchange, 404, "unknown booking " + ref);
        } else if (post && path.length == 2 && "cancel".equals(path[1])) {
            BOOKINGS.put(ref, "CANCELLED");
            reply(exchange, 200, "CANCELLED");
        } else {
            reply(exchange, 200, BOOKINGS.get(ref));
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
