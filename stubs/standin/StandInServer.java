// Stand-in for the bundle server and the upload server, on 127.0.0.1 with the JDK's HTTP server:
// GET serves the files of a folder (stubs/bundle holds a newer bundle), POST answers 200 and keeps
// and prints the body it received.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer {
    private final HttpServer server;
    private final File folder;
    /** The bodies POSTed so far, oldest first. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port (0: any free port) and serves the files of folder. */
    public StandInServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port/ */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (exchange.getRequestMethod().equals("POST")) {
            String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(json);
            System.out.println("[stand-in server] POST " + path + ": " + json);
            body = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path).getCanonicalFile();
            if (file.isFile() && file.toPath().startsWith(folder.getCanonicalFile().toPath())) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            System.out.println("[stand-in server] GET " + exchange.getRequestURI() + ": " + status + ", " + body.length + " bytes");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs on its own: java stubs/standin/StandInServer.java [port] [folder] */
    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                new File(args.length > 1 ? args[1] : "stubs/bundle"));
        System.out.println("[stand-in server] serving on " + server.url());
    }
}
