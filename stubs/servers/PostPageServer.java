// Stand-in for Instagram's post pages, which are not reachable here: serves a small HTML page
// with og:image / og:video tags for each media file in a folder, plus the files themselves.
// Runs alone with: java stubs/servers/PostPageServer.java <mediaFolder> [port]
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers GET .../p/<name>/ with a post page and GET /media/<file> with the file's bytes. */
public class PostPageServer {

    private static final Pattern POST_PATH = Pattern.compile(".*/p/([^/]+)/?$");

    private final File mediaFolder;
    private final int requestedPort;
    private HttpServer server;

    public PostPageServer(File mediaFolder, int port) {
        this.mediaFolder = mediaFolder;
        this.requestedPort = port;
    }

    public PostPageServer start() throws IOException {
        // Serves plain HTTP on the loopback address only, whereas real post pages are served over
        // HTTPS.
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
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                serveMedia(exchange, path.substring("/media/".length()));
            } else {
                Matcher m = POST_PATH.matcher(path);
                if (m.matches()) {
                    servePostPage(exchange, m.group(1));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void servePostPage(HttpExchange exchange, String name) throws IOException {
        File media = findMedia(name);
        if (media == null) {
            send(exchange, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String property = media.getName().toLowerCase().endsWith(".mp4") ? "og:video" : "og:image";
        String url = "http://127.0.0.1:" + port() + "/media/" + media.getName();
        // The page holds one og meta tag and an empty body, while a real post page also carries
        // other meta tags such as og:title and the post's own content.
        String html = "<!DOCTYPE html>\n<html>\n<head>\n"
                + "<meta property=\"" + property + "\" content=\"" + url + "\"/>\n"
                + "</head>\n<body></body>\n</html>\n";
        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The first file, by name order, whose name without extension equals name. */
    private File findMedia(String name) {
        File[] files = mediaFolder.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        for (File file : files) {
            String fileName = file.getName();
            int dot = fileName.lastIndexOf('.');
            String base = dot > 0 ? fileName.substring(0, dot) : fileName;
            if (base.equals(name)) {
                return file;
            }
        }
        return null;
    }

    private void serveMedia(HttpExchange exchange, String fileName) throws IOException {
        File file = new File(mediaFolder, fileName);
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("..")
                || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(fileName), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java PostPageServer.java <mediaFolder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        PostPageServer server = new PostPageServer(new File(args[0]), port).start();
        System.out.println("PostPageServer listening on http://127.0.0.1:" + server.port() + "/");
    }
}
