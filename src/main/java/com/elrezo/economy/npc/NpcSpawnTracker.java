package com.elrezo.economy.npc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.compat.RegistryCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1657;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_5321;
import net.minecraft.class_5575;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Tracks where definition-based NPCs are spawned, persists the spawn points and
 * keeps the corresponding entities present once their chunks are loaded.
 */
public class NpcSpawnTracker {

    /** Tag applied to spawned entities so they can be recognized on checks. */
    public static final String NPC_TAG = "meco_npc";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * A persisted spawn point and the UUID of its current entity.
     * Only {@link NpcSpawnTracker} mutates it; the package-private constructor
     * prevents external instantiation.
     */
    public static final class SpawnRecord {
        private final String spawnId; private final String npcId; private String dimension;
        private double x; private double y; private double z; private float yaw;
        private UUID entityUuid;
        // Persisted flag: the definition must be reapplied (despawn and respawn the entity)
        // the next time its chunk is loaded.
        private boolean pendingReapply;

        SpawnRecord(String spawnId, String npcId, String dimension, double x, double y, double z, float yaw, UUID entityUuid) {
            this.spawnId = spawnId; this.npcId = npcId; this.dimension = dimension;
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.entityUuid = entityUuid;
        }
        public String getSpawnId() { return this.spawnId; }
        public String getNpcId() { return this.npcId; }
        public String getDimension() { return this.dimension; }
        public double getX() { return this.x; }
        public double getY() { return this.y; }
        public double getZ() { return this.z; }
        public float getYaw() { return this.yaw; }
        public UUID getEntityUuid() { return this.entityUuid; }
    }

    /**
     * Pending entity-discard operation saved to disk.
     * Persisted in a separate file to survive unloads / restarts and allow
     * removal even if the record is no longer in the memory cache.
     * entityUuid is non-null — discardEntity() exits early when entityUuid==null,
     * so such records are never added to pendingDiscards.
     */
    private static final class PendingDiscard {
        private final String dimension; private final double x; private final double y; private final double z; private final UUID entityUuid; // nonnull
        PendingDiscard(String dimension, double x, double y, double z, UUID entityUuid) {
            this.dimension=dimension; this.x=x; this.y=y; this.z=z; this.entityUuid=entityUuid;
        }
    }

    private final Map<String, SpawnRecord> spawns = new LinkedHashMap<>();
    private final List<PendingDiscard> pendingDiscards = new ArrayList<>();
    private NpcService npcService;
    private Path dataFile;
    private Path pendingDiscardFile;

    /** Half-size of the box used to find tagged entities belonging to a spawn point. */
    private static final double DUPLICATE_SAFETY_RADIUS = 0.5;

    public void initialize(Path modConfigDir, NpcService npcService) {
        this.npcService = npcService;
        try {
            Path dataDir = modConfigDir.resolve("data");
            Files.createDirectories(dataDir);
            this.dataFile = dataDir.resolve("npc_spawns.json");
            this.pendingDiscardFile = dataDir.resolve("npc_pending_discards.json");
            load();
        } catch (IOException | RuntimeException e) {
            this.spawns.clear();
            // Saving is disabled so the unreadable spawn file is not overwritten with an empty list.
            this.dataFile = null;
            System.err.println("[MiguelEconomy] Failed to initialize NPC spawn tracker: " + e.getMessage());
        }
        try {
            loadPendingDiscards();
        } catch (IOException | RuntimeException e) {
            this.pendingDiscards.clear();
            System.err.println("[MiguelEconomy] Failed to load pending NPC discards: " + e.getMessage());
        }
    }

    private void load() throws IOException {
        this.spawns.clear();
        // A missing or blank file leaves the map empty. Malformed JSON or a missing required field
        // throws, and initialize logs that error and disables saving, so the tracker starts with no
        // spawns and leaves the file untouched.
        if (this.dataFile == null || !Files.exists(this.dataFile)) return;
        String content = Files.readString(this.dataFile);
        if (content.isBlank()) return;
        com.google.gson.JsonArray array = JsonParser.parseString(content).getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            String spawnId = obj.get("spawnId").getAsString();
            String npcId = obj.get("npcId").getAsString();
            String dimension = obj.get("dimension").getAsString();
            double x = obj.get("x").getAsDouble();
            double y = obj.get("y").getAsDouble();
            double z = obj.get("z").getAsDouble();
            float yaw = obj.get("yaw").getAsFloat();
            // entityUuid is optional and may be absent or JSON null, matching save, which omits
            // the field when the UUID is null.
            UUID entityUuid = obj.has("entityUuid") && !obj.get("entityUuid").isJsonNull() ? UUID.fromString(obj.get("entityUuid").getAsString()) : null;
            SpawnRecord record = new SpawnRecord(spawnId, npcId, dimension, x, y, z, yaw, entityUuid);
            // The field is written only when true, so an absent field means false.
            record.pendingReapply = obj.has("pendingReapply") && obj.get("pendingReapply").getAsBoolean();
            this.spawns.put(spawnId, record);
        }
    }

    /**
     * Save to disk without propagating I/O errors — to be called
     * after mutations in the memory cache that have already occurred.
     */
    private void saveQuietly() {
        try {
            save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save NPC spawn data: " + e.getMessage());
        }
    }

    /**
     * This is synchronized separately because saveQuietly can also be reached from unsynchronized
     * callers. It serializes concurrent writes to the temp file.
     */
    private synchronized void save() throws IOException {
        if (this.dataFile == null) return;
        com.google.gson.JsonArray array = new com.google.gson.JsonArray();
        for (SpawnRecord record : this.spawns.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("spawnId", record.spawnId);
            obj.addProperty("npcId", record.npcId);
            obj.addProperty("dimension", record.dimension);
            obj.addProperty("x", record.x);
            obj.addProperty("y", record.y);
            obj.addProperty("z", record.z);
            obj.addProperty("yaw", record.yaw);
            if (record.entityUuid != null) obj.addProperty("entityUuid", record.entityUuid.toString());
            if (record.pendingReapply) obj.addProperty("pendingReapply", true);
            array.add(obj);
        }
        // The file is written to a sibling temp file and then moved over the target, so a crash
        // during the write never leaves a truncated spawn file. If the file system cannot move
        // atomically, it falls back to a plain replacing move.
        Path temp = this.dataFile.resolveSibling(this.dataFile.getFileName() + ".tmp");
        Files.writeString(temp, GSON.toJson(array) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, this.dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, this.dataFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // --- discardEntity pending discards persistence ---

    private void loadPendingDiscards() throws IOException {
        this.pendingDiscards.clear();
        if (this.pendingDiscardFile == null || !Files.exists(this.pendingDiscardFile)) return;
        String content = Files.readString(this.pendingDiscardFile);
        if (content.isBlank()) return;
        com.google.gson.JsonArray array = JsonParser.parseString(content).getAsJsonArray();
        for (int i = 0; i < array.size(); i++) {
            JsonObject obj = array.get(i).getAsJsonObject();
            this.pendingDiscards.add(new PendingDiscard(
                    obj.get("dimension").getAsString(),
                    obj.get("x").getAsDouble(),
                    obj.get("y").getAsDouble(),
                    obj.get("z").getAsDouble(),
                    UUID.fromString(obj.get("entityUuid").getAsString())
            ));
        }
    }

    private void savePendingDiscardsQuietly() {
        if (this.pendingDiscardFile == null) return;
        try {
            // An empty queue deletes the file instead of writing "[]". A missing file then loads
            // as an empty queue.
            if (this.pendingDiscards.isEmpty()) {
                Files.deleteIfExists(this.pendingDiscardFile);
                return;
            }
            com.google.gson.JsonArray array = new com.google.gson.JsonArray();
            for (PendingDiscard pending : this.pendingDiscards) {
                JsonObject obj = new JsonObject();
                obj.addProperty("dimension", pending.dimension);
                obj.addProperty("x", pending.x);
                obj.addProperty("y", pending.y);
                obj.addProperty("z", pending.z);
                obj.addProperty("entityUuid", pending.entityUuid.toString());
                array.add(obj);
            }
            Path temp = this.pendingDiscardFile.resolveSibling(this.pendingDiscardFile.getFileName() + ".tmp");
            Files.writeString(temp, GSON.toJson(array) + "\n", StandardCharsets.UTF_8);
            try {
                Files.move(temp, this.pendingDiscardFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, this.pendingDiscardFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save pending NPC discards: " + e.getMessage());
        }
    }

    /**
     * Spawns the NPC entity and registers a spawn record for it (also when the
     * entity could not be created).
     * Note: `synchronized` is reentrant — public entry points already lock and
     * private helpers are called only from locked contexts.
     */
    public synchronized SpawnRecord spawn(class_3218 level, NpcDefinition definition, double x, double y, double z, float yaw) {
        // A random spawn id, so repeated spawns at the same position stay separate records.
        String spawnId = UUID.randomUUID().toString();
        class_1297 entity = spawnEntity(level, definition, x, y, z, yaw);
        // The record is stored even when spawnEntity returns null. ensureAllSpawned retries the
        // spawn later, once the definition's entity type resolves.
        SpawnRecord record = new SpawnRecord(spawnId, definition.getId(), dimensionId(level), x, y, z, yaw, entity != null ? entity.method_5667() : null);
        this.spawns.put(spawnId, record);
        saveQuietly(); // save after mutation — errors are only logged
        return record;
    }

    /**
     * Removes a spawn record and its entity. Returns {@code true} if the record existed.
     *
     * The entity is discarded even if the chunk is unloaded — in this case discardEntity() enqueues the discard
     * in {@code npc_pending_discards.json}, processed by ensureAllSpawned() once the
     * chunk is loaded. A disk error on the JSON is non-fatal: the record stays removed
     * from memory.
     */
    public synchronized boolean remove(String spawnId, MinecraftServer server) {
        SpawnRecord record = this.spawns.remove(spawnId);
        if (record == null) return false;
        // The record is removed from the map before the discard. If the chunk is unloaded, the
        // entity is only reachable through the pending-discard queue, which is persisted
        // separately from the spawn file.
        discardEntity(record, server); // always called: unloaded chunk -> enqueued into pendingDiscards (persistent)
        saveQuietly(); // errors are only logged after removal from memory
        return true;
    }

    /**
     * Returns the nearest spawn record in the same dimension, or {@code null}
     * if there is none.
     */
    public synchronized SpawnRecord findNearest(String dimension, double x, double y, double z) {
        SpawnRecord nearest = null;
        // Starting at MAX_VALUE lets any record in the dimension win. If no record is in that
        // dimension, the method returns null.
        double nearestDistSq = Double.MAX_VALUE;
        for (SpawnRecord record : this.spawns.values()) {
            if (!record.dimension.equals(dimension)) continue;
            double dx = record.x - x;
            double dy = record.y - y;
            double dz = record.z - z;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = record;
            }
        }
        return nearest;
    }

    /**
     * Moves an existing NPC (identified by {@code spawnId}) to a new
     * dimension/position, keeping its spawn id and definition: only the
     * location and the recreated entity change.
     *
     * @return {@code true} if the spawn record existed.
     */
    public synchronized boolean move(String spawnId, class_3218 level, double x, double y, double z, float yaw, MinecraftServer server) {
        SpawnRecord record = this.spawns.get(spawnId);
        if (record == null) return false;
        // The old entity is discarded using the old dimension and position, so this must run
        // before those fields are overwritten. If the old chunk is unloaded, the discard is queued
        // with the old coordinates.
        discardEntity(record, server);
        record.dimension = dimensionId(level);
        record.x = x;
        record.y = y;
        record.z = z;
        record.yaw = yaw;
        NpcDefinition definition = this.npcService.getDefinition(record.npcId);
        // A missing definition still moves the record but leaves it without an entity.
        // ensureAllSpawned later removes such a record once its chunk is loaded.
        class_1297 entity = definition != null ? spawnEntity(level, definition, x, y, z, yaw) : null;
        record.entityUuid = entity != null ? entity.method_5667() : null;
        // The entity was just recreated from the current definition, so any earlier deferred
        // reapply has already been satisfied.
        record.pendingReapply = false;
        saveQuietly(); // disk error does not roll back move() already applied in memory
        return true;
    }

    public synchronized List<SpawnRecord> getSpawns() {
        // Returns an immutable snapshot, so callers can iterate it while the map changes under the
        // lock.
        return List.copyOf(this.spawns.values());
    }

    /**
     * This read is not synchronized, unlike the other accessors. It reads the map directly,
     * without the lock.
     */
    public SpawnRecord getSpawn(String spawnId) {
        return this.spawns.get(spawnId);
    }

    /**
     * @return the spawn record associated with {@code entityUuid}, or {@code null} if the entity is
     *         not one of our tracked NPCs.
     */
    public synchronized SpawnRecord findByEntityUuid(UUID entityUuid) {
        for (SpawnRecord record : this.spawns.values()) {
            // entityUuid must be non-null. Records whose own UUID is null never match.
            if (entityUuid.equals(record.entityUuid)) return record;
        }
        return null;
    }

    /**
     * Removes the entities tagged as {@code meco_npc} that have no
     * associated {@code SpawnRecord} ("ghosts") within {@code radius} of
     * {@code (x, y, z)}. It does not touch entities that do have a record.
     * @return how many were discarded.
     */
    public synchronized int purgeUntracked(class_3218 level, double x, double y, double z, double radius) {
        int removed = 0;
        for (class_1297 entity : findTaggedEntitiesNear(level, x, y, z, radius)) {
            // Only entities with no record are removed. Tracked NPCs of other spawn points inside
            // the radius are kept.
            if (findByEntityUuid(entity.method_5667()) == null) {
                entity.method_31472();
                removed++;
            }
        }
        return removed;
    }

    /**
     * Ensures every known spawn has its entity present in loaded chunks, after
     * first processing the pending discards. Only already loaded chunks are
     * touched; the rest are handled once they get loaded.
     *
     * Spawn records whose {@code npcId} no longer maps to an existing definition are
     * removed (and their entity discarded), except while their level exists but the
     * chunk is not loaded.
     */
    public synchronized void ensureAllSpawned(MinecraftServer server) {
        // Pending discards run before the spawn check, so an old entity queued for removal is gone
        // before anything is recreated or adopted nearby.
        processPendingDiscards(server);

        boolean changed = false;
        java.util.Iterator<Map.Entry<String, SpawnRecord>> iterator = this.spawns.entrySet().iterator();
        while (iterator.hasNext()) {
            SpawnRecord record = iterator.next().getValue();
            if (this.npcService.getDefinition(record.npcId) == null) {
                class_3218 level = resolveLevel(server, record.dimension);
                // A record whose definition is gone is kept while its level exists but its chunk
                // is not loaded, so the entity can still be found and discarded later. When the
                // level cannot be resolved at all, the record is dropped right away and
                // discardEntity does nothing.
                if (level != null && !hasLoadedEntitiesAt(level, record.x, record.z)) continue;
                // Definition disappeared: discard the entity and drop the record.
                discardEntity(record, server);
                iterator.remove();
                changed = true;
                continue;
            }
            changed |= ensureSpawned(record, server);
        }
        // Saves only when a record actually changed. This runs periodically, so skipping it avoids
        // rewriting the file on every pass.
        if (changed) saveQuietly(); // save after cleanup — errors are only logged
    }

    /**
     * @return {@code true} if the record was changed in memory (new UUID or replacement of tagged entity).
     */
    private boolean ensureSpawned(SpawnRecord record, MinecraftServer server) {
        class_3218 level = resolveLevel(server, record.dimension);
        if (level == null) return false;
        if (!hasLoadedEntitiesAt(level, record.x, record.z)) return false;

        // Fast path via UUID — doesn't iterate entities in the chunk.
        if (!record.pendingReapply && record.entityUuid != null) {
            class_1297 existing = level.method_14190(record.entityUuid);
            if (existing != null && existing.method_5805()) return false;
        }
        NpcDefinition definition = this.npcService.getDefinition(record.npcId);
        if (definition == null) return false;

        // Definition must be reapplied: despawn by UUID and tag, then recreate with the new definition.
        if (record.pendingReapply) {
            // The flag is cleared before the despawn and respawn. If spawnEntity fails, the record
            // keeps a null UUID and goes through the normal recreate path on later passes instead
            // of being reapplied again.
            record.pendingReapply = false;
            discardEntity(record, server);               // discards by UUID
            discardTaggedEntitiesNear(level, record.x, record.y, record.z); // sweeps the tag
            class_1297 replacement = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
            record.entityUuid = replacement != null ? replacement.method_5667() : null;
            return true;
        }

        // Entity not found by UUID: adopt an untracked tagged entity already loaded near the spawn.
        for (class_1297 candidate : findTaggedEntitiesNear(level, record.x, record.y, record.z)) {
            // This lookup iterates over all records for every candidate. That is linear in the
            // number of spawns, which is acceptable because it only runs when the UUID lookup
            // fails.
            if (findByEntityUuid(candidate.method_5667()) != null) continue;
            record.entityUuid = candidate.method_5667();
            return true;
        }
        // Nothing to adopt: recreate.
        class_1297 entity = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
        record.entityUuid = entity != null ? entity.method_5667() : null;
        return true;
    }

    /**
     * Applies the current definition to every spawned NPC: records in loaded
     * chunks are despawned (by UUID and tag) and recreated immediately; the rest
     * are marked {@code pendingReapply} and handled by {@link #ensureAllSpawned}
     * once their chunk is loaded. Records whose definition no longer exists are removed.
     *
     * @return the number of deferred records.
     */
    public synchronized int reapplyDefinitions(MinecraftServer server) {
        int deferred = 0;
        Iterator<Map.Entry<String, SpawnRecord>> iterator = this.spawns.entrySet().iterator();
        while (iterator.hasNext()) {
            SpawnRecord record = iterator.next().getValue();
            class_3218 level = resolveLevel(server, record.dimension);
            // A level that cannot be resolved counts as deferred too. The flag is persisted, so
            // the reapply still happens on a later ensureAllSpawned once the level and chunk are
            // available.
            if (level == null || !hasLoadedEntitiesAt(level, record.x, record.z)) {
                record.pendingReapply = true;
                deferred++;
                continue;
            }
            record.pendingReapply = false;
            // The record's own entity is discarded before the orphan sweep. By then it is no
            // longer alive in the world, so the sweep cannot mistake it for an untracked entity,
            // and the sweep still leaves alone tagged entities that belong to other records.
            discardEntity(record, server);
            // Orphan sweeping: entities tagged at the spawn point without an associated record
            // are removed before recreating.
            discardTaggedEntitiesNear(level, record.x, record.y, record.z);
            NpcDefinition definition = this.npcService.getDefinition(record.npcId);
            // The definition is looked up only after the old entity has been discarded. A record
            // whose definition is gone therefore leaves no entity behind in a loaded chunk.
            if (definition == null) {
                // Same as ensureAllSpawned: removes the record so it is not persisted in JSON.
                iterator.remove();
                System.err.println("[MiguelEconomy] NPC definition '" + record.npcId
                        + "' no longer exists; removed spawn '" + record.spawnId + "'.");
                continue;
            }
            class_1297 entity = spawnEntity(level, definition, record.x, record.y, record.z, record.yaw);
            record.entityUuid = entity != null ? entity.method_5667() : null;
        }
        // Saves unconditionally, because every loaded record gets a new UUID and every deferred
        // record gets its flag set.
        saveQuietly(); // errors are only logged after changing associated entity UUIDs
        return deferred;
    }

    // --- internal helpers ---

    private static boolean hasLoadedEntitiesAt(class_3218 level, double x, double z) {
        // Chunk coordinates come from flooring each block coordinate, then shifting right by 4
        // (one chunk is 16 blocks). Flooring first keeps negative positions in the right chunk: x
        // = -0.5 floors to -1, and -1 >> 4 = -1, whereas truncating to 0 would give chunk 0.
        return level.method_37116(class_1923.method_8331(class_3532.method_15357(x) >> 4, class_3532.method_15357(z) >> 4));
    }

    /** Returns tagged NPC entities in a small radius around the coordinates. */
    private static List<class_1297> findTaggedEntitiesNear(class_3218 level, double x, double y, double z) {
        return findTaggedEntitiesNear(level, x, y, z, DUPLICATE_SAFETY_RADIUS);
    }
    private static List<class_1297> findTaggedEntitiesNear(class_3218 level, double x, double y, double z, double radius) {
        // This is an axis-aligned cube, not a sphere. With radius 0.5, the box around (10, 64, 10)
        // spans 9.5 to 10.5 on each axis.
        class_238 box = new class_238(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
        return level.method_18023(class_5575.method_31795(class_1297.class), box,
                e -> !(e instanceof class_1657) && e.method_5752().contains(NPC_TAG));
    }

    private void discardTaggedEntitiesNear(class_3218 level, double x, double y, double z) {
        for (class_1297 entity : findTaggedEntitiesNear(level, x, y, z)) {
            if (findByEntityUuid(entity.method_5667()) == null) entity.method_31472();
        }
    }

    /**
     * Discards the spawn entity.
     *
     * If the chunk is not loaded, enqueues the discard in {@code pendingDiscards} /
     * {@code npc_pending_discards.json} instead. The queue is processed by
     * {@link #ensureAllSpawned} once the chunk is loaded.
     */
    private void discardEntity(SpawnRecord record, MinecraftServer server) {
        // Without a UUID there is nothing to queue. This keeps the rule that every PendingDiscard
        // holds a non-null UUID.
        if (record.entityUuid == null) return;
        class_3218 level = resolveLevel(server, record.dimension);
        // When the dimension cannot be resolved, nothing is queued and the entity is left alone.
        if (level == null) return;
        // Entities in unloaded chunks cannot be found by UUID. The discard is queued with the
        // record's coordinates so processPendingDiscards can wait until that chunk is loaded, even
        // if the record itself has since been removed or moved.
        if (!hasLoadedEntitiesAt(level, record.x, record.z)) {
            this.pendingDiscards.add(new PendingDiscard(
                    record.dimension, record.x, record.y, record.z, record.entityUuid));
            savePendingDiscardsQuietly();
            return;
        }
        class_1297 entity = level.method_14190(record.entityUuid);
        if (entity != null) entity.method_31472();
    }

    /**
     * Processes pending discards queued for unloaded chunks.
     * Called as the first operation of {@link #ensureAllSpawned}.
     */
    private void processPendingDiscards(MinecraftServer server) {
        if (this.pendingDiscards.isEmpty()) return;
        boolean changed = false;
        java.util.Iterator<PendingDiscard> iterator = this.pendingDiscards.iterator();
        while (iterator.hasNext()) {
            PendingDiscard pending = iterator.next();
            class_3218 level = resolveLevel(server, pending.dimension);
            // An entry whose dimension no longer resolves can never be processed, so it is dropped
            // rather than kept forever.
            if (level == null) {
                // Dims perdida: descarta a entrada.
                iterator.remove();
                changed = true;
                continue;
            }
            // The entry stays queued until its chunk is loaded. An entity that is already gone
            // still removes the entry.
            if (!hasLoadedEntitiesAt(level, pending.x, pending.z)) continue; // ainda não carregado
            class_1297 entity = level.method_14190(pending.entityUuid);
            if (entity != null) entity.method_31472();
            iterator.remove();
            changed = true;
        }
        if (changed) savePendingDiscardsQuietly();
    }

    /** Creates, configures and adds the NPC entity; {@code null} if the definition's entity type is invalid. */
    private class_1297 spawnEntity(class_3218 level, NpcDefinition definition, double x, double y, double z, float yaw) {
        class_2960 entityRl;
        // A malformed entity id is logged and yields null. An unknown but well-formed id returns
        // null without logging.
        try { entityRl = RegistryCompat.parse(definition.getEntityId()); }
        catch (Exception e) { System.err.println("[MiguelEconomy] Invalid entity id '" + definition.getEntityId() + "' for NPC '" + definition.getId() + "'."); return null; }
        class_1299<?> type = RegistryCompat.entityTypeById(entityRl);
        if (type == null) return null;
        class_1297 entity = RegistryCompat.createEntity(type, level);
        if (entity == null) return null;
        entity.method_5814(x, y, z);
        entity.method_36456(yaw);
        entity.method_5847(yaw);
        // The entity is created silent and invulnerable.
        entity.method_5684(true);
        entity.method_5803(true);
        // The tag is what findTaggedEntitiesNear relies on to recognise NPCs, so it must be added
        // before the entity is placed in the world.
        entity.method_5780(NPC_TAG);
        entity.method_5665(NpcTextUtil.colorizedComponent(definition.getName()));
        entity.method_5880(definition.isNameVisible());
        if (entity instanceof class_1308 mob) {
            // For mob entities, the entity is also made persistent so it does not despawn
            // naturally.
            mob.method_5977(true);
            mob.method_5971();
        }
        level.method_8649(entity);
        return entity;
    }

    // --- level helpers ---

    private static class_3218 resolveLevel(MinecraftServer server, String dimension) {
        // Any parse or lookup failure resolves to null. Callers treat null as a dimension that
        // does not exist.
        try {
            class_5321<class_1937> key =
                    class_5321.method_29179(class_7924.field_41223, RegistryCompat.parse(dimension));
            return server.method_3847(key);
        } catch (Exception e) { return null; }
    }

    private static String dimensionId(class_3218 level) {
        // Produces the string form stored in records, which resolveLevel parses back.
        return level.method_27983().method_29177().toString();
    }
}
