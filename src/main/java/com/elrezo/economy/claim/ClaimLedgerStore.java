/*
 * Keeps a ledger of known claims in memory and persists it as JSON in data/claims.json under the
 * given directory. Entries are keyed by provider, dimension and chunk coordinates. initialize must
 * run first; until it sets the data file, load and save return without doing anything. put, remove
 * and markDirty raise a dirty flag, and saveIfDirty writes only while that flag is set. Each save
 * writes a temporary file and then moves it over the ledger, so the file is replaced as a whole.
 */
package com.elrezo.economy.claim;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClaimLedgerStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Chunk location and provider are fixed. Owner, force-load state and force-load price can
     * change, and pricePaid is fixed after construction. The setters do not mark the store dirty,
     * so callers must call markDirty after changing a claim.
     */
    public static final class KnownClaim {
        private final String provider;
        private final String dimension;
        private final int chunkX;
        private final int chunkZ;
        private UUID owner;
        private boolean forceLoaded;
        private long pricePaid;
        private long forceloadPricePaid;

        KnownClaim(String provider, String dimension, int chunkX, int chunkZ, UUID owner, boolean forceLoaded, long pricePaid, long forceloadPricePaid) {
            this.provider = provider;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.owner = owner;
            this.forceLoaded = forceLoaded;
            this.pricePaid = pricePaid;
            this.forceloadPricePaid = forceloadPricePaid;
        }

        public String getProvider() {
            return provider;
        }

        public String getDimension() {
            return dimension;
        }

        public int getChunkX() {
            return chunkX;
        }

        public int getChunkZ() {
            return chunkZ;
        }

        public UUID getOwner() {
            return owner;
        }

        public void setOwner(UUID owner) {
            this.owner = owner;
        }

        public boolean isForceLoaded() {
            return forceLoaded;
        }

        public void setForceLoaded(boolean forceLoaded) {
            this.forceLoaded = forceLoaded;
        }

        public long getPricePaid() {
            return pricePaid;
        }

        public long getForceloadPricePaid() {
            return forceloadPricePaid;
        }

        public void setForceloadPricePaid(long forceloadPricePaid) {
            this.forceloadPricePaid = forceloadPricePaid;
        }

        /**
         * Builds the map key by joining the four fields with "|". For example, provider p,
         * dimension d and chunk (3, -7) give "p|d|3|-7".
         */
        public String key() {
            return provider + "|" + dimension + "|" + chunkX + "|" + chunkZ;
        }

        public ClaimedChunkInfo toInfo() {
            // Prices are not carried into the info, and the final flag is always false here.
            return new ClaimedChunkInfo(provider, owner, dimension, chunkX, chunkZ, forceLoaded, false);
        }
    }

    /**
     * Keyed by KnownClaim.key(). Insertion order is kept, so entries are saved in the order they
     * were added or loaded.
     */
    private final Map<String, KnownClaim> knownClaims = new LinkedHashMap<>();
    private Path dataFile;
    /**
     * Set during initialize: true when the ledger file did not exist before loading.
     */
    private boolean firstRun;
    private boolean dirty;

    /**
     * Failures are logged rather than thrown. If directory creation fails, dataFile stays null and
     * later saves do nothing.
     */
    public void initialize(Path modConfigDir) {
        try {
            Path dataDir = modConfigDir.resolve("data");
            Files.createDirectories(dataDir);
            dataFile = dataDir.resolve("claims.json");
            // Checked before load runs, so it reflects whether the file existed beforehand.
            firstRun = !Files.exists(dataFile);
            load();
        } catch (IOException | RuntimeException e) {
            System.err.println("[MiguelEconomy] Failed to initialize claim ledger: " + e.getMessage());
        }
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    /**
     * Returns the live map; changes made through it do not set the dirty flag.
     */
    public Map<String, KnownClaim> knownClaims() {
        return knownClaims;
    }

    public KnownClaim getKnownClaim(String key) {
        return knownClaims.get(key);
    }

    /**
     * Replaces any existing entry with the same key and marks the ledger dirty.
     */
    public KnownClaim putKnownClaim(ClaimedChunkInfo info, long pricePaid, long forceloadPricePaid) {
        KnownClaim claim = new KnownClaim(info.providerId(), info.dimension(), info.chunkX(), info.chunkZ(),
            info.ownerId(), info.forceLoaded(), pricePaid, forceloadPricePaid);
        knownClaims.put(claim.key(), claim);
        dirty = true;
        return claim;
    }

    public void removeKnownClaim(String key) {
        // Marks dirty only when an entry was actually removed, so removing an absent key causes no
        // write.
        if (knownClaims.remove(key) != null) {
            dirty = true;
        }
    }

    public void markDirty() {
        dirty = true;
    }

    public void saveIfDirty() {
        if (dirty) {
            saveQuietly();
        }
    }

    /**
     * Writes even when the ledger is not dirty. On failure the dirty flag stays set, so a later
     * saveIfDirty tries again.
     */
    public void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save claim ledger: " + e.getMessage());
        }
    }

    private void load() throws IOException {
        // The map is cleared first, so a missing, blank or unparsable file leaves an empty ledger.
        knownClaims.clear();
        dirty = false;
        if (dataFile == null || !Files.exists(dataFile)) {
            return;
        }
        JsonObject root;
        try {
            String content = Files.readString(dataFile);
            if (content.isBlank()) {
                return;
            }
            // A non-object root fails here and is handled like a parse error.
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (RuntimeException e) {
            // Ignore a corrupt file and start with an empty ledger.
            System.err.println("[MiguelEconomy] Failed to parse claim ledger; ignoring corrupt file: " + e.getMessage());
            return;
        }
        if (root.has("knownClaims") && root.get("knownClaims").isJsonArray()) {
            for (JsonElement element : root.getAsJsonArray("knownClaims")) {
                // Bad entries throw outside the try above. The error reaches initialize and is
                // logged there, and entries read before it remain in the map.
                JsonObject obj = element.getAsJsonObject();
                KnownClaim claim = new KnownClaim(
                    obj.get("provider").getAsString(),
                    obj.get("dimension").getAsString(),
                    obj.get("x").getAsInt(),
                    obj.get("z").getAsInt(),
                    UUID.fromString(obj.get("owner").getAsString()),
                    obj.has("forceLoaded") && obj.get("forceLoaded").getAsBoolean(),
                    getLong(obj, "price"),
                    getLong(obj, "forceloadPrice")
                );
                knownClaims.put(claim.key(), claim);
            }
        }
    }

    private synchronized void save() throws IOException {
        if (dataFile == null) {
            return;
        }
        JsonObject root = new JsonObject();
        JsonArray claimsArray = new JsonArray();
        for (KnownClaim claim : knownClaims.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("provider", claim.provider);
            obj.addProperty("dimension", claim.dimension);
            obj.addProperty("x", claim.chunkX);
            obj.addProperty("z", claim.chunkZ);
            obj.addProperty("owner", claim.owner.toString());
            obj.addProperty("forceLoaded", claim.forceLoaded);
            obj.addProperty("price", claim.pricePaid);
            obj.addProperty("forceloadPrice", claim.forceloadPricePaid);
            claimsArray.add(obj);
        }
        root.add("knownClaims", claimsArray);
        // The temporary file is the ledger's name plus ".tmp", in the same directory. A plain
        // replacing move is used when the file system cannot move atomically.
        Path temp = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(root) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
        // Cleared only after the move succeeds, so a failed write leaves the ledger dirty.
        dirty = false;
    }

    /**
     * Returns 0 when the key is absent or JSON null; otherwise it reads the value as a long.
     */
    private static long getLong(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsLong() : 0L;
    }
}
