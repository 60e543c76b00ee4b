// Stand-in for the web dashboard server: a small HTTP server on 127.0.0.1 that keeps linked servers,
// uploaded item icons, the count of uploaded transactions, and queued drafts in memory, and answers the mod's requests.
package host.dashboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class DashboardServer implements AutoCloseable {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private record Draft(String updatedAt, JsonElement content) {
    }

    private static final class Linked {
        final String token;
        final String claimCode;
        final Map<String, String> manifest = new TreeMap<>();
        final Map<String, String> icons = new TreeMap<>();
        int transactions;
        final List<String> acknowledged = new ArrayList<>();

        Linked(String token, String claimCode) {
            this.token = token;
            this.claimCode = claimCode;
        }
    }

    private final HttpServer http;
    private final Map<String, Linked> servers = new LinkedHashMap<>();
    private final Map<String, Draft> drafts = new TreeMap<>();

    private DashboardServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on a free port of 127.0.0.1. */
    public static DashboardServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DashboardServer server = new DashboardServer(http);
        http.createContext("/api/mod/", server::handle);
        http.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Points the mod's link file (dashboard.json in its config dir) at this server, keeping any link it holds. */
    public void pointLinkFile(Path configDir) throws IOException {
        Path file = configDir.resolve("dashboard.json");
        JsonObject json = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        json.addProperty("url", url());
        Files.createDirectories(configDir);
        Files.writeString(file, GSON.toJson(json));
    }

    /** Queues a draft: a .json file is sent as JSON, any other file as text (TOML). Returns its timestamp. */
    public synchronized String draft(String kind, Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8);
        JsonElement content = file.toString().endsWith(".json") ? JsonParser.parseString(text) : new JsonPrimitive(text);
        String updatedAt = Instant.now().toString();
        drafts.put(kind, new Draft(updatedAt, content));
        return updatedAt;
    }

    /** The host's console verbs: "dashboard" prints what it holds, "draft <kind> <file>" queues a draft. */
    public void verb(String[] words) {
        if (words[0].equals("dashboard")) {
            System.out.println(describe());
            return;
        }
        try {
            System.out.println("[Dashboard] Queued the " + words[1] + " draft of " + draft(words[1], Path.of(words[2])));
        } catch (IOException e) {
            System.out.println("[Dashboard] Could not read " + words[2] + ": " + e);
        }
    }

    /** What the dashboard holds, one fact a line. */
    public synchronized String describe() {
        StringBuilder out = new StringBuilder("Dashboard at " + url() + ": " + servers.size() + " linked server(s)\n");
        servers.forEach((id, s) -> out.append("server ").append(id).append(" (claim code ").append(s.claimCode).append(")\n")
                .append("  icons (").append(s.icons.size()).append("): ").append(String.join(", ", s.icons.keySet())).append('\n')
                .append("  transactions: ").append(s.transactions).append('\n')
                .append("  acknowledged: ").append(String.join(", ", s.acknowledged)).append('\n'));
        out.append("pending drafts:");
        drafts.forEach((kind, d) -> out.append(' ').append(kind).append('@').append(d.updatedAt()));
        return out.toString();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/api/mod/link")) {
                    answer = link();
                } else {
                    Linked server = servers.get(body.has("serverId") ? body.get("serverId").getAsString() : "");
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    if (server == null || !("Bearer " + server.token).equals(auth)) {
                        status = 401;
                        answer = error("unknown server or wrong token");
                    } else {
                        answer = switch (path) {
                            case "/api/mod/icons/manifest" -> manifest(server, body);
                            case "/api/mod/icons/upload" -> upload(server, body);
                            case "/api/mod/transactions/upload" -> transactions(server, body);
                            case "/api/mod/sync" -> sync();
                            case "/api/mod/ack" -> ack(server, body);
                            default -> null;
                        };
                        if (answer == null) {
                            status = 404;
                            answer = error("no such endpoint: " + path);
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = error("bad request: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject link() {
        String id = "server-" + (servers.size() + 1);
        String code = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        Linked server = new Linked(UUID.randomUUID().toString(), code);
        servers.put(id, server);
        JsonObject answer = new JsonObject();
        answer.addProperty("serverId", id);
        answer.addProperty("token", server.token);
        answer.addProperty("claimCode", code);
        return answer;
    }

    /** Remembers the manifest and answers the ids whose icon it lacks or holds in another version. */
    private static JsonObject manifest(Linked server, JsonObject body) {
        server.manifest.clear();
        JsonArray missing = new JsonArray();
        for (Map.Entry<String, JsonElement> icon : body.getAsJsonObject("icons").entrySet()) {
            server.manifest.put(icon.getKey(), icon.getValue().getAsString());
            if (!icon.getValue().getAsString().equals(server.icons.get(icon.getKey()))) {
                missing.add(icon.getKey());
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("missing", missing);
        return answer;
    }

    /** Keeps each uploaded icon that is in the manifest and whose bytes match its hash. */
    private static JsonObject upload(Linked server, JsonObject body) {
        int stored = 0;
        for (JsonElement element : body.getAsJsonArray("icons")) {
            JsonObject icon = element.getAsJsonObject();
            String id = icon.get("id").getAsString();
            String hash = icon.get("hash").getAsString();
            byte[] png = Base64.getDecoder().decode(icon.get("png").getAsString());
            if (hash.equals(server.manifest.get(id)) && hash.equals(sha256(png).substring(0, hash.length()))) {
                server.icons.put(id, hash);
                stored++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", stored);
        return answer;
    }

    private static JsonObject transactions(Linked server, JsonObject body) {
        JsonArray records = body.getAsJsonArray("records");
        for (JsonElement record : records) {
            record.getAsJsonObject(); // a record that is not an object makes a bad request
            server.transactions++;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", records.size());
        return answer;
    }

    private JsonObject sync() {
        JsonObject pending = new JsonObject();
        drafts.forEach((kind, d) -> {
            JsonObject draft = new JsonObject();
            draft.addProperty("updatedAt", d.updatedAt());
            draft.add("content", d.content());
            pending.add(kind, draft);
        });
        JsonObject answer = new JsonObject();
        answer.add("drafts", pending);
        return answer;
    }

    /** A draft stops being pending once the version it was sent in is acknowledged. */
    private JsonObject ack(Linked server, JsonObject body) {
        for (Map.Entry<String, JsonElement> applied : body.getAsJsonObject("applied").entrySet()) {
            String at = applied.getValue().getAsString();
            server.acknowledged.add(applied.getKey() + "@" + at);
            Draft draft = drafts.get(applied.getKey());
            if (draft != null && draft.updatedAt().equals(at)) {
                drafts.remove(applied.getKey());
            }
        }
        return new JsonObject();
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
