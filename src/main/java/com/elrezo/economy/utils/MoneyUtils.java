/*
 * Keeps each player's money balance in an in-memory map keyed by UUID and saves it as a
 * pretty-printed JSON object of UUID strings to whole numbers in a file under the attached
 * server's directory. attachServer must run first so that loading and saving have a path; without
 * a server, loading yields an empty map and saving does nothing. All map access goes through one
 * shared lock, loads lazily through the loaded flag, and clamps values to zero and the configured
 * maximum. Ordinary changes stay in memory until saveNow or detachServer writes them, while
 * addMoneyOffline saves at once.
 */
package com.elrezo.economy.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.items.MoneyItem;
import com.elrezo.economy.scoreboard.ScoreboardHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

public final class MoneyUtils {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object LOCK = new Object();
    private static final Map<UUID, Long> BALANCES = new HashMap<>();

    private static MinecraftServer serverRef;
    private static boolean loaded = false;

    private MoneyUtils() {
    }

    public static void attachServer(MinecraftServer server) {
        synchronized (LOCK) {
            serverRef = server;
            loadBalances();
        }
    }

    /**
     * Saving must happen before serverRef is cleared, because balancesPath needs it; afterwards
     * the map is empty and loaded is false.
     */
    public static void detachServer() {
        synchronized (LOCK) {
            if (serverRef != null) {
                saveBalances();
            }
            serverRef = null;
            loaded = false;
            BALANCES.clear();
        }
    }

    public static void ensurePlayerAccount(class_1657 player) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }
        synchronized (LOCK) {
            ensureLoaded();
            BALANCES.computeIfAbsent(serverPlayer.method_5667(), id -> startingBalance());
        }
    }

    /**
     * Players that are not class_3222 get the starting balance and no entry is created; others get
     * an account created on first read, so this read can change the map.
     */
    public static long getBalance(class_1657 player) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return startingBalance();
        }
        synchronized (LOCK) {
            ensureLoaded();
            return BALANCES.computeIfAbsent(serverPlayer.method_5667(), id -> startingBalance());
        }
    }

    /**
     * Holding the lock across the read and the write keeps the pair atomic, and the nested locks
     * in getBalance and setMoney do not block because Java monitors are reentrant. Example: a
     * balance of 50 plus -80 gives -30, which setMoney stores as 0.
     */
    public static void addMoney(class_1657 player, long amount) {
        synchronized (LOCK) {
            long current = getBalance(player);
            setMoney(player, current + amount);
        }
    }

    public static void setMoney(class_1657 player, long amount) {
        if (!(player instanceof class_3222 serverPlayer)) {
            return;
        }
        // Negatives are clamped to zero first and then to the cap: with a maximum of 1000, 1500
        // becomes 1000 and -20 becomes 0.
        long newBalance = capBalance(Math.max(0, amount));
        synchronized (LOCK) {
            ensureLoaded();
            BALANCES.put(serverPlayer.method_5667(), newBalance);
        }
        ScoreboardHandler.updateScore(serverPlayer, newBalance);
    }

    /**
     * Works by UUID without a player object; a missing or different server is attached first,
     * which reloads balances from that server's file.
     */
    public static void addMoneyOffline(MinecraftServer server, UUID playerUUID, long amount) {
        synchronized (LOCK) {
            if (serverRef == null || serverRef != server) {
                attachServer(server);
            } else {
                ensureLoaded();
            }
            // An unknown UUID starts from the starting balance, so adding 10 with a starting
            // balance of 100 stores 110.
            long current = BALANCES.getOrDefault(playerUUID, startingBalance());
            long next = capBalance(Math.max(0, current + amount));
            BALANCES.put(playerUUID, next);
            saveBalances();
            MiguelEconomy.LOGGER.info("Updated offline player balance for {}: {} -> {}", playerUUID, current, next);
        }
    }

    public static void saveNow() {
        synchronized (LOCK) {
            saveBalances();
        }
    }

    public static class_1799 createMoney(class_1792 item, long amount) {
        return MoneyItem.stackWithValue(item, amount);
    }

    private static void ensureLoaded() {
        if (!loaded) {
            loadBalances();
        }
    }

    /**
     * loaded is set before the path check so that a missing file or server is not retried on every
     * access.
     */
    private static void loadBalances() {
        BALANCES.clear();
        loaded = true;
        Path path = balancesPath();
        if (path == null || !Files.exists(path)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                // A bad UUID key or a non-numeric value skips only that entry; a root that is not
                // an object fails the whole load and is only logged.
                try {
                    UUID uuid = UUID.fromString(entry.getKey());
                    long value = Math.max(0L, entry.getValue().getAsLong());
                    BALANCES.put(uuid, capBalance(value));
                } catch (Exception ignored) {
                    // ignore malformed entries
                }
            }
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Failed to load balances file", e);
        }
    }

    private static void saveBalances() {
        Path path = balancesPath();
        if (path == null) {
            return;
        }
        try {
            // Creates the directory if absent; the whole file is rewritten from the current map on
            // each save.
            Files.createDirectories(path.getParent());
            JsonObject root = new JsonObject();
            for (Map.Entry<UUID, Long> entry : BALANCES.entrySet()) {
                root.addProperty(entry.getKey().toString(), Math.max(0L, entry.getValue()));
            }
            try (Writer writer = Files.newBufferedWriter(path)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            MiguelEconomy.LOGGER.error("Failed to save balances file", e);
        }
    }

    private static Path balancesPath() {
        if (serverRef == null) {
            return null;
        }
        return serverRef.method_27050(class_5218.field_24188).resolve("migueleconomy_balances.json");
    }

    private static long startingBalance() {
        return Math.max(0, Config.STARTING_BALANCE.get());
    }

    /**
     * A maximum of zero or less means no cap.
     */
    private static long capBalance(long value) {
        int max = Config.MAX_BALANCE.get();
        if (max <= 0) {
            return value;
        }
        return Math.min(value, max);
    }
}
