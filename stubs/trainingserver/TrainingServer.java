/*
 * Stand-in for the training server (a Tastypie-style REST API), which can't be had here. It serves
 * only the calls the app makes, on data loaded from the class path resource /trainingserver/seed.json:
 *   POST /login/, POST /get_log/, GET and POST /api/v1/{model}/, PUT and DELETE /api/v1/{model}/{id}/.
 * Rows are kept in a flat form (references as online ids, lists of references as arrays of ids);
 * list responses expand each reference into a nested object holding the referenced row's own fields.
 */
package trainingserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TrainingServer {

    private static final String SEED = "/trainingserver/seed.json";
    private static final List<String> MODELS = List.of(
            "assessment", "language", "trainer", "district", "partner", "mediator", "question", "training", "score");
    /** Reference fields of each model: field name to referenced model; a trailing '*' marks a list. */
    private static final Map<String, Map<String, String>> REFS = Map.of(
            "trainer", Map.of("language", "language"),
            "mediator", Map.of("district", "district", "partner", "partner"),
            "question", Map.of("language", "language", "assessment", "assessment"),
            "training", Map.of("facilitator", "trainer", "trainer", "trainer*", "participants", "mediator*",
                    "assessment", "assessment", "partner", "partner", "language", "language"),
            "score", Map.of("participant", "mediator", "training", "training", "question", "question"));
    /** Models the change log carries, with the entry_table name the app expects. */
    private static final Map<String, String> LOG_TABLES = Map.of(
            "district", "District", "language", "Language", "partner", "Partner", "assessment", "Assessment",
            "question", "Question", "trainer", "Trainer", "mediator", "Animator");
    private static final Pattern API_PATH = Pattern.compile("/api/v1/([a-z_]+)(?:/(\\d+))?");

    private record Reply(int status, JsonElement body) {}

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, TreeMap<Integer, JsonObject>> tables = new HashMap<>();
    private final Map<String, Integer> nextId = new HashMap<>();
    private final Map<String, JsonObject> users = new HashMap<>();   // username -> {password, trainer}
    private final Map<String, String> keys = new HashMap<>();        // username -> api key
    private final List<JsonObject> log = new ArrayList<>();
    private long logPosition;
    private final HttpServer server;

    private TrainingServer(int port) throws IOException {
        JsonObject seed;
        try (InputStream in = TrainingServer.class.getResourceAsStream(SEED)) {
            if (in == null) throw new IllegalStateException("seed not on the class path: " + SEED);
            seed = JsonParser.parseReader(new InputStreamReader(in, UTF_8)).getAsJsonObject();
        }
        for (JsonElement u : array(seed.get("users"))) {
            users.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject());
        }
        for (String model : MODELS) {
            TreeMap<Integer, JsonObject> table = new TreeMap<>();
            for (JsonElement e : array(seed.get(model))) {
                JsonObject row = normalize(model, e.getAsJsonObject(), true);
                table.put(row.get("online_id").getAsInt(), row);
            }
            tables.put(model, table);
            nextId.put(model, table.isEmpty() ? 1 : table.lastKey() + 1);
        }
        for (JsonElement e : array(seed.get("log"))) {
            log.add(e.getAsJsonObject());
            logPosition = Math.max(logPosition, stampOf(e.getAsJsonObject()));
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one) with a fresh copy of the seed data. */
    public static TrainingServer start(int port) {
        try {
            TrainingServer s = new TrainingServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stops at once and frees the port. */
    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws InterruptedException {
        TrainingServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Training server stand-in listening on port " + s.port());
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
            reply = route(ex, body);
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException
                 | UnsupportedOperationException e) {
            reply = error(400, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            reply = error(500, e.toString());
        }
        byte[] out = gson.toJson(reply.body()).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply.status(), out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private Reply route(HttpExchange ex, String body) {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        if (method.equals("POST") && path.equals("/login")) return login(form(body));
        if (method.equals("POST") && path.equals("/get_log")) return getLog(form(body));
        Matcher m = API_PATH.matcher(path);
        if (!m.matches() || !tables.containsKey(m.group(1))) return error(404, "not found");
        String model = m.group(1);
        if (m.group(2) == null && method.equals("GET")) return list(model, form(ex.getRequestURI().getRawQuery()));
        if (m.group(2) == null && method.equals("POST")) {
            // Writes are checked only against the Authorization header and list reads only against
            // the username and api_key parameters, while Tastypie's ApiKeyAuthentication accepts
            // either form on any request.
            if (headerUser(ex) == null) return error(401, "unauthorized");
            return create(model, object(body));
        }
        if (m.group(2) != null && (method.equals("PUT") || method.equals("DELETE"))) {
            if (headerUser(ex) == null) return error(401, "unauthorized");
            int id = Integer.parseInt(m.group(2));
            return method.equals("PUT") ? update(model, id, object(body)) : delete(model, id);
        }
        return error(404, "not found");
    }

    // ---- calls ----

    private Reply login(Map<String, String> f) {
        String username = f.get("username");
        JsonObject user = username == null ? null : users.get(username);
        if (user == null || !user.get("password").getAsString().equals(f.get("password"))) {
            return error(401, "invalid username or password");
        }
        String key = keys.computeIfAbsent(username, u -> newKey());
        int trainerId = user.get("trainer").getAsInt();
        JsonObject trainer = tables.get("trainer").get(trainerId);
        JsonObject r = new JsonObject();
        r.addProperty("ApiKey", key);
        r.addProperty("timestamp", stamp(logPosition));
        r.addProperty("TrainerId", trainerId);
        r.addProperty("trainer_name", trainer != null && trainer.has("name") ? trainer.get("name").getAsString() : "");
        return new Reply(200, r);
    }

    private Reply getLog(Map<String, String> f) {
        String key = f.get("ApiKey");
        if (key == null || !keys.containsValue(key)) return error(401, "unauthorized");
        String since = f.getOrDefault("timestamp", "").trim();
        long after = since.isEmpty() ? 0 : Long.parseLong(since);
        JsonArray out = new JsonArray();
        for (JsonObject entry : log) {
            if (stampOf(entry) > after) out.add(entry.deepCopy());
        }
        return new Reply(200, out);
    }

    private Reply list(String model, Map<String, String> q) {
        String user = q.get("username");
        if (user == null || q.get("api_key") == null || !q.get("api_key").equals(keys.get(user))) {
            return error(401, "unauthorized");
        }
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        if (limit < 0 || offset < 0) throw new IllegalArgumentException("negative limit or offset");
        List<JsonObject> rows = new ArrayList<>(tables.get(model).values());
        int from = Math.min(offset, rows.size());
        int to = limit == 0 ? rows.size() : (int) Math.min(rows.size(), (long) from + limit);
        JsonArray objects = new JsonArray();
        for (JsonObject row : rows.subList(from, to)) objects.add(expand(model, row));
        // Tastypie's list meta also holds next and previous page links, which are not given here.
        JsonObject meta = new JsonObject();
        meta.addProperty("limit", limit);
        meta.addProperty("offset", offset);
        meta.addProperty("total_count", rows.size());
        JsonObject r = new JsonObject();
        r.add("meta", meta);
        r.add("objects", objects);
        return new Reply(200, r);
    }

    private Reply create(String model, JsonObject in) {
        JsonObject row = new JsonObject();
        row.addProperty("online_id", 0);   // keeps online_id as the first field
        normalize(model, in, true).entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
        int id = nextId.merge(model, 1, Integer::sum) - 1;
        row.addProperty("online_id", id);
        tables.get(model).put(id, row);
        addLog(model, 1, id, row);
        return idReply(201, id);
    }

    private Reply update(String model, int id, JsonObject in) {
        JsonObject row = tables.get(model).get(id);
        if (row == null) return error(404, "no " + model + " " + id);
        normalize(model, in, false).entrySet().forEach(e -> row.add(e.getKey(), e.getValue()));
        row.addProperty("online_id", id);
        addLog(model, 0, id, row);
        return idReply(200, id);
    }

    private Reply delete(String model, int id) {
        if (tables.get(model).remove(id) == null) return error(404, "no " + model + " " + id);
        addLog(model, -1, id, null);
        // A JSON string, not an object: the app declares genericDelete's result as String, and
        // Gson cannot read an object into a String.
        return new Reply(200, new JsonPrimitive("deleted " + model + " " + id));
    }

    // ---- data helpers ----

    /** Copy of a row with every reference turned into an online id (0 when absent), lists into id arrays. */
    private static JsonObject normalize(String model, JsonObject in, boolean fillMissing) {
        JsonObject out = in.deepCopy();
        // Mediator.saveToDB loops over assigned_villages, so a stored mediator always has the list.
        if (fillMissing && model.equals("mediator") && !out.has("assigned_villages")) {
            out.add("assigned_villages", new JsonArray());
        }
        for (Map.Entry<String, String> ref : REFS.getOrDefault(model, Map.of()).entrySet()) {
            JsonElement v = out.get(ref.getKey());
            if (v == null && !fillMissing) continue;
            if (ref.getValue().endsWith("*")) {
                JsonArray ids = new JsonArray();
                for (JsonElement e : array(v)) ids.add(idOf(e));
                out.add(ref.getKey(), ids);
            } else {
                out.addProperty(ref.getKey(), idOf(v));
            }
        }
        return out;
    }

    private static int idOf(JsonElement e) {
        if (e != null && e.isJsonObject()) e = e.getAsJsonObject().get("online_id");
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** A row as the list calls give it: each reference expanded to the referenced row's own fields. */
    private JsonObject expand(String model, JsonObject row) {
        JsonObject out = row.deepCopy();
        for (Map.Entry<String, String> ref : REFS.getOrDefault(model, Map.of()).entrySet()) {
            String target = ref.getValue().replace("*", "");
            if (ref.getValue().endsWith("*")) {
                JsonArray nested = new JsonArray();
                for (JsonElement e : array(row.get(ref.getKey()))) nested.add(summary(target, e.getAsInt()));
                out.add(ref.getKey(), nested);
            } else {
                out.add(ref.getKey(), summary(target, idOf(row.get(ref.getKey()))));
            }
        }
        return out;
    }

    /** The referenced row without its own references, or just {online_id} when there is no such row. */
    private JsonObject summary(String model, int id) {
        JsonObject row = tables.get(model).get(id);
        JsonObject out = row == null ? new JsonObject() : row.deepCopy();
        REFS.getOrDefault(model, Map.of()).keySet().forEach(out::remove);
        out.addProperty("online_id", id);
        return out;
    }

    private void addLog(String model, int action, int id, JsonObject data) {
        String table = LOG_TABLES.get(model);
        if (table == null) return;
        JsonObject meta = new JsonObject();
        meta.addProperty("entry_table", table);
        meta.addProperty("action", action);
        meta.addProperty("timestamp", stamp(++logPosition));
        JsonObject entry = new JsonObject();
        entry.add("log", meta);
        entry.addProperty("online_id", id);
        entry.add("data", data == null ? JsonNull.INSTANCE : data.deepCopy());
        log.add(entry);
    }

    // ---- small helpers ----

    private static String stamp(long position) {
        return String.format("%010d", position);
    }

    private static long stampOf(JsonObject entry) {
        return Long.parseLong(entry.getAsJsonObject("log").get("timestamp").getAsString());
    }

    private String newKey() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The user named by an "Authorization: ApiKey user:key" header whose key matches, else null. */
    private String headerUser(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("ApiKey ") || h.lastIndexOf(':') < 0) return null;
        String user = h.substring(7, h.lastIndexOf(':')).trim();
        String key = h.substring(h.lastIndexOf(':') + 1).trim();
        return key.equals(keys.get(user)) ? user : null;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8),
                    URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static JsonObject object(String body) {
        JsonElement e = JsonParser.parseString(body);
        if (!e.isJsonObject()) throw new IllegalArgumentException("body is not a JSON object");
        return e.getAsJsonObject();
    }

    private static JsonArray array(JsonElement e) {
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static Reply idReply(int status, int id) {
        JsonObject r = new JsonObject();
        r.addProperty("online_id", id);
        return new Reply(status, r);
    }

    private static Reply error(int status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("error", message);
        return new Reply(status, r);
    }
}
