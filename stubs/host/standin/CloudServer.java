// Stand-in for the vendor cloud (its three hosts cannot be had here): a small HTTP server on
// 127.0.0.1 that serves the account, trainings, version, exercise and event routes the app calls,
// and stores what it is sent. Its users and trainings come from cloud-data.json beside it.
// Run alone: mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.CloudServer
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {

    /** One stored exercise with what was pushed to it. */
    public static class StoredExercise {
        public final String id;
        public final JsonObject data;
        public final List<Map<String, byte[]>> packs = new ArrayList<>();
        public final List<JsonObject> events = new ArrayList<>();

        StoredExercise(String id, JsonObject data) {
            this.id = id;
            this.data = data;
        }
    }

    private final JsonObject store;
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Map<String, StoredExercise> exercises = new LinkedHashMap<>();
    private final List<JsonObject> applianceEvents = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;

    public CloudServer() {
        InputStream in = CloudServer.class.getResourceAsStream("cloud-data.json");
        store = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Starts on the given port (0 picks a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<StoredExercise> exercises() {
        return new ArrayList<>(exercises.values());
    }

    public synchronized List<JsonObject> applianceEvents() {
        return new ArrayList<>(applianceEvents);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        try {
            switch (path) {
                case "/dev/user/account":
                    login(exchange, json(body).getAsJsonObject("data").getAsJsonObject("user"));
                    break;
                case "/trainings/user": {
                    JsonObject user = tokens.get(exchange.getRequestHeaders().getFirst("atoken"));
                    if (user == null) {
                        reply(exchange, 401, error(2, "Not logged in"));
                    } else {
                        reply(exchange, 200, wrap(user.get("trainings")));
                    }
                    break;
                }
                case "/version.json":
                    reply(exchange, 200, store.get("version"));
                    break;
                case "/v4/exercise/add":
                    if (authorized(exchange)) {
                        String id = "ex" + nextId++;
                        exercises.put(id, new StoredExercise(id, json(body).getAsJsonObject("data")));
                        reply(exchange, 200, ids(id));
                    }
                    break;
                case "/v4/exercise/push":
                    if (authorized(exchange)) {
                        Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                        StoredExercise exercise = exercises.get(text(parts.get("exercise_id")));
                        if (exercise == null) {
                            reply(exchange, 200, ids());
                        } else {
                            exercise.packs.add(parts);
                            reply(exchange, 200, ids("p" + nextId++));
                        }
                    }
                    break;
                case "/v4/exercise/event":
                    if (authorized(exchange)) {
                        JsonObject event = json(body).getAsJsonObject("data");
                        StoredExercise exercise = exercises.get(event.has("exercise_id") ? event.get("exercise_id").getAsString() : null);
                        if (exercise == null) {
                            reply(exchange, 200, ids());
                        } else {
                            exercise.events.add(event);
                            reply(exchange, 200, ids("ev" + nextId++));
                        }
                    }
                    break;
                case "/v4/appliance/event":
                    if (authorized(exchange)) {
                        applianceEvents.add(json(body).getAsJsonObject("data"));
                        reply(exchange, 200, ids("ae" + nextId++));
                    }
                    break;
                default:
                    reply(exchange, 404, error(404, "No route " + path));
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, error(400, String.valueOf(e.getMessage())));
        }
    }

    private void login(HttpExchange exchange, JsonObject login) throws IOException {
        for (JsonElement e : store.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject();
            if (user.get("email").getAsString().equals(login.get("email").getAsString())
                    && user.get("password").getAsString().equals(login.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user);
                JsonObject data = new JsonObject();
                for (String key : new String[]{"id", "email", "firstname", "lastname"}) data.add(key, user.get(key));
                exchange.getResponseHeaders().add("Token", token);
                reply(exchange, 200, wrap(data));
                return;
            }
        }
        reply(exchange, 200, error(1, "Wrong e-mail or password"));
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (tokens.containsKey(exchange.getRequestHeaders().getFirst("Token"))) return true;
        reply(exchange, 401, error(2, "Not logged in"));
        return false;
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject wrap(JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        return o;
    }

    private static JsonObject ids(String... ids) {
        JsonArray array = new JsonArray();
        for (String id : ids) array.add(id);
        JsonObject o = wrap(array);
        o.addProperty("ok", ids.length > 0);
        return o;
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("errorcode", code);
        o.addProperty("error", message);
        return o;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so binary parts survive the split.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new LinkedHashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt < 0) continue;
            String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
            String content = part.substring(split + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        String url = new CloudServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud stand-in at " + url + " (set -Dstella.cloud.url=" + url + ")");
    }
}
