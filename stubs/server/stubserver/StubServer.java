// Stands in for the MDM server's app-details (GET /apps/{appId}, from a catalog JSON file) and
// app-store (GET /app/<path>, files from a folder, icons under /app/images/) endpoints.
// Run: java stubs/server/stubserver/StubServer.java 10443 stubs/server/catalog.json stubs/server/files
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    public static HttpServer start(int port, File catalog, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/", exchange -> {
            String appId = exchange.getRequestURI().getPath().substring("/apps/".length());
            // catalog: {"<appId>": {...flat object...}, ...}; the key is the id followed by ':'
            Matcher m = Pattern.compile("\"" + Pattern.quote(appId) + "\"\\s*:\\s*(\\{[^{}]*\\})")
                    .matcher(Files.readString(catalog.toPath()));
            send(exchange, m.find() ? m.group(1).getBytes(StandardCharsets.UTF_8) : null, "application/json");
        });
        server.createContext("/app/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath().substring("/app/".length()));
            send(exchange, file.isFile() ? Files.readAllBytes(file.toPath()) : null, "application/octet-stream");
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10443;
        File catalog = new File(args.length > 1 ? args[1] : "stubs/server/catalog.json");
        File folder = new File(args.length > 2 ? args[2] : "stubs/server/files");
        start(port, catalog, folder);
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/ (catalog " + catalog + ", files " + folder + ")");
    }
}
