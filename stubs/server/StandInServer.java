/*
 * Stand-in for the app's own servers, which can't be had here, run on this machine (the app's
 * settings point at http://localhost:8089/). It serves:
 * - the models server: GET /<group>/<file> answers the model file <file> of a folder (the same
 *   files as the app's assets, plus any newer one put there), including versions/updates-index.json.
 * - the timezone service (/timezone/...): the numbers of the query are a latitude, a longitude and
 *   a time in milliseconds; it answers {"gmtOffset": hours} for the zone of that place (timeshape)
 *   at that time (java.time).
 * - the sync service (/astronobel/{charts,chats,products}/sync): for the user named by the ID token
 *   of the local sign-in stand-in ("Bearer local:<e-mail>"), it keeps the newest copy of each sent
 *   item and answers with the items changed since the client's lastSync.
 * - the famous people's charts: GET /famous/<name>.astromate answers the file of that name in
 *   stubs/server/famous (written by src/test/java/tools/FamousData.java).
 * - the chat completions service (/v1/chat/completions, OpenAI's wire format): it does not check
 *   the key, and answers each request with a reply made from that request's own messages.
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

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
        http.createContext("/astronobel/charts/sync", exchange -> serveSync(exchange, "charts", "name"));
        http.createContext("/astronobel/chats/sync", exchange -> serveSync(exchange, "chats", "id"));
        http.createContext("/astronobel/products/sync", exchange -> serveSync(exchange, "products", "name"));
        http.createContext("/v1/chat/completions", this::serveCompletion);
        http.createContext("/famous/", exchange -> serveFile(exchange, new File("stubs/server/famous")));
    }

    private void serveCompletion(HttpExchange exchange) throws IOException {
        JsonArray messages = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("messages");
        String question = "";
        for (JsonElement message : messages) {
            if ("user".equals(message.getAsJsonObject().get("role").getAsString())) {
                question = message.getAsJsonObject().get("content").getAsString();
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("role", "assistant");
        reply.addProperty("content", "You asked: " + question + " (" + messages.size() + " messages, the first: "
                + messages.get(0).getAsJsonObject().get("content").getAsString() + ")");
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", reply);
        choice.addProperty("finish_reason", "stop");
        JsonArray choices = new JsonArray();
        choices.add(choice);
        // The answer has only id, created and choices; OpenAI's service also sends object, model
        // and usage, so a client that reads those fields gets nothing from this stub.
        JsonObject answer = new JsonObject();
        answer.addProperty("id", "stand-in-" + System.nanoTime());
        answer.addProperty("created", System.currentTimeMillis() / 1000);
        answer.add("choices", choices);
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Kind (charts, chats, products), then user, then item key: the newest copy of each item. */
    private final Map<String, Map<String, Map<String, JsonObject>>> synced = new HashMap<>();

    private synchronized void serveSync(HttpExchange exchange, String kind, String keyField) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod()) || auth == null || !auth.startsWith("Bearer local:")) {
            respond(exchange, 401, new byte[0]);
            return;
        }
        String user = auth.substring("Bearer local:".length());
        Matcher since = Pattern.compile("lastSync=(-?[0-9]+)").matcher(String.valueOf(exchange.getRequestURI().getQuery()));
        long lastSync = since.find() ? Long.parseLong(since.group(1)) : 0;
        Map<String, JsonObject> items = synced.computeIfAbsent(kind, k -> new HashMap<>()).computeIfAbsent(user, u -> new HashMap<>());
        for (JsonElement sent : JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonArray()) {
            JsonObject item = sent.getAsJsonObject();
            JsonObject kept = items.get(item.get(keyField).getAsString());
            if (kept == null || updated(item) >= updated(kept)) {
                items.put(item.get(keyField).getAsString(), item);
            }
        }
        JsonArray changed = new JsonArray();
        for (JsonObject item : items.values()) {
            if (updated(item) >= lastSync) {
                changed.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("username", user);
        answer.add(kind, changed);
        respond(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static long updated(JsonObject item) {
        return item.has("lastUpdated") ? item.get("lastUpdated").getAsLong() : 0;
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
        serveFile(exchange, models);
    }

    private static void serveFile(HttpExchange exchange, File folder) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        File file = new File(folder, path[path.length - 1]);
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
}
