package com.elrezo.economy.economy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elrezo.economy.MiguelEconomy;

import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Persistent storage for player economy data
 * Saves player balance to a file, ensuring data persists across server restarts
 */
public class PlayerDataManager {
    /**
     * LOCK guards PLAYER_BALANCES. storagePath is assigned without it.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();
    private static Path storagePath;
    private static final Map<UUID, Long> PLAYER_BALANCES = new HashMap<>();
    
    /**
     * Sets the storage folder for player data
     * @param worldFolder The world folder path
     */
    public static void setStorageFolder(Path worldFolder) {
    Path modDataDir = worldFolder.resolve("migueleconomy");
        storagePath = modDataDir.resolve("players.json");
        MiguelEconomy.LOGGER.info("PlayerDataManager storage path: {}", storagePath);
    }
    
    /**
     * Loads player balances from disk
     */
    public static void load() {
        LOCK.writeLock().lock();
        try {
            if (storagePath == null || !Files.exists(storagePath)) {
                MiguelEconomy.LOGGER.info("No existing player data file found. Starting fresh.");
                return;
            }
            
            String json = Files.readString(storagePath);
            Type type = new TypeToken<Map<String, Long>>(){}.getType();
            // The file is a JSON object that maps UUID strings to balances.
            Map<String, Long> loaded = GSON.fromJson(json, type);
            
            // A null result, such as from an empty file, leaves the current map unchanged. A parse
            // error is logged and also leaves it unchanged.
            if (loaded != null) {
                PLAYER_BALANCES.clear();
                for (Map.Entry<String, Long> entry : loaded.entrySet()) {
                    try {
                        UUID uuid = UUID.fromString(entry.getKey());
                        PLAYER_BALANCES.put(uuid, entry.getValue());
                    } catch (IllegalArgumentException e) {
                        MiguelEconomy.LOGGER.warn("Invalid UUID in player data: {}", entry.getKey());
                    }
                }
                MiguelEconomy.LOGGER.info("Loaded player balance data for {} players", PLAYER_BALANCES.size());
            }
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Failed to load player data", e);
            // Keep a copy of the unreadable file so that the next save does not erase its contents.
            try {
                Path backup = storagePath.resolveSibling(storagePath.getFileName() + ".bak");
                Files.copy(storagePath, backup, StandardCopyOption.REPLACE_EXISTING);
                MiguelEconomy.LOGGER.warn("Copied unreadable player data to {}", backup);
            } catch (Exception copyError) {
                MiguelEconomy.LOGGER.error("Failed to copy unreadable player data", copyError);
            }
        } finally {
            LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Saves player balances to disk
     */
    public static void save() {
        // A read lock is enough because the map is only read here. Callers that already hold the
        // write lock may still take it, since the lock is reentrant.
        LOCK.readLock().lock();
        try {
            if (storagePath == null) return;
            Files.createDirectories(storagePath.getParent());
            
            Map<String, Long> toSave = new HashMap<>();
            for (Map.Entry<UUID, Long> entry : PLAYER_BALANCES.entrySet()) {
                toSave.put(entry.getKey().toString(), entry.getValue());
            }
            
            String json = GSON.toJson(toSave);
            // Every call rewrites the entire file from the current map.
            Files.writeString(storagePath, json);
            
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Failed to save player data", e);
        } finally {
            LOCK.readLock().unlock();
        }
    }
    
    /**
     * Gets a player's saved balance
     * @param playerUUID The player's UUID
     * @return The balance, or -1 if no data exists
     */
    public static long getSavedBalance(UUID playerUUID) {
        LOCK.readLock().lock();
        try {
            // -1 means there is no record; Economy relies on this value. Stored balances are never
            // negative because savePlayerBalance clamps them.
            return PLAYER_BALANCES.getOrDefault(playerUUID, -1L);
        } finally {
            LOCK.readLock().unlock();
        }
    }
    
    /**
     * Saves a player's balance
     * @param playerUUID The player's UUID
     * @param balance The balance to save
     */
    public static void savePlayerBalance(UUID playerUUID, long balance) {
        LOCK.writeLock().lock();
        try {
            // Negative balances are stored as 0. The file is rewritten while the write lock is
            // still held.
            PLAYER_BALANCES.put(playerUUID, Math.max(0, balance));
            save();
        } finally {
            LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Removes a player from the storage
     * @param playerUUID The player's UUID
     */
    public static void removePlayer(UUID playerUUID) {
        LOCK.writeLock().lock();
        try {
            PLAYER_BALANCES.remove(playerUUID);
            save();
        } finally {
            LOCK.writeLock().unlock();
        }
    }
    
    /**
     * Gets the count of player records
     * @return The number of players with saved data
     */
    public static int getPlayerCount() {
        LOCK.readLock().lock();
        try {
            return PLAYER_BALANCES.size();
        } finally {
            LOCK.readLock().unlock();
        }
    }
}
