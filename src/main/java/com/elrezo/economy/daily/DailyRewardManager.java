/*
 * Keeps, per player UUID, the UTC day of the last daily reward claim and pays the configured
 * amount at most once per UTC day. Payment happens on login in automatic mode or through a manual
 * command. The claim map, its file path and a loaded flag are static state guarded by one monitor.
 * The map is read from disk lazily on first use after setStorageFolder or clear, and rewritten in
 * full after each successful claim. Both entry points funnel into tryClaimAndNotify, which checks
 * the day, pays, updates the scoreboard, records the claim and saves in one locked section.
 */
package com.elrezo.economy.daily;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.items.MoneyUtils;
import com.elrezo.economy.scoreboard.ScoreboardHandler;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tracks per-player daily reward claims and coordinates automatic or manual delivery.
 */
public final class DailyRewardManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object LOCK = new Object();
    /**
     * Values are UTC epoch days (days since 1970-01-01), so comparing them against todayEpochDay
     * is a plain long comparison.
     */
    private static final Map<UUID, Long> LAST_CLAIMS = new HashMap<>();
    private static Path storagePath;
    private static boolean loaded = false;

    private DailyRewardManager() {}

    /**
     * Points the manager towards the provided world folder and invalidates caches so the next
     * read happens from the new location.
     *
     * @param worldFolder root world directory
     */
    public static void setStorageFolder(Path worldFolder) {
        synchronized (LOCK) {
            // Claims live at <world>/migueleconomy/daily_claims.json; resetting the map and the
            // flag makes the next claim or status check reload from this file.
            storagePath = worldFolder.resolve("migueleconomy").resolve("daily_claims.json");
            loaded = false;
            LAST_CLAIMS.clear();
        }
    }

    /**
     * Loads persisted daily reward data from disk, replacing the in-memory cache.
     */
    public static void load() {
        synchronized (LOCK) {
            LAST_CLAIMS.clear();
            // The flag is set before any reading, so a missing or unreadable file still counts as
            // loaded and is not retried on every claim.
            loaded = true;
            if (storagePath == null || !Files.exists(storagePath)) {
                return;
            }
            try (Reader reader = Files.newBufferedReader(storagePath)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    try {
                        UUID playerId = UUID.fromString(entry.getKey());
                        long epochDay = entry.getValue().getAsLong();
                        LAST_CLAIMS.put(playerId, epochDay);
                    } catch (Exception parseError) {
                        MiguelEconomy.LOGGER.warn("Skipping malformed daily claim entry: {}", entry.getKey());
                    }
                }
            } catch (Exception e) {
                MiguelEconomy.LOGGER.error("Failed to load daily claims", e);
            }
        }
    }

    /**
     * Persists the current cache to disk.
     */
    public static void save() {
        synchronized (LOCK) {
            if (storagePath == null) {
                return;
            }
            try {
                // Creates the migueleconomy folder on first save; the whole map is written each
                // time as a pretty-printed object mapping UUID string to epoch day.
                Files.createDirectories(storagePath.getParent());
                JsonObject root = new JsonObject();
                for (Map.Entry<UUID, Long> entry : LAST_CLAIMS.entrySet()) {
                    root.addProperty(entry.getKey().toString(), entry.getValue());
                }
                try (Writer writer = Files.newBufferedWriter(storagePath)) {
                    GSON.toJson(root, writer);
                }
            } catch (IOException e) {
                MiguelEconomy.LOGGER.error("Failed to save daily claims", e);
            }
        }
    }

    /**
     * Clears any in-memory caches and forgets the storage location.
     */
    public static void clear() {
        synchronized (LOCK) {
            loaded = false;
            // With the path null, load leaves the map empty and save returns early, so claims made
            // before setStorageFolder is called again are held only in memory.
            storagePath = null;
            LAST_CLAIMS.clear();
        }
    }

    /**
     * Handles a manual claim request.
     *
     * @param player online player
     */
    public static void handleManualCommand(ServerPlayer player) {
        if (!isFeatureEnabled()) {
            player.m_213846_(Component.m_237115_("message.migueleconomy.daily.disabled"));
            return;
        }

        // In automatic mode the command never pays; it only reports whether today's claim
        // happened.
        if (Config.DAILY_REWARD_AUTOMATIC.get()) {
            if (hasClaimedToday(player.m_20148_())) {
                player.m_213846_(Component.m_237110_(
                        "message.migueleconomy.daily.auto_status",
                        timeUntilNextUtcMidnight()));
            } else {
                player.m_213846_(Component.m_237115_("message.migueleconomy.daily.auto_waiting"));
            }
            return;
        }

        // A false result means today's claim already exists, which is reported with the time left
        // until the UTC reset.
        if (!tryClaimAndNotify(player, false)) {
            player.m_213846_(Component.m_237110_(
                    "message.migueleconomy.daily.already_claimed",
                    timeUntilNextUtcMidnight()));
        }
    }

    /**
     * Invoked when a player logs in. Automatically distributes the reward when enabled.
     *
     * @param player the player who logged in
     */
    public static void handleAutomaticLogin(ServerPlayer player) {
        if (!isFeatureEnabled() || !Config.DAILY_REWARD_AUTOMATIC.get()) {
            return;
        }
        // The result is ignored, so a login after today's claim produces no message.
        tryClaimAndNotify(player, true);
    }

    private static boolean tryClaimAndNotify(ServerPlayer player, boolean automatic) {
        // A negative configured amount is clamped to 0; for example, -50 pays 0, yet the claim is
        // still recorded for the day.
        final long reward = Math.max(0L, Config.DAILY_REWARD_AMOUNT.get());

        final String msgKey;
        final long paid;

        // The check, payment and record happen under one lock, so two concurrent calls for the
        // same player cannot both pay; load and save re-enter the same monitor, which Java's
        // synchronized allows.
        synchronized (LOCK) {
            ensureLoaded();
            long today = todayEpochDay();
            UUID uuid = player.m_20148_();
            // A player with no entry defaults to Long.MIN_VALUE, below any real day. Using >=
            // rather than == also blocks a claim when the stored day is ahead of the current
            // clock.
            long lastClaim = LAST_CLAIMS.getOrDefault(uuid, Long.MIN_VALUE);
            if (lastClaim >= today) {
                return false;
            }

            MoneyUtils.addMoney(player, reward);
            long newBalance = MoneyUtils.getBalance(player);
            ScoreboardHandler.updatePlayerScore(player, newBalance);

            // The claim is recorded only after addMoney returns, so an exception while paying
            // leaves the player free to claim again.
            LAST_CLAIMS.put(uuid, today);
            save();

            msgKey = automatic ? "message.migueleconomy.daily.claimed_auto"
                               : "message.migueleconomy.daily.claimed";
            paid = reward;
        }

        player.m_213846_(Component.m_237110_(msgKey, paid));
        return true;
    }

    private static boolean isFeatureEnabled() {
        return Config.ENABLE_ECONOMY.get() && Config.ENABLE_DAILY_REWARD.get();
    }

    private static boolean hasClaimedToday(UUID playerId) {
        synchronized (LOCK) {
            ensureLoaded();
            long lastClaim = LAST_CLAIMS.getOrDefault(playerId, Long.MIN_VALUE);
            return lastClaim >= todayEpochDay();
        }
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    private static long todayEpochDay() {
        // Uses the UTC date, not the server's zone, so the day rolls over at UTC midnight for
        // every player.
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    private static String timeUntilNextUtcMidnight() {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ZonedDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay(ZoneOffset.UTC);
        Duration duration = Duration.between(now, nextMidnight);
        long hours = duration.toHours();
        // Example: at 21:35:40 UTC the gap is 2h24m20s, giving hours 2 and minutes 24, so "2h
        // 24m". Seconds are dropped, and at exactly midnight the result is "24h 0m".
        long minutes = duration.minusHours(hours).toMinutes();
        return hours + "h " + minutes + "m";
    }
}
