/*
 * Holds every player's balance in memory, keyed by player UUID, and stores it on disk as a JSON
 * ledger. load parses the file into a separate map and swaps it in only when the whole parse
 * succeeds. save writes the current map to a temporary file and commits it over the ledger through
 * AtomicFiles. The loadedSuccessfully flag ties the two together: save refuses to write until some
 * load has succeeded. Single-balance reads and writes go straight to the concurrent map without
 * locking, while load and save are synchronized with each other.
 */
package com.elrezo.economy.economy;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BalanceStore {

    /**
     * Written as the top-level "version" field; load does not check it, because it skips every
     * top-level key except "balances".
     */
    private static final int CURRENT_VERSION = 1;

    // Replaced as a whole at the end of a load: a failed reload leaves the previous ledger untouched.
    private volatile ConcurrentHashMap<UUID, Long> balances = new ConcurrentHashMap<>();
    /**
     * Null means memory-only mode: load starts an empty ledger and save returns without writing.
     */
    private Path balancesFile;
    // True only after balances.json has been read (or freshly created) successfully. Saving is refused
    // without it, otherwise a broken file would be replaced by an empty ledger and lose every balance.
    private volatile boolean loadedSuccessfully;

    public void setBalancesFile(Path balancesFile) {
        this.balancesFile = balancesFile;
    }

    /**
     * An absent player reads as 0 here; EconomyService uses hasBalance to tell an absent entry
     * from a stored zero.
     */
    public long getBalance(UUID playerId) {
        return balances.getOrDefault(playerId, 0L);
    }

    public long getBalanceOrDefault(UUID playerId, long defaultBalance) {
        return balances.getOrDefault(playerId, defaultBalance);
    }

    /**
     * No range check is made, so a negative value is kept and written by the next save; only load
     * clamps values to zero.
     */
    public void setBalance(UUID playerId, long amount) {
        balances.put(playerId, amount);
    }

    public void removeBalance(UUID playerId) {
        balances.remove(playerId);
    }

    public boolean hasBalance(UUID playerId) {
        return balances.containsKey(playerId);
    }

    public synchronized void load(EconomyConfig config) throws IOException {
        // With no file set, the store is marked loaded with an empty map, so later saves return
        // quietly instead of refusing.
        if (balancesFile == null) {
            balances = new ConcurrentHashMap<>();
            loadedSuccessfully = true;
            return;
        }

        // On first start a missing file means a new ledger. The flag is set before save so that
        // save does not refuse, and the file written holds only the version and an empty
        // "balances" object.
        if (!Files.exists(balancesFile)) {
            if (loadedSuccessfully) {
                // A reload that lost the ledger file must not wipe the balances already in memory.
                throw new IOException("Could not read " + balancesFile.getFileName()
                        + ": the file is missing. Keeping the balances already in memory.");
            }
            balances = new ConcurrentHashMap<>();
            Files.createDirectories(balancesFile.getParent());
            loadedSuccessfully = true;
            save();
            return;
        }

        // Entries collect here rather than in the live map, so an exception part-way through
        // leaves the current balances intact.
        Map<UUID, Long> loaded = new LinkedHashMap<>();
        int skipped = 0;
        // A malformed file aborts the whole load and throws, so the in-memory balances are never
        // overwritten with a partial result. Only single unreadable entries are skipped.
        try (JsonReader reader = new JsonReader(Files.newBufferedReader(balancesFile))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // Only "balances" is read; "version" and any unknown key are skipped whole.
                if (!"balances".equals(key)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    String uuidStr = reader.nextName();
                    JsonToken token = reader.peek();
                    // Both 42 and "42" load as 42, since nextString also returns a number token's
                    // text. "-5" loads as 0 because of Math.max. Both "1.5" and a key that is not
                    // a UUID throw an IllegalArgumentException subclass and are counted as
                    // skipped.
                    if (token == JsonToken.NUMBER || token == JsonToken.STRING) {
                        String rawBalance = reader.nextString();
                        try {
                            UUID playerId = UUID.fromString(uuidStr);
                            long balance = Math.max(0L, Long.parseLong(rawBalance));
                            loaded.put(playerId, balance);
                        } catch (IllegalArgumentException e) {
                            skipped++;
                        }
                    } else {
                        // Objects, arrays, booleans and nulls are skipped whole and counted.
                        reader.skipValue();
                        skipped++;
                    }
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            throw new IOException("Could not read " + balancesFile.getFileName() + " (" + e
                    + "). Balances are NOT loaded and saving is disabled so the file is not overwritten;"
                    + " fix or remove it, then run /eco reload or restart.", e);
        }

        if (skipped > 0) {
            System.err.println("[MiguelEconomy] Skipped " + skipped + " unreadable entr"
                    + (skipped == 1 ? "y" : "ies") + " in " + balancesFile.getFileName() + ".");
        }

        // A single volatile write publishes the new ledger, so readers see either the old map or
        // the new one, never a mix.
        balances = new ConcurrentHashMap<>(loaded);
        loadedSuccessfully = true;
    }

    public synchronized void save() throws IOException {
        if (balancesFile == null) {
            return;
        }

        if (!loadedSuccessfully) {
            throw new IOException("Refusing to write " + balancesFile.getFileName()
                    + ": it has never been read successfully, so writing now would replace it with an"
                    + " empty file. Fix or remove it and restart the server.");
        }

        writeBalancesFile();
    }

    private void writeBalancesFile() throws IOException {
        Files.createDirectories(balancesFile.getParent());

        // The finally removes the temporary file if it still exists, so a failed write or commit
        // leaves no stray file beside the ledger.
        Path tempFile = AtomicFiles.createTemp(balancesFile);
        try {
            try (JsonWriter writer = new JsonWriter(Files.newBufferedWriter(tempFile))) {
                writer.setIndent("  ");
                writer.beginObject();
                writer.name("version").value(CURRENT_VERSION);
                writer.name("balances").beginObject();
                // This iterates the live ConcurrentHashMap, which does not throw on concurrent
                // changes; a balance changed during the write may or may not be included.
                for (Map.Entry<UUID, Long> entry : balances.entrySet()) {
                    writer.name(entry.getKey().toString()).value(entry.getValue());
                }
                writer.endObject();
                writer.endObject();
            }

            AtomicFiles.commit(tempFile, balancesFile);
        } finally {
            Files.deleteIfExists(tempFile);
        }
    }

    /**
     * The view wraps the map object current at the time of the call. A later load replaces that
     * map, so a view held across a reload keeps showing the old ledger.
     */
    public Map<UUID, Long> getBalances() {
        return Collections.unmodifiableMap(balances);
    }
}
