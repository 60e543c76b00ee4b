/*
 * Keeps each player's progress in every job, as total XP and the highest level already rewarded,
 * in memory and mirrors it to a JSON file under the world folder. All state is static, and every
 * public method works on it only while holding LOCK. setStorageFolder picks the file and marks the
 * store unloaded, and the first read or write then loads it through ensureLoaded. setProgress
 * marks the store dirty; the data is written after AUTOSAVE_TICKS ticks of onServerTick or at once
 * by saveIfDirty. clear drops both the data and the path.
 */
package com.elrezo.economy.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.MiguelEconomy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class JobDataManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object LOCK = new Object();
    /**
     * Number of onServerTick calls before an automatic save, counted only while there are unsaved
     * changes.
     */
    private static final int AUTOSAVE_TICKS = 200;

    /**
     * Each inner map made here starts from defaultJobState, and its entries are only replaced,
     * never removed, so get(type) is non-null for every JobType; the getters and saveInternal rely
     * on that.
     */
    private static final Map<UUID, EnumMap<JobType, JobProgressState>> DATA = new HashMap<>();

    private static Path storagePath;
    /**
     * False until the current path has been read; ensureLoaded uses it to load lazily, and
     * onServerTick does nothing while it is false.
     */
    private static boolean loaded = false;
    private static boolean dirty = false;
    /**
     * Reset by autosave, load, setStorageFolder and clear but not by saveIfDirty, so a partly
     * counted interval carries over into the next run of unsaved changes.
     */
    private static int tickCounter = 0;

    private JobDataManager() {
    }

    public static void setStorageFolder(Path worldFolder) {
        synchronized (LOCK) {
            // Clearing loaded makes the next access read this world's file instead of keeping data
            // from the previous path.
            storagePath = worldFolder.resolve("migueleconomy").resolve("jobs_data.json");
            loaded = false;
            dirty = false;
            tickCounter = 0;
            DATA.clear();
        }
    }

    /**
     * Empties the store, then reads {"players": {uuid: {jobId: {"total_xp",
     * "highest_rewarded_level"}}}}; calling it again discards any unsaved changes.
     */
    public static void load() {
        synchronized (LOCK) {
            loaded = true;
            dirty = false;
            tickCounter = 0;
            DATA.clear();

            // A missing file or an unset path still counts as loaded and gives an empty store;
            // when a path is set, the first save creates the file.
            if (storagePath == null || !Files.exists(storagePath)) {
                return;
            }

            try (Reader reader = Files.newBufferedReader(storagePath)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject players = root.has("players") && root.get("players").isJsonObject()
                    ? root.getAsJsonObject("players")
                    : new JsonObject();

                for (Map.Entry<String, JsonElement> playerEntry : players.entrySet()) {
                    UUID uuid;
                    try {
                        // A key that is not a valid UUID is skipped instead of failing the whole
                        // load.
                        uuid = UUID.fromString(playerEntry.getKey());
                    } catch (IllegalArgumentException ignored) {
                        continue;
                    }

                    if (!playerEntry.getValue().isJsonObject()) {
                        continue;
                    }

                    // Starting from the defaults means a job absent from the file reads as 0 XP at
                    // level 1.
                    EnumMap<JobType, JobProgressState> byJob = defaultJobState();
                    JsonObject playerObj = playerEntry.getValue().getAsJsonObject();
                    for (JobType type : JobType.values()) {
                        if (!playerObj.has(type.id()) || !playerObj.get(type.id()).isJsonObject()) {
                            continue;
                        }
                        JsonObject stateObj = playerObj.getAsJsonObject(type.id());
                        // Values are clamped the same way setProgress clamps them: a stored
                        // total_xp of -5 loads as 0, and a highest_rewarded_level of 0 loads as 1.
                        long xp = stateObj.has("total_xp") ? Math.max(0L, stateObj.get("total_xp").getAsLong()) : 0L;
                        int rewarded = stateObj.has("highest_rewarded_level") ? Math.max(1, stateObj.get("highest_rewarded_level").getAsInt()) : 1;
                        byJob.put(type, new JobProgressState(xp, rewarded));
                    }

                    DATA.put(uuid, byJob);
                }
            } catch (Exception e) {
                MiguelEconomy.LOGGER.error("Failed to load jobs data", e);
                // An unreadable file leaves an empty store with no path, so later saves leave the
                // file on disk untouched.
                DATA.clear();
                storagePath = null;
            }
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            DATA.clear();
            loaded = false;
            dirty = false;
            tickCounter = 0;
            storagePath = null;
        }
    }

    /**
     * The counter advances only while unsaved changes exist, so the first change after a save is
     * written AUTOSAVE_TICKS (200) ticks later.
     */
    public static void onServerTick() {
        synchronized (LOCK) {
            if (!loaded || !dirty) {
                return;
            }
            tickCounter++;
            if (tickCounter >= AUTOSAVE_TICKS) {
                tickCounter = 0;
                saveInternal();
            }
        }
    }

    public static void ensurePlayer(UUID playerId) {
        synchronized (LOCK) {
            ensureLoaded();
            DATA.computeIfAbsent(playerId, ignored -> defaultJobState());
        }
    }

    public static long getTotalXp(UUID playerId, JobType type) {
        synchronized (LOCK) {
            ensureLoaded();
            // An unknown player gets a default entry here without setting dirty, so a read alone
            // never causes a save, though the entry is written with the next one.
            return DATA.computeIfAbsent(playerId, ignored -> defaultJobState()).get(type).totalXp();
        }
    }

    public static int getHighestRewardedLevel(UUID playerId, JobType type) {
        synchronized (LOCK) {
            ensureLoaded();
            return DATA.computeIfAbsent(playerId, ignored -> defaultJobState()).get(type).highestRewardedLevel();
        }
    }

    public static void setProgress(UUID playerId, JobType type, long totalXp, int highestRewardedLevel) {
        synchronized (LOCK) {
            ensureLoaded();
            EnumMap<JobType, JobProgressState> jobs = DATA.computeIfAbsent(playerId, ignored -> defaultJobState());
            // Negative XP is stored as 0, and a level below 1 is stored as 1.
            jobs.put(type, new JobProgressState(Math.max(0L, totalXp), Math.max(1, highestRewardedLevel)));
            dirty = true;
        }
    }

    public static void saveIfDirty() {
        synchronized (LOCK) {
            if (dirty) {
                saveInternal();
            }
        }
    }

    /**
     * Callers already hold LOCK, and load takes the same monitor again, which Java allows because
     * monitors are reentrant.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    private static EnumMap<JobType, JobProgressState> defaultJobState() {
        EnumMap<JobType, JobProgressState> byJob = new EnumMap<>(JobType.class);
        for (JobType type : JobType.values()) {
            byJob.put(type, new JobProgressState(0L, 1));
        }
        return byJob;
    }

    private static void saveInternal() {
        // With no path, nothing is written and dirty stays set.
        if (storagePath == null) {
            return;
        }

        try {
            // Each save rebuilds the full document from DATA and overwrites the file.
            Files.createDirectories(storagePath.getParent());
            JsonObject root = new JsonObject();
            JsonObject players = new JsonObject();

            for (Map.Entry<UUID, EnumMap<JobType, JobProgressState>> playerEntry : DATA.entrySet()) {
                JsonObject playerObj = new JsonObject();
                for (JobType type : JobType.values()) {
                    JobProgressState state = playerEntry.getValue().get(type);
                    JsonObject stateObj = new JsonObject();
                    stateObj.addProperty("total_xp", state.totalXp());
                    stateObj.addProperty("highest_rewarded_level", state.highestRewardedLevel());
                    playerObj.add(type.id(), stateObj);
                }
                players.add(playerEntry.getKey().toString(), playerObj);
            }

            root.add("players", players);

            try (Writer writer = Files.newBufferedWriter(storagePath)) {
                GSON.toJson(root, writer);
            }

            // dirty is cleared only after a successful write; after an IOException it stays set,
            // and the next autosave tries again.
            dirty = false;
        } catch (IOException e) {
            MiguelEconomy.LOGGER.error("Failed to save jobs data", e);
        }
    }

    private record JobProgressState(long totalXp, int highestRewardedLevel) {
    }
}
