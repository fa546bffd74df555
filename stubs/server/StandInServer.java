/*
 * Stand-in for the app's own servers, which can't be had here, run on this machine (the app's
 * settings point at http://localhost:8089/). It serves:
 * - the models server: GET /<group>/<file> answers the model file <file> of a folder (the same
 *   files as the app's assets, plus any newer one put there), including versions/updates-index.json.
 * - the timezone service (/timezone/...): the numbers of the query are a latitude, a longitude and
 *   a time in milliseconds; it answers {"gmtOffset": hours} for the zone of that place (timeshape)
 *   at that time (java.time).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.iakovlev.timeshape.TimeZoneEngine;

public class StandInServer {
    public static final int PORT = 8089;

    private final HttpServer http;
    private final File models;

    public StandInServer(int port, File models) throws IOException {
        this.models = models;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serveModel);
        http.createContext("/timezone/", this::serveTimezone);
    }

    private static TimeZoneEngine zones;

    private static synchronized TimeZoneEngine zones() {
        if (zones == null) {
            zones = TimeZoneEngine.initialize();
        }
        return zones;
    }

    private void serveTimezone(HttpExchange exchange) throws IOException {
        List<Double> numbers = new ArrayList<>();
        Matcher number = Pattern.compile("=(-?[0-9.]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        while (number.find()) {
            numbers.add(Double.parseDouble(number.group(1)));
        }
        Optional<ZoneId> zone = numbers.size() < 3 ? Optional.empty() : zones().query(numbers.get(0), numbers.get(1));
        if (!zone.isPresent()) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        int seconds = zone.get().getRules().getOffset(Instant.ofEpochMilli(numbers.get(2).longValue())).getTotalSeconds();
        respond(exchange, 200, String.format(Locale.US, "{\"gmtOffset\": %s}", seconds % 3600 == 0
                ? String.valueOf(seconds / 3600) : String.valueOf(seconds / 3600.0)).getBytes("UTF-8"));
    }

    /** Starts serving a folder of model files on localhost. */
    public static StandInServer start(int port, File models) throws IOException {
        StandInServer server = new StandInServer(port, models);
        // loading the zones takes a few seconds: done before the first request
        zones();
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
