package publisher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * Stand-in for the publisher's server, which can't be had here: a small HTTP server on localhost
 * that serves the files kept under stubs/server.
 * <ul>
 * <li>/catalogo?key=K: the catalog JSON of publisher K (K/catalogo.json)</li>
 * <li>/categorias?key=K: its categories JSON (K/categorias.json)</li>
 * <li>/info?ide=I: the extended info of issue I (info/I.json)</li>
 * <li>/files/NAME: covers and issues (files/NAME)</li>
 * </ul>
 * Anything else, or a file that isn't there, answers 404.
 * Run: java publisher.PublisherServer [port [folder]], 8765 and stubs/server by default.
 */
public class PublisherServer {

    public static final int PORT = 8765;

    private final HttpServer server;
    private final File root;

    public PublisherServer(int port, File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        File file = null;
        if (path.equals("/catalogo")) {
            file = new File(root, parameter(query, "key") + "/catalogo.json");
        } else if (path.equals("/categorias")) {
            file = new File(root, parameter(query, "key") + "/categorias.json");
        } else if (path.equals("/info")) {
            file = new File(root, "info/" + parameter(query, "ide") + ".json");
        } else if (path.startsWith("/files/")) {
            file = new File(root, "files/" + path.substring("/files/".length()));
        }
        byte[] body = null;
        if (file != null && file.isFile()
                && file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File root = new File(args.length > 1 ? args[1] : "stubs/server");
        new PublisherServer(port, root).start();
        System.out.println("Publisher server on http://localhost:" + port + "/ serving " + root.getAbsolutePath());
    }
}
