/*
 * STAND-IN for the protection service, which can't be had here: it does no protection at all.
 * It takes an uploaded zip (POST /upload, the zip as the body, options as query parameters), logs
 * the options, and serves the same zip back (GET /download/<id>). Listens on the loopback address
 * only. Start: java stubs/ProtectionServiceStub.java [port]   (default 8080)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProtectionServiceStub {
    private static final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Protection service stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts the stand-in on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", ProtectionServiceStub::upload);
        server.createContext("/download/", ProtectionServiceStub::download);
        server.start();
        return server;
    }

    private static void upload(HttpExchange exchange) throws IOException {
        byte[] zip = exchange.getRequestBody().readAllBytes();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("upload of " + zip.length + " bytes, options: "
                + (query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8)));
        if (!"POST".equals(exchange.getRequestMethod()) || zip.length == 0) {
            reply(exchange, 400, "{\"code\":1,\"msg\":\"POST a zip as the body\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String id = String.valueOf(nextId.incrementAndGet());
        zips.put(id, zip);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/download/" + id;
        reply(exchange, 200, ("{\"code\":0,\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void download(HttpExchange exchange) throws IOException {
        byte[] zip = zips.get(exchange.getRequestURI().getPath().substring("/download/".length()));
        if (zip == null) {
            reply(exchange, 404, "no such zip".getBytes(StandardCharsets.UTF_8));
        } else {
            reply(exchange, 200, zip);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
