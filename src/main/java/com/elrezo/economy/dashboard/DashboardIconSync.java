package com.elrezo.economy.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.util.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Decides whether the modded item icons need to be uploaded to the dashboard, and ships them.
 *
 * <p>The first thing it computes is a <em>fingerprint</em> of the resolver's mod descriptors plus
 * the modded item count. If the persisted cache file carries the same fingerprint, the cached icon
 * hashes are reused and nothing is scanned. Otherwise a hash is computed for every modded item
 * icon. The dashboard is then asked which icons it is missing, and only those are uploaded. Each
 * upload target gets its own "already up to date" record.
 *
 * <p>All network I/O goes through {@link Sender}.
 */
final class DashboardIconSync {

    /** POSTs a JSON body to a dashboard path and returns the parsed JSON response. */
    interface Sender {
        JsonObject post(String path, JsonObject body) throws Exception;
    }

    /** Icons per install we are willing to catalogue. */
    private static final int MAX_ICONS = 20_000;
    /** Base64 characters per upload batch. */
    private static final int MAX_BATCH_BYTES = 1_500_000;
    /** Hash length sent to the dashboard, in hex chars. */
    private static final int HASH_LENGTH = 12;
    /** Version of the on-disk icon cache format. */
    private static final int CACHE_VERSION = 1;

    private final Path cacheFile;

    DashboardIconSync(Path cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Gets the resolver for the current loader and runs the sync against it, then releases the
     * resolver. Returns {@link Result#skipped} when no resolver is available.
     */
    Result run(List<String> itemIds, String serverId, String target, Sender sender) {
        ModAssetResolver resolver = ModAssets.getResolver();
        if (resolver == null) {
            return Result.skipped("This loader cannot read mod jars, so item icons were not synced.");
        }
        try {
            return runWith(resolver, itemIds, serverId, target, sender);
        } finally {
            try {
                resolver.release();
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Could not release mod jar handles: " + e.getMessage());
            }
        }
    }

    private Result runWith(ModAssetResolver resolver, List<String> itemIds, String serverId,
                           String target, Sender sender) {
        List<String> moddedIds = moddedItemIds(itemIds);
        if (moddedIds.isEmpty()) {
            return Result.skipped("No modded items to sync icons for.");
        }

        // Cheap fast path: with an unchanged fingerprint the cached icon hashes are reused
        // instead of rescanning.
        String fingerprint = fingerprint(resolver, moddedIds);
        Cache cache = loadCache();

        Map<String, String> hashes;
        Map<String, byte[]> scanned = new LinkedHashMap<>();
        ItemIconExtractor extractor = new ItemIconExtractor(resolver);
        // An empty cached icon map is never trusted, so a previous scan that found nothing is
        // retried.
        if (fingerprint.equals(cache.fingerprint) && !cache.icons.isEmpty()) {
            hashes = new TreeMap<>(cache.icons);
        } else {
            // Bytes are kept only on a rescan; on the cached path "scanned" stays empty and
            // upload() extracts icons again on demand.
            hashes = scan(moddedIds, extractor, scanned);
            cache.fingerprint = fingerprint;
            cache.icons = hashes;
            // New hashes make every earlier per-target upload record stale.
            cache.uploaded.clear();
            saveCache(cache);
        }

        if (hashes.isEmpty()) {
            return Result.skipped("No modded item textures were found in the installed mods.");
        }

        String manifestHash = manifestHash(hashes);
        // Each target stores the manifest hash it last accepted, so a matching hash means this
        // exact icon set was already sent there.
        if (manifestHash.equals(cache.uploaded.get(target))) {
            return Result.upToDate(hashes.size());
        }

        try {
            List<String> missing = requestMissing(sender, serverId, manifestHash, hashes);
            int uploaded = upload(sender, serverId, manifestHash, missing, scanned, extractor);
            // Recorded only after every batch, including the final one, was posted without
            // throwing; a failed run leaves the target to be retried.
            cache.uploaded.put(target, manifestHash);
            saveCache(cache);
            return Result.uploaded(hashes.size(), uploaded);
        } catch (Exception e) {
            return Result.failed("Item icon sync failed: " + e.getMessage());
        }
    }

    /** Registry ids whose texture comes from a mod jar: anything not in the {@code minecraft} namespace. */
    private static List<String> moddedItemIds(List<String> itemIds) {
        List<String> modded = new ArrayList<>();
        for (String itemId : itemIds) {
            // Also skips ids with no namespace or an empty one, which extract() could not split.
            if (itemId.startsWith("minecraft:") || itemId.indexOf(':') <= 0) {
                continue;
            }
            modded.add(itemId);
            // Anything past MAX_ICONS is dropped, and the fingerprint then counts only the capped
            // list.
            if (modded.size() >= MAX_ICONS) {
                break;
            }
        }
        return modded;
    }

    /** Extracts every modded icon and hashes it, keeping the bytes for a possible upload. */
    private static Map<String, String> scan(List<String> moddedIds, ItemIconExtractor extractor,
                                            Map<String, byte[]> bytesOut) {
        Map<String, String> hashes = new TreeMap<>();
        for (String itemId : moddedIds) {
            byte[] png = extract(extractor, itemId);
            if (png == null) {
                continue;
            }
            hashes.put(itemId, shortHash(png));
            bytesOut.put(itemId, png);
        }
        return hashes;
    }

    /** Null when the item's icon could not be extracted. */
    private static byte[] extract(ItemIconExtractor extractor, String itemId) {
        int separator = itemId.indexOf(':');
        try {
            // The caller guarantees a separator at index 1 or later, so both substrings are well
            // defined.
            return extractor.extract(itemId.substring(0, separator), itemId.substring(separator + 1));
        } catch (Exception e) {
            return null;
        }
    }

    /** Asks the dashboard which of the manifest's icons it is missing for this server. */
    private static List<String> requestMissing(Sender sender, String serverId, String manifestHash,
                                               Map<String, String> hashes) throws Exception {
        JsonObject icons = new JsonObject();
        for (Map.Entry<String, String> entry : hashes.entrySet()) {
            icons.addProperty(entry.getKey(), entry.getValue());
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("serverId", serverId);
        payload.addProperty("manifestHash", manifestHash);
        payload.add("icons", icons);

        JsonObject response = sender.post("/api/mod/icons/manifest", payload);
        List<String> missing = new ArrayList<>();
        if (response.has("missing") && response.get("missing").isJsonArray()) {
            for (JsonElement element : response.getAsJsonArray("missing")) {
                // Accept only ids from our own manifest, never whatever else the server sends.
                if (element.isJsonPrimitive() && hashes.containsKey(element.getAsString())) {
                    missing.add(element.getAsString());
                }
            }
        }
        return missing;
    }

    /** Uploads the missing icons in size-bounded batches; the last batch sets {@code final}. */
    private static int upload(Sender sender, String serverId, String manifestHash, List<String> missing,
                              Map<String, byte[]> scanned, ItemIconExtractor extractor) throws Exception {
        JsonArray batch = new JsonArray();
        int batchBytes = 0;
        int uploaded = 0;

        for (int i = 0; i < missing.size(); i++) {
            String itemId = missing.get(i);
            // On the cached path no bytes are held, so the icon is extracted again; a null result
            // is skipped and not counted.
            byte[] png = scanned.containsKey(itemId) ? scanned.get(itemId) : extract(extractor, itemId);
            if (png == null) {
                continue;
            }
            String encoded = Base64.getEncoder().encodeToString(png);
            // A single icon larger than the limit is still sent, alone in its own batch, because
            // an empty batch is never flushed early.
            if (batchBytes + encoded.length() > MAX_BATCH_BYTES && batch.size() > 0) {
                sendBatch(sender, serverId, manifestHash, batch, false);
                batch = new JsonArray();
                batchBytes = 0;
            }
            JsonObject icon = new JsonObject();
            icon.addProperty("id", itemId);
            icon.addProperty("hash", shortHash(png));
            icon.addProperty("png", encoded);
            batch.add(icon);
            batchBytes += encoded.length();
            uploaded++;
        }
        // Always send the final batch, even an empty one.
        sendBatch(sender, serverId, manifestHash, batch, true);
        return uploaded;
    }

    private static void sendBatch(Sender sender, String serverId, String manifestHash, JsonArray icons,
                                  boolean last) throws Exception {
        JsonObject payload = new JsonObject();
        payload.addProperty("serverId", serverId);
        payload.addProperty("manifestHash", manifestHash);
        payload.add("icons", icons);
        payload.addProperty("final", last);
        sender.post("/api/mod/icons/upload", payload);
    }

    /** Hash of the resolver's sorted mod descriptors plus the modded item count. */
    private static String fingerprint(ModAssetResolver resolver, List<String> moddedIds) {
        List<String> descriptors;
        try {
            // If descriptors cannot be read, the fingerprint falls back to the item count alone
            // rather than failing the sync.
            descriptors = new ArrayList<>(resolver.loadedModDescriptors());
        } catch (Exception e) {
            descriptors = new ArrayList<>();
        }
        // Sorting makes the fingerprint independent of the resolver's ordering.
        descriptors.sort(String::compareTo);
        // Example: descriptors "a" and "b" with 3 modded ids give the text "a\nb\n#3" before
        // hashing.
        String canonical = String.join("\n", descriptors) + "\n#" + moddedIds.size();
        return shortHash(canonical.getBytes(StandardCharsets.UTF_8));
    }

    /** One hash over every id=hash pair, so a changed texture produces a new manifest. */
    private static String manifestHash(Map<String, String> hashes) {
        StringBuilder builder = new StringBuilder();
        // The map is a TreeMap, so entries come out in key order and equal icon sets always
        // produce the same hash.
        for (Map.Entry<String, String> entry : hashes.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return shortHash(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A short, stable hex digest. SHA-256 normally; the fallback only avoids a crash. */
    private static String shortHash(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder hex = new StringBuilder();
            // HASH_LENGTH 12 gives 6 digest bytes, each written as two hex digits.
            for (int i = 0; i < HASH_LENGTH / 2; i++) {
                hex.append(String.format("%02x", digest[i]));
            }
            return hex.toString();
        } catch (Exception e) {
            // This fallback produces a different length and value than the SHA-256 path, so cache
            // and manifest hashes change if it is ever used.
            return Integer.toHexString(Arrays.hashCode(data));
        }
    }

    // --- the on-disk cache ------------------------------------------------------------------

    private static final class Cache {
        private String fingerprint;
        private Map<String, String> icons = new TreeMap<>();
        private final Map<String, String> uploaded = new LinkedHashMap<>();
    }

    private Cache loadCache() {
        Cache cache = new Cache();
        if (cacheFile == null || !Files.exists(cacheFile)) {
            return cache;
        }
        try {
            JsonElement parsed = JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return cache;
            }
            JsonObject json = parsed.getAsJsonObject();
            // Any other version discards the whole cache, which forces a rescan and re-uploads to
            // every target.
            if (!json.has("version") || json.get("version").getAsInt() != CACHE_VERSION) {
                return cache;
            }
            cache.fingerprint = json.has("fingerprint") ? json.get("fingerprint").getAsString() : null;
            if (json.has("icons") && json.get("icons").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("icons").entrySet()) {
                    cache.icons.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            if (json.has("uploaded") && json.get("uploaded").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("uploaded").entrySet()) {
                    cache.uploaded.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (Exception e) {
            // A bad cache is worth nothing but a rescan; never fail the sync over it.
            return new Cache();
        }
        return cache;
    }

    private void saveCache(Cache cache) {
        if (cacheFile == null) {
            return;
        }
        try {
            JsonObject icons = new JsonObject();
            for (Map.Entry<String, String> entry : cache.icons.entrySet()) {
                icons.addProperty(entry.getKey(), entry.getValue());
            }
            JsonObject uploaded = new JsonObject();
            for (Map.Entry<String, String> entry : cache.uploaded.entrySet()) {
                uploaded.addProperty(entry.getKey(), entry.getValue());
            }
            JsonObject json = new JsonObject();
            json.addProperty("version", CACHE_VERSION);
            json.addProperty("fingerprint", cache.fingerprint);
            json.add("icons", icons);
            json.add("uploaded", uploaded);
            Files.createDirectories(cacheFile.getParent());
            // Written through AtomicFiles, so a half-written cache is not left at the final path;
            // any error just means a rescan next time.
            AtomicFiles.writeString(cacheFile, new Gson().toJson(json));
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Could not write the item icon cache: " + e.getMessage());
        }
    }

    /** Outcome of a sync attempt; only results that changed something or hit a problem are worth logging. */
    record Result(boolean changed, boolean problem, String message) {

        /** True when the sync changed something or reported a problem. */
        boolean worthLogging() {
            // Skipped and up-to-date results return false and are not logged.
            return changed || problem;
        }

        static Result skipped(String message) {
            return new Result(false, false, message);
        }

        static Result upToDate(int iconCount) {
            return new Result(false, false,
                    "Dashboard item icons already up to date (" + iconCount + " icons).");
        }

        static Result uploaded(int iconCount, int uploadedCount) {
            return new Result(true, false,
                    "Uploaded " + uploadedCount + " item icon(s) to the dashboard (" + iconCount + " total).");
        }

        static Result failed(String message) {
            return new Result(false, true, message);
        }
    }
}
