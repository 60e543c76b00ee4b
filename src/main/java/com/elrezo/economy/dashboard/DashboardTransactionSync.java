/*
 * Uploads transaction history from the store's per-day log files to a dashboard in batches,
 * resuming from a per-target checkpoint kept in a JSON cache file. run walks the files oldest
 * first and skips days the checkpoint marks as done. It sends records through the Sender in slices
 * and rewrites the cache after every accepted batch, so a failure or the per-run cap leaves an
 * exact resume point. loadCache and saveCache share the cache format: a version number plus one
 * date/recordCount pair per target.
 */
package com.elrezo.economy.dashboard;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionStore;
import com.elrezo.economy.util.AtomicFiles;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class DashboardTransactionSync {
    /**
     * Cache files with any other version are ignored, and the sync restarts from the first log
     * file.
     */
    private static final int CACHE_VERSION = 1;
    private static final int MAX_RECORDS_PER_BATCH = 2_000;
    /**
     * This cap is checked before each batch, so a run can overshoot it by less than one batch: at
     * 99,999 sent the check passes and up to 2,000 more go out.
     */
    private static final int MAX_RECORDS_PER_RUN = 100_000;

    private final Path cacheFile;

    DashboardTransactionSync(Path cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Returns failed when listing or reading fails or a batch throws, and skipped when there are
     * no log files. Returns partial when the cap stops the run, otherwise upToDate or uploaded
     * depending on whether anything was sent. The target string only keys the checkpoint and is
     * never sent.
     */
    Result run(TransactionStore store, String serverId, String target, Sender sender) {
        final List<Path> files;
        try {
            files = store.listLogFilesOldestFirst();
        } catch (Exception e) {
            return Result.failed("Could not list transaction log files: " + e.getMessage());
        }
        if (files.isEmpty()) {
            return Result.skipped("No transaction history to sync yet.");
        }

        final Cache cache = loadCache();
        // Null when this target has never synced, in which case every file starts at record zero.
        Checkpoint checkpoint = cache.targets.get(target);
        int totalSent = 0;
        int filesFullySynced = 0;

        for (Path file : files) {
            final String fileDate = fileDate(file);
            // Dates are compared as strings, so this skip relies on file names sorting in the same
            // order as the listing.
            if (checkpoint != null && fileDate.compareTo(checkpoint.date) < 0) {
                continue; // already fully uploaded on a previous run
            }
            final List<TransactionRecord> records;
            try {
                records = store.readAllTransactionsInFile(file);
            } catch (Exception e) {
                return Result.failed("Could not read " + file.getFileName() + ": " + e.getMessage());
            }
            // Only the checkpoint's own day resumes mid-file; later days start at zero. For
            // example, checkpoint (d, 4000) on a 4,500-record file resumes at index 4000 and sends
            // one batch of 500. If the file now holds no more records than the saved count, the
            // day is treated as done.
            int written = checkpoint != null && fileDate.equals(checkpoint.date) ? checkpoint.recordCount : 0;
            if (written >= records.size()) {
                continue; // this date is fully uploaded already
            }
            while (written < records.size()) {
                if (totalSent >= MAX_RECORDS_PER_RUN) {
                    // The saved count is the first unsent index, so the next run picks up exactly
                    // here.
                    cache.targets.put(target, new Checkpoint(fileDate, written));
                    saveCache(cache);
                    return Result.partial(totalSent);
                }
                int end = Math.min(written + MAX_RECORDS_PER_BATCH, records.size());
                try {
                    sendBatch(sender, serverId, fileDate, records.subList(written, end));
                } catch (Exception e) {
                    // Records before written were already accepted, so saving here keeps a retry
                    // from resending them; only the failing batch is sent again.
                    cache.targets.put(target, new Checkpoint(fileDate, written));
                    saveCache(cache);
                    return Result.failed("Transaction sync failed: " + e.getMessage());
                }
                totalSent += end - written;
                written = end;
                checkpoint = new Checkpoint(fileDate, written);
                cache.targets.put(target, checkpoint);
                // Saving after every batch costs one file write per 2,000 records but limits what
                // a crash can cause to be resent to a single batch.
                saveCache(cache);
            }
            // Counts only days finished during this run; days skipped as already complete are not
            // included.
            filesFullySynced++;
        }

        return totalSent == 0 ? Result.upToDate() : Result.uploaded(totalSent, filesFullySynced);
    }

    /**
     * Wraps one slice in an object holding serverId, date and records. The response from post is
     * discarded, so only a thrown exception marks the batch as failed.
     */
    private static void sendBatch(Sender sender, String serverId, String date, List<TransactionRecord> records)
            throws Exception {
        final JsonArray array = new JsonArray();
        for (TransactionRecord record : records) {
            array.add(record.toJsonObject());
        }
        final JsonObject payload = new JsonObject();
        payload.addProperty("serverId", serverId);
        payload.addProperty("date", date);
        payload.add("records", array);
        sender.post("/api/mod/transactions/upload", payload);
    }

    /**
     * Strips a trailing .jsonl, so X.jsonl yields X; any other name is used whole as the date key.
     */
    private static String fileDate(Path file) {
        final String name = file.getFileName().toString();
        return name.endsWith(".jsonl")
                ? name.substring(0, name.length() - ".jsonl".length())
                : name;
    }

    /**
     * A missing file, a non-object root or a wrong version yields an empty cache, which restarts
     * syncing from the oldest file. Malformed individual targets are dropped while the rest are
     * kept.
     */
    private Cache loadCache() {
        final Cache cache = new Cache();
        if (cacheFile == null || !Files.exists(cacheFile)) {
            return cache;
        }
        try {
            final JsonElement parsed = JsonParser.parseString(Files.readString(cacheFile, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return cache;
            }
            final JsonObject json = parsed.getAsJsonObject();
            if (!json.has("version") || json.get("version").getAsInt() != CACHE_VERSION) {
                return cache;
            }
            if (json.has("targets") && json.get("targets").isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("targets").entrySet()) {
                    if (!entry.getValue().isJsonObject()) {
                        continue;
                    }
                    final JsonObject value = entry.getValue().getAsJsonObject();
                    if (value.has("date") && value.has("recordCount")) {
                        cache.targets.put(entry.getKey(), new Checkpoint(
                                value.get("date").getAsString(),
                                value.get("recordCount").getAsInt()));
                    }
                }
            }
        } catch (Exception ignored) {
            // Returning a fresh cache discards any entries parsed before the exception.
            return new Cache();
        }
        return cache;
    }

    /**
     * Write errors are only printed to stderr, so the run carries on and the on-disk checkpoint
     * can lag behind what was sent. With a null cacheFile, checkpoints last only for the current
     * run.
     */
    private void saveCache(Cache cache) {
        if (cacheFile == null) {
            return;
        }
        try {
            final JsonObject targets = new JsonObject();
            for (Map.Entry<String, Checkpoint> entry : cache.targets.entrySet()) {
                final JsonObject value = new JsonObject();
                value.addProperty("date", entry.getValue().date);
                value.addProperty("recordCount", entry.getValue().recordCount);
                targets.add(entry.getKey(), value);
            }
            final JsonObject json = new JsonObject();
            json.addProperty("version", CACHE_VERSION);
            json.add("targets", targets);
            Files.createDirectories(cacheFile.getParent());
            // The whole cache is rewritten each time, including other targets' checkpoints loaded
            // earlier.
            AtomicFiles.writeString(cacheFile, new Gson().toJson(json));
        } catch (Exception e) {
            System.err.println("[MiguelEconomy] Could not write the dashboard transaction sync cache: " + e.getMessage());
        }
    }

    interface Sender {
        JsonObject post(String path, JsonObject payload) throws Exception;
    }

    private static final class Cache {
        private final Map<String, Checkpoint> targets = new LinkedHashMap<>();
    }

    private record Checkpoint(String date, int recordCount) {
    }

    /**
     * changed means records were sent and problem means the run failed; message is null for
     * upToDate.
     */
    record Result(boolean changed, boolean problem, String message) {
        static Result skipped(String message) {
            return new Result(false, false, message);
        }

        static Result upToDate() {
            return new Result(false, false, null);
        }

        static Result uploaded(int sent, int filesFinished) {
            return new Result(true, false, "Shipped " + sent + " transaction(s) to the dashboard ("
                    + filesFinished + " day file(s) fully caught up).");
        }

        static Result partial(int sent) {
            return new Result(true, false, "Shipped " + sent
                    + " transaction(s) to the dashboard; more history remains - run /eco dashboard sync again to continue catching up.");
        }

        static Result failed(String message) {
            return new Result(false, true, message);
        }

        /**
         * True only for uploaded, partial and failed results.
         */
        boolean worthLogging() {
            return changed || problem;
        }
    }
}
