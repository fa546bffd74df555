/*
 * Stand-in for the app's own servers, which can't be had here, run on this machine (the app's
 * settings point at http://localhost:8089/). It serves:
 * - the models server: GET /<group>/<file> answers the model file <file> of a folder (the same
 *   files as the app's assets, plus any newer one put there), including versions/updates-index.json.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInServer {
    public static final int PORT = 8089;

    private final HttpServer http;
    private final File models;

    public StandInServer(int port, File models) throws IOException {
        this.models = models;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serveModel);
    }

    /** Starts serving a folder of model files on localhost. */
    public static StandInServer start(int port, File models) throws IOException {
        StandInServer server = new StandInServer(port, models);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    private void serveModel(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File file = new File(models, path[path.length - 1]);
        if (!"GET".equals(exchange.getRequestMethod()) || path.length < 3 || !file.isFile()) {
            respond(exchange, 404, new byte[0]);
        } else {
            respond(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in with the app's assets as the models folder until the process ends. */
    public static void main(String[] args) throws IOException {
        start(PORT, new File(args.length > 0 ? args[0] : "src/main/assets"));
        System.out.println("stand-in server on http://localhost:" + PORT + "/");
    }
}
