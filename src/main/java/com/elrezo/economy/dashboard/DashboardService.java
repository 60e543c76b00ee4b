/*
 * Keeps this server's link to the web dashboard and runs three request flows: linking, which
 * stores the server id and token the dashboard returns; syncing, which fetches drafts and then
 * checks and writes them on the server thread; and acknowledging which draft versions are live.
 * onServerTick also schedules uploads of the item id list and the transaction store through the
 * icon and transaction sync helpers. No new upload starts while the uploading flag is set. The
 * Link record is replaced whole rather than changed, so each task captures one consistent url, id
 * and token.
 */
package com.elrezo.economy.dashboard;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.shop.ShopService;
import com.elrezo.economy.util.AtomicFiles;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Links this server to the web dashboard, applies the drafts edited there and uploads item icons
 * and transaction logs. The dashboard's address, the server id and the token it hands out are kept
 * in dashboard.json in the config dir. Network work runs on one worker thread; every callback runs
 * once on the server thread, also on failure.
 */
public class DashboardService {

    /**
     * Used when the link file is missing, cannot be read, or has no url member.
     */
    private static final String DEFAULT_URL = "http://127.0.0.1:8787";
    /** Ticks between two icon and transaction uploads (five minutes). */
    private static final int UPLOAD_INTERVAL_TICKS = 6_000;
    /**
     * Pretty printing keeps dashboard.json readable. This builder does not serialize nulls, so an
     * unlinked Link is written with only its url.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path configDir;
    private final Path linkFile;
    private final DashboardIconSync iconSync;
    private final DashboardTransactionSync transactionSync;
    /**
     * One client serves every request. Its 10-second connect limit is separate from the 60-second
     * per-request timeout set in post.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Created on the first submit and set back to null by shutdown. It is only touched inside the
     * synchronized submit and shutdown.
     */
    private ExecutorService worker;
    /**
     * Volatile and replaced whole; each method copies it to a local once and uses that copy
     * throughout.
     */
    private volatile Link link;
    private volatile Instant lastSync;
    private volatile String lastSyncNote;
    /**
     * When set, the next tick uploads without waiting for the interval counter.
     */
    private volatile boolean uploadDue;
    /**
     * Set on the server thread before a task is handed over, and cleared by the worker when the
     * task ends or by the rejection handler.
     */
    private volatile boolean uploading;
    /**
     * Only onServerTick reads and writes this counter.
     */
    private int ticksSinceUpload;

    public DashboardService(Path configDir) {
        this.configDir = configDir;
        this.linkFile = configDir.resolve("dashboard.json");
        this.iconSync = new DashboardIconSync(configDir.resolve("data").resolve("dashboard_icons.json"));
        this.transactionSync = new DashboardTransactionSync(configDir.resolve("data").resolve("dashboard_transactions.json"));
        // Reading the link here also creates dashboard.json, without a link, on the first start.
        this.link = readLink();
    }

    public void onServerStarted() {
        // The first linked tick after start then uploads at once instead of waiting the full
        // interval.
        uploadDue = true;
    }

    /** Starts the icon and transaction uploads after the start, a link or a sync, and then every interval. */
    public void onServerTick(MinecraftServer server) {
        Link current = link;
        if (!current.linked() || uploading) {
            return;
        }
        // The counter advances only when no upload is due. Example: counting from 0 after a reset,
        // the 6000th call reaches 6000 and goes on to upload. With uploadDue set, the check
        // short-circuits and the counter is not touched.
        if (!uploadDue && ++ticksSinceUpload < UPLOAD_INTERVAL_TICKS) {
            return;
        }
        uploadDue = false;
        ticksSinceUpload = 0;
        EconomyService economy = MiguelEconomy.getEconomyService();
        // Item ids are collected on the server thread; the worker gets only this list of strings.
        List<String> itemIds = new ArrayList<>();
        for (class_2960 id : RegistryCompat.itemIds()) {
            itemIds.add(id.toString());
        }
        uploading = true;
        submit(() -> {
            try {
                String target = current.url() + "#" + current.serverId();
                DashboardIconSync.Result icons = iconSync.run(itemIds, current.serverId(), target,
                        (path, body) -> post(current, path, body));
                DashboardTransactionSync.Result transactions = transactionSync.run(economy.getTransactionStore(),
                        current.serverId(), target, (path, body) -> post(current, path, body));
                if (icons.worthLogging()) log(icons.problem(), icons.message());
                if (transactions.worthLogging()) log(transactions.problem(), transactions.message());
                // The sync time is recorded only when neither helper reports a problem. The note
                // is the icon message, followed by the transaction message when that one is not
                // null.
                if (!icons.problem() && !transactions.problem()) {
                    markSynced(icons.message() + (transactions.message() == null ? "" : " " + transactions.message()));
                }
            } finally {
                // Cleared in finally, so an exception from either helper still lets later uploads
                // start. The second runnable clears the flag when the worker refuses the task.
                uploading = false;
            }
        }, () -> uploading = false);
    }

    /**
     * shutdownNow interrupts a request in flight. Because the field is nulled, a later submit
     * starts a fresh worker.
     */
    public synchronized void shutdown() {
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    /** The link file is read again, so an address the admin changed takes effect on /eco reload. */
    public void onConfigReloaded(MinecraftServer server) {
        // An unreadable file yields an unlinked default, and onServerTick then skips uploads until
        // the server is linked again.
        link = readLink();
    }

    public void startLinkAsync(MinecraftServer server, Consumer<DashboardResult> callback) {
        Link current = link;
        submit(server, callback, () -> {
            try {
                JsonObject body = new JsonObject();
                body.add("itemData", ItemDataCompat.capability());
                // The link request uses a Link with no token, so post sends no Authorization
                // header.
                JsonObject answer = post(new Link(current.url(), null, null), "/api/mod/link", body);
                // If the answer lacks serverId or token, get returns null and the call throws. The
                // catch below reports the failure and nothing is written.
                Link linked = new Link(current.url(), answer.get("serverId").getAsString(), answer.get("token").getAsString());
                // The file is written before the field is switched, so a failed write leaves the
                // old link in memory.
                writeLink(linked);
                link = linked;
                // Queues an upload for the next tick now that the server is linked.
                uploadDue = true;
                // claimCode is optional; without it, the message leaves out the code step.
                String code = answer.has("claimCode") ? answer.get("claimCode").getAsString() : null;
                return DashboardResult.done("Linked to the dashboard at " + linked.url() + " as server "
                        + linked.serverId() + "." + (code == null ? "" : " To finish, enter the code " + code
                        + " on the dashboard.") + " Then edit drafts there and run /eco dashboard sync.");
            } catch (Exception e) {
                return DashboardResult.failed("Could not link to the dashboard at " + current.url() + ": " + describe(e));
            }
        });
    }

    /**
     * Fetches the pending drafts and, on the server thread, checks every one before writing any.
     * With fromReload set an unlinked server answers a quiet, unchanged success.
     */
    public void syncConfigAsync(MinecraftServer server, boolean fromReload, Consumer<DashboardResult> callback) {
        Link current = link;
        // Even this early answer goes through server.execute, so the callback runs on the server
        // thread.
        if (!current.linked()) {
            server.execute(() -> callback.accept(fromReload
                    ? DashboardResult.done("This server is not linked to a dashboard.")
                    : DashboardResult.failed(notLinked())));
            return;
        }
        // Set before the fetch, so an upload is queued whether or not the sync succeeds.
        uploadDue = true;
        submit(() -> {
            JsonObject drafts;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("serverId", current.serverId());
                JsonObject answer = post(current, "/api/mod/sync", body);
                // A missing or non-object drafts member counts as no drafts, which ends in "No new
                // dashboard drafts."
                drafts = answer.has("drafts") && answer.get("drafts").isJsonObject() ? answer.getAsJsonObject("drafts") : new JsonObject();
            } catch (Exception e) {
                server.execute(() -> callback.accept(DashboardResult.failed("Dashboard sync failed: " + describe(e))));
                return;
            }
            // Checking and writing run on the server thread, where the shop and NPC services are
            // handed the server.
            server.execute(() -> {
                DashboardResult result;
                try {
                    result = applyDrafts(drafts, server);
                } catch (RuntimeException e) {
                    // Only unchecked exceptions reach here; applyDrafts turns its own checked
                    // failures into failed results.
                    result = DashboardResult.failed("Dashboard sync failed: " + describe(e));
                }
                if (result.isSuccess()) markSynced(result.getMessage());
                callback.accept(result);
            });
        }, workerDown(server, callback));
    }

    /** Tells the dashboard which draft versions are now live; null timestamps are left out. */
    public void acknowledgeAppliedAsync(MinecraftServer server, String configAt, String shopAt, String npcAt,
                                        String balanceAt, Map<String, String> addons, Consumer<DashboardResult> callback) {
        Link current = link;
        // The LinkedHashMap keeps the order config, shop, npc, balances, then the addons. Each
        // addon key gets the "addon:" prefix that the draft keys use.
        Map<String, String> versions = new LinkedHashMap<>();
        versions.put("config", configAt);
        versions.put("shop", shopAt);
        versions.put("npc", npcAt);
        versions.put("balances", balanceAt);
        addons.forEach((id, at) -> versions.put("addon:" + id, at));
        JsonObject applied = new JsonObject();
        // If every timestamp is null, the request is still sent with an empty applied object.
        versions.forEach((kind, at) -> {
            if (at != null) applied.addProperty(kind, at);
        });
        submit(server, callback, () -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("serverId", current.serverId());
                body.add("applied", applied);
                post(current, "/api/mod/ack", body);
                return DashboardResult.done("The dashboard was told the drafts are applied.");
            } catch (Exception e) {
                return DashboardResult.failed("Could not acknowledge the applied drafts: " + describe(e));
            }
        });
    }

    public DashboardResult status() {
        Link current = link;
        if (!current.linked()) {
            return DashboardResult.failed(notLinked());
        }
        return DashboardResult.done("Linked to the dashboard at " + current.url() + " as server "
                + current.serverId() + ". Last sync: " + (lastSync == null ? "never" : lastSync + " (" + lastSyncNote + ")") + ".");
    }

    // --- drafts ---------------------------------------------------------------------------------

    private DashboardResult applyDrafts(JsonObject drafts, MinecraftServer server) {
        // Returns success with changed set only when something was written. The result carries
        // each draft's updatedAt, and null for kinds that were absent.
        JsonObject config = draft(drafts, "config");
        JsonObject shop = draft(drafts, "shop");
        JsonObject npc = draft(drafts, "npc");
        JsonObject balances = draft(drafts, "balances");
        Map<String, JsonObject> addons = new LinkedHashMap<>();
        for (String key : drafts.keySet()) {
            // Example: the key "addon:abc" becomes the addon id "abc", since substring(6) drops
            // the six-character prefix. Addon keys whose value is not an object are skipped.
            if (key.startsWith("addon:") && draft(drafts, key) != null) addons.put(key.substring(6), draft(drafts, key));
        }
        // kind follows the draft being handled, so the refusal or write error names that draft.
        String kind = "config";
        try {
            // Every draft is checked before any is written, so a refused one leaves the disk as it was.
            if (config != null) checkConfig(config);
            kind = "shop";
            if (shop != null) ShopService.checkDashboardDraft(content(shop), server);
            kind = "npc";
            if (npc != null) MiguelEconomy.getNpcService().checkDashboardDraft(content(npc), server);
            kind = "balances";
            if (balances != null) checkBalances(content(balances));
            for (Map.Entry<String, JsonObject> addon : addons.entrySet()) {
                kind = "addon " + addon.getKey();
                // The id becomes a file name under addons, so it must be 1 to 64 characters drawn
                // from lowercase letters, digits, '_', '.' and '-'.
                if (!addon.getKey().matches("[a-z0-9_.-]{1,64}")) throw new IOException("invalid addon id");
                // Addon drafts are only parsed as TOML; no addon sees them at this stage.
                checkToml(addon.getValue());
            }
        } catch (Exception e) {
            return DashboardResult.failed("Dashboard " + kind + " draft refused: " + describe(e));
        }
        // Writes follow in the same order as the checks. A failure stops at that kind, and the
        // drafts already written stay on disk.
        List<String> written = new ArrayList<>();
        try {
            kind = "config";
            if (config != null) writeText(configDir.resolve("config.toml"), config, written, "config");
            kind = "shop";
            if (shop != null) {
                MiguelEconomy.getShopService().writeDashboardDraft(content(shop), server);
                written.add("shop");
            }
            kind = "npc";
            if (npc != null) {
                MiguelEconomy.getNpcService().writeDashboardDraft(content(npc), server);
                written.add("npc");
            }
            kind = "balances";
            if (balances != null) {
                writeBalances(content(balances));
                written.add("balances");
            }
            for (Map.Entry<String, JsonObject> addon : addons.entrySet()) {
                kind = "addon " + addon.getKey();
                writeText(configDir.resolve("addons").resolve(addon.getKey() + ".toml"), addon.getValue(), written, kind);
            }
        } catch (Exception e) {
            return DashboardResult.failed("Could not write the dashboard " + kind + " draft: " + describe(e));
        }
        // This happens only when no kind was present, since every present kind adds itself to
        // written.
        if (written.isEmpty()) {
            return DashboardResult.done("No new dashboard drafts.");
        }
        Map<String, String> appliedAddons = new LinkedHashMap<>();
        addons.forEach((id, d) -> appliedAddons.put(id, updatedAt(d)));
        // The only path that builds a result with changed set to true.
        return new DashboardResult(true, true, "Dashboard drafts written: " + String.join(", ", written) + ".",
                updatedAt(config), updatedAt(shop), updatedAt(npc), updatedAt(balances), appliedAddons);
    }

    /**
     * A missing member or a non-object value counts as absent, and that draft kind is skipped.
     */
    private static JsonObject draft(JsonObject drafts, String kind) {
        return drafts.has(kind) && drafts.get(kind).isJsonObject() ? drafts.getAsJsonObject(kind) : null;
    }

    /**
     * Shop, NPC and balance drafts carry a JSON object in content. Config and addon drafts carry
     * TOML text instead, read by text.
     */
    private static JsonObject content(JsonObject draft) throws IOException {
        if (!draft.has("content") || !draft.get("content").isJsonObject()) throw new IOException("the draft must be a JSON object");
        return draft.getAsJsonObject("content");
    }

    private static String text(JsonObject draft) throws IOException {
        if (!draft.has("content") || !draft.get("content").isJsonPrimitive()) throw new IOException("the draft must be TOML text");
        return draft.get("content").getAsString();
    }

    /**
     * Null when the draft is absent or has no updatedAt; acknowledgeAppliedAsync drops such nulls.
     */
    private static String updatedAt(JsonObject draft) {
        return draft != null && draft.has("updatedAt") ? draft.get("updatedAt").getAsString() : null;
    }

    /** Loads the draft from a temporary file the way config.toml is loaded, so a wrong value is refused too. */
    private void checkConfig(JsonObject draft) throws IOException {
        // The draft is written as config.toml inside a fresh directory under configDir. The
        // finally block removes both the file and the directory, even when loading throws.
        Path tempDir = Files.createTempDirectory(configDir, "dashboard-draft");
        Path temp = tempDir.resolve("config.toml");
        try {
            Files.writeString(temp, text(draft), StandardCharsets.UTF_8);
            // A throw from load is the refusal; the loaded config is discarded.
            new EconomyConfig().load(temp);
        } finally {
            Files.deleteIfExists(temp);
            Files.delete(tempDir);
        }
    }

    private static void checkToml(JsonObject draft) throws IOException {
        new TomlParser().parse(text(draft));
    }

    private static void writeText(Path file, JsonObject draft, List<String> written, String kind) throws IOException {
        Files.createDirectories(file.getParent());
        AtomicFiles.writeString(file, text(draft));
        written.add(kind);
    }

    /** A balance draft is {"balances": [{"uuid", "name", "balance"}]}, balances in raw units. */
    private static void checkBalances(JsonObject draft) throws IOException {
        // Only the array, the uuid syntax and a non-negative numeric balance are checked; the name
        // is optional.
        if (!draft.has("balances") || !draft.get("balances").isJsonArray()) {
            throw new IOException("Balance draft must include a balances array");
        }
        for (JsonElement element : draft.getAsJsonArray("balances")) {
            long balance;
            try {
                UUID.fromString(element.getAsJsonObject().get("uuid").getAsString());
                // A non-object element, a missing uuid or balance, a malformed uuid or a
                // non-numeric balance throws here. Each case is reported with the one message
                // below.
                balance = element.getAsJsonObject().get("balance").getAsLong();
            } catch (RuntimeException e) {
                throw new IOException("every balance needs a player uuid and a whole balance");
            }
            if (balance < 0L) throw new IOException("Balance cannot be negative.");
        }
    }

    private static void writeBalances(JsonObject draft) throws IOException {
        EconomyService economy = MiguelEconomy.getEconomyService();
        for (JsonElement element : draft.getAsJsonArray("balances")) {
            JsonObject entry = element.getAsJsonObject();
            String name = entry.has("name") ? entry.get("name").getAsString() : null;
            // Balances are set one at a time. A refused one throws, and the balances set before it
            // are not saved by the call below.
            EconomyService.EconomyResult result = economy.set(null, "Dashboard",
                    UUID.fromString(entry.get("uuid").getAsString()), name, entry.get("balance").getAsLong(), false);
            if (!result.isSuccess()) throw new IOException(result.getMessage());
        }
        // One save for the whole draft; the reload that follows reads balances from disk.
        economy.getBalanceStore().save();
    }

    // --- link file and HTTP ---------------------------------------------------------------------

    private record Link(String url, String serverId, String token) {
        /**
         * A link needs both id and token; a url alone is the unlinked state.
         */
        boolean linked() {
            return serverId != null && token != null;
        }
    }

    /** A missing link file is created with the default address and no link. */
    private Link readLink() {
        try {
            if (!Files.exists(linkFile)) {
                Link fresh = new Link(DEFAULT_URL, null, null);
                writeLink(fresh);
                return fresh;
            }
            JsonObject json = JsonParser.parseString(Files.readString(linkFile, StandardCharsets.UTF_8)).getAsJsonObject();
            // Absent members fall back to the default url and to no id and no token.
            return new Link(json.has("url") ? json.get("url").getAsString() : DEFAULT_URL,
                    json.has("serverId") ? json.get("serverId").getAsString() : null,
                    json.has("token") ? json.get("token").getAsString() : null);
        } catch (Exception e) {
            // Any read or parse failure is logged and treated as unlinked, and the file is left as
            // it is.
            System.err.println("[MiguelEconomy] Could not read " + linkFile + ": " + e.getMessage());
            return new Link(DEFAULT_URL, null, null);
        }
    }

    private void writeLink(Link value) throws IOException {
        JsonObject json = new JsonObject();
        json.addProperty("url", value.url());
        json.addProperty("serverId", value.serverId());
        json.addProperty("token", value.token());
        // The parent directory is created first, so writing works even when the config dir does
        // not exist yet.
        Files.createDirectories(linkFile.getParent());
        AtomicFiles.writeString(linkFile, GSON.toJson(json));
    }

    private JsonObject post(Link target, String path, JsonObject body) throws IOException, InterruptedException {
        // Trailing slashes are stripped before the path is appended. A url ending in "/" or "//"
        // still gives a single slash before "/api/mod/sync".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target.url().replaceAll("/+$", "") + path))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        // Only a linked target has a token; the link request goes out without this header.
        if (target.token() != null) request.header("Authorization", "Bearer " + target.token());
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A blank or non-object body reads as an empty object, so callers see missing members
        // rather than a parse error. A body that is not valid JSON still throws.
        JsonElement parsed = response.body().isBlank() ? new JsonObject() : JsonParser.parseString(response.body());
        JsonObject json = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        // Any status outside 200–299 throws, naming the dashboard's error member when there is
        // one. Example: 401 with {"error":"x"} gives "the dashboard answered 401 (x)".
        if (response.statusCode() / 100 != 2) {
            throw new IOException("the dashboard answered " + response.statusCode()
                    + (json.has("error") ? " (" + json.get("error").getAsString() + ")" : ""));
        }
        return json;
    }

    /** Runs the task on the worker, started again if a stop shut it down; onRejected runs when it cannot. */
    private synchronized void submit(Runnable task, Runnable onRejected) {
        try {
            if (worker == null) {
                // A daemon thread, so the worker does not keep the JVM running on its own.
                worker = Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "MiguelEconomy dashboard");
                    thread.setDaemon(true);
                    return thread;
                });
            }
            worker.execute(task);
        } catch (RuntimeException e) {
            // A task that execute refuses, for example with RejectedExecutionException, runs
            // onRejected instead, so the caller still gets an answer.
            onRejected.run();
        }
    }

    /** Runs the work on the worker and hands its result to the callback on the server thread. */
    private void submit(MinecraftServer server, Consumer<DashboardResult> callback, Supplier<DashboardResult> work) {
        submit(() -> {
            // The work runs on the worker; only the callback moves back to the server thread.
            DashboardResult result = work.get();
            server.execute(() -> callback.accept(result));
        }, workerDown(server, callback));
    }

    private static Runnable workerDown(MinecraftServer server, Consumer<DashboardResult> callback) {
        // Used as onRejected: the callback still gets a failure, on the server thread.
        return () -> server.execute(() -> callback.accept(DashboardResult.failed("The dashboard worker is not running.")));
    }

    private void markSynced(String note) {
        lastSyncNote = note;
        lastSync = Instant.now();
    }

    private static void log(boolean problem, String message) {
        (problem ? System.err : System.out).println("[MiguelEconomy] " + message);
    }

    private static String describe(Exception e) {
        // Falls back to the simple class name. A NullPointerException with no message is shown as
        // "NullPointerException".
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static String notLinked() {
        return "This server is not linked to a dashboard. Run /eco dashboard link first.";
    }

    /** The outcome of a link, sync, acknowledgement or status request. */
    public static final class DashboardResult {
        /**
         * done and failed both leave changed false, with no timestamps and an empty addon map;
         * only applyDrafts builds a changed result.
         */
        private final boolean success;
        private final boolean changed;
        private final String message;
        private final String configDraftUpdatedAt;
        private final String shopDraftUpdatedAt;
        private final String npcDraftUpdatedAt;
        private final String balanceDraftUpdatedAt;
        /**
         * Maps each addon id to its draft's updatedAt, which may be null.
         */
        private final Map<String, String> appliedAddons;

        DashboardResult(boolean success, boolean changed, String message, String configDraftUpdatedAt,
                        String shopDraftUpdatedAt, String npcDraftUpdatedAt, String balanceDraftUpdatedAt,
                        Map<String, String> appliedAddons) {
            this.success = success;
            this.changed = changed;
            this.message = message;
            this.configDraftUpdatedAt = configDraftUpdatedAt;
            this.shopDraftUpdatedAt = shopDraftUpdatedAt;
            this.npcDraftUpdatedAt = npcDraftUpdatedAt;
            this.balanceDraftUpdatedAt = balanceDraftUpdatedAt;
            this.appliedAddons = appliedAddons;
        }

        static DashboardResult done(String message) {
            return new DashboardResult(true, false, message, null, null, null, null, Map.of());
        }

        static DashboardResult failed(String message) {
            return new DashboardResult(false, false, message, null, null, null, null, Map.of());
        }

        public boolean isSuccess() { return success; }
        public boolean isChanged() { return changed; }
        public String getMessage() { return message; }
        public String getConfigDraftUpdatedAt() { return configDraftUpdatedAt; }
        public String getShopDraftUpdatedAt() { return shopDraftUpdatedAt; }
        public String getNpcDraftUpdatedAt() { return npcDraftUpdatedAt; }
        public String getBalanceDraftUpdatedAt() { return balanceDraftUpdatedAt; }
        public Map<String, String> getAppliedAddons() { return appliedAddons; }
    }
}
