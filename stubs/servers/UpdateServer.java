// Stand-in for the app's update server (ServerConfig.url), which is not reachable here: answers
// update checks from a plain text data file, read again on each request.
// Runs alone with: java stubs/servers/UpdateServer.java <dataFile> [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers a form POST carrying pkg_name with that package's row from the data file. Data file
 * lines: pkg_name version_code update_required extra_info; blank and # lines are skipped.
 */
public class UpdateServer {

    private final File dataFile;
    private final int requestedPort;
    private HttpServer server;

    public UpdateServer(File dataFile, int port) {
        this.dataFile = dataFile;
        this.requestedPort = port;
    }

    public UpdateServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "{\"error\":\"true\"}");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            String pkgName = parseForm(body).get("pkg_name");
            String[] row = pkgName == null ? null : findRow(pkgName);
            if (row == null) {
                send(exchange, 200, "{\"error\":\"true\"}");
                return;
            }
            String json = "{\"error\":\"false\",\"data\":{"
                    + "\"pkg_name\":\"" + escape(row[0]) + "\","
                    + "\"version_code\":\"" + escape(row[1]) + "\","
                    + "\"update_required\":\"" + escape(row[2]) + "\","
                    + "\"extra_info\":\"" + escape(row[3]) + "\"}}";
            send(exchange, 200, json);
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The data file's row for this package, or null; read fresh each time. */
    private String[] findRow(String pkgName) throws IOException {
        List<String> lines = Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split("\\s+");
            if (fields.length >= 4 && fields[0].equals(pkgName)) {
                return fields;
            }
        }
        return null;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java UpdateServer.java <dataFile> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8082;
        UpdateServer server = new UpdateServer(new File(args[0]), port).start();
        System.out.println("UpdateServer listening on http://127.0.0.1:" + server.port() + "/");
    }
}
