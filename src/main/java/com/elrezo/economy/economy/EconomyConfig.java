/*
 * Settings are declared once in a static block that fills the ordered key-to-default map and the
 * default TOML text together. Each instance holds one immutable map that load, copy and
 * restoreFrom replace whole. The getters cast stored values to the type of each key's default, and
 * convert makes every loaded value match that type. A caller can take copy() before load and hand
 * it to restoreFrom to roll back a reload.
 */
package com.elrezo.economy.economy;

import com.elrezo.economy.util.AtomicFiles;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings from config.toml in the mod's config dir; a missing file is written with the defaults.
 * Services keep a reference to one shared instance, so load and restoreFrom change it in place.
 * A key left out of the file keeps its default.
 */
public class EconomyConfig {

    /**
     * Insertion order keeps keys in declaration order, and load walks this map, so only keys
     * listed here are ever read from the file.
     */
    private static final Map<String, Object> DEFAULTS = new LinkedHashMap<>();
    /**
     * Both static fields are declared above the static block on purpose: initializers run in
     * textual order, so declaring them lower would leave them null when section and add run.
     */
    private static final StringBuilder DEFAULT_TOML = new StringBuilder(
            "# MiguelEconomy settings. Run /eco reload after editing.\n");

    static {
        section("Money");
        // The L suffix makes this default a Long, which fixes the type convert accepts and
        // longValue casts to; writing 1_000 would store an Integer and getStartingBalance would
        // throw ClassCastException.
        add("starting_balance", 1_000L, "Balance of a player who has no account yet.");
        add("currency_name", "coins", "Plural name used in messages.");
        add("currency_symbol", "$", null);
        add("money_display_compact", true, "Show large amounts as 1.5M.");
        add("money_compact_threshold", 1_000_000L, null);
        // A plain int literal makes this an Integer key, so a file value above 2147483647 is
        // rejected.
        add("money_compact_decimals", 2, null);
        add("death_penalty", 0, "Percent of the balance lost on death; 0 turns it off.");
        add("transaction_logging_enabled", true, null);

        section("Commands (shop, market and orders stay open at their NPCs when off)");
        add("shop_command_enabled", true, null);
        add("market_command_enabled", true, null);
        add("orders_command_enabled", true, null);
        add("menu_command_enabled", true, null);
        add("request_command_enabled", true, null);
        add("request_timeout_seconds", 120, null);
        add("npc_commands_enabled", false, "NPC 'commands' abilities run as the server console.");

        section("Daily reward");
        add("daily_enabled", true, null);
        add("daily_reward", 100L, null);
        add("daily_streak_enabled", true, null);
        add("daily_streak_bonus", 10L, "Added per consecutive day after the first.");
        add("daily_streak_max_days", 7, "Streak days counted toward the bonus; 0 means no cap.");

        section("Buy orders");
        add("orders_enabled", true, null);
        add("orders_tax_enabled", false, null);
        add("orders_tax_free_listing", 1, "Concurrent orders a player may have before the tax applies.");
        add("orders_creation_tax_percent", 5, null);
        add("orders_max_quantity_per_order", 2_304, null);
        add("orders_min_price_per_item", 1L, null);
        add("orders_max_price_per_item", 1_000_000_000L, null);
        add("orders_max_concurrent_orders_per_player", 10, null);
        add("orders_max_total_active_orders", 500, null);

        section("Market");
        add("market_max_listings_per_player", 10, null);
        add("market_max_total_listings", 500, null);
        add("market_listing_expiration_days", 7, null);

        section("Chunk claims (FTB Chunks or Open Parties and Claims)");
        add("claim_enabled", true, null);
        add("claim_cost", 100L, null);
        add("claim_forceload_cost", 500L, null);
        add("claim_resell_percent", 50, "Share of the price refunded when a claim is given up.");
        add("claim_check_interval_seconds", 30, null);

        section("Dynamic shop prices (shops and items may override each key)");
        add("dynamic_pricing_save_every_successful_transactions", 10, null);
        add("dynamic_pricing_decay_half_life_minutes", 60L, null);
        // A double literal makes this a Double key, so the file may write 1 and convert turns it
        // into 1.0.
        add("dynamic_pricing_min_multiplier", 0.5, null);
        add("dynamic_pricing_max_multiplier", 2.0, null);
        add("dynamic_pricing_default_pressure_change", 0.01, null);
        add("dynamic_pricing_history_max_samples", 100, null);
        add("dynamic_pricing_history_min_sample_interval_minutes", 5L, null);
    }

    // Replaced as a whole, never changed, so a copy can share it.
    private volatile Map<String, Object> values = Map.copyOf(DEFAULTS);

    /**
     * Reads the file, or writes the defaults when it is missing. A file that is not valid TOML, or
     * a value of the wrong type, throws and leaves the current values as they were.
     */
    public void load(Path configToml) throws IOException {
        if (!Files.exists(configToml)) {
            // toAbsolutePath gives a bare file name such as "config.toml" a parent, so getParent
            // does not return null here.
            Files.createDirectories(configToml.toAbsolutePath().getParent());
            AtomicFiles.writeString(configToml, DEFAULT_TOML.toString());
            // Resets to defaults even when an earlier load had set other values.
            values = Map.copyOf(DEFAULTS);
            return;
        }

        UnmodifiableConfig toml;
        try (Reader reader = Files.newBufferedReader(configToml)) {
            toml = new TomlParser().parse(reader);
        } catch (RuntimeException e) {
            throw new IOException("Could not read " + configToml.getFileName() + ": " + e.getMessage(), e);
        }

        // Starting from a copy of the defaults is what lets absent keys keep their default values.
        Map<String, Object> loaded = new LinkedHashMap<>(DEFAULTS);
        for (Map.Entry<String, Object> entry : DEFAULTS.entrySet()) {
            // A key present in the file but not in DEFAULTS is never looked up, so it is ignored.
            Object raw = toml.get(entry.getKey());
            if (raw != null) {
                loaded.put(entry.getKey(), convert(entry.getKey(), raw, entry.getValue(), configToml));
            }
        }
        // The single write comes after every key has converted, so a reader sees either the whole
        // old map or the whole new one.
        values = Map.copyOf(loaded);
    }

    public EconomyConfig copy() {
        EconomyConfig copy = new EconomyConfig();
        // Sharing the map is enough because it is immutable; a later load on either instance only
        // replaces that instance's reference.
        copy.values = values;
        return copy;
    }

    public void restoreFrom(EconomyConfig previous) {
        values = previous.values;
    }

    /**
     * Each getter's cast helper must match the default's type, for example longValue for 1_000L; a
     * mismatch throws ClassCastException on every call.
     */
    public long getStartingBalance() { return longValue("starting_balance"); }
    public String getCurrencyName() { return (String) values.get("currency_name"); }
    public String getCurrencySymbol() { return (String) values.get("currency_symbol"); }
    public boolean isMoneyDisplayCompact() { return flag("money_display_compact"); }
    public long getMoneyCompactThreshold() { return longValue("money_compact_threshold"); }
    public int getMoneyCompactDecimals() { return intValue("money_compact_decimals"); }
    public int getDeathPenalty() { return intValue("death_penalty"); }
    public boolean isTransactionLoggingEnabled() { return flag("transaction_logging_enabled"); }

    public boolean isShopCommandEnabled() { return flag("shop_command_enabled"); }
    public boolean isMarketCommandEnabled() { return flag("market_command_enabled"); }
    public boolean isOrdersCommandEnabled() { return flag("orders_command_enabled"); }
    public boolean isMenuCommandEnabled() { return flag("menu_command_enabled"); }
    public boolean isRequestCommandEnabled() { return flag("request_command_enabled"); }
    public int getRequestTimeoutSeconds() { return intValue("request_timeout_seconds"); }
    public boolean isNpcCommandsEnabled() { return flag("npc_commands_enabled"); }

    public boolean isDailyEnabled() { return flag("daily_enabled"); }
    public long getDailyReward() { return longValue("daily_reward"); }
    public boolean isDailyStreakEnabled() { return flag("daily_streak_enabled"); }
    public long getDailyStreakBonus() { return longValue("daily_streak_bonus"); }
    public int getDailyStreakMaxDays() { return intValue("daily_streak_max_days"); }

    public boolean isOrdersEnabled() { return flag("orders_enabled"); }
    public boolean isOrdersTaxEnabled() { return flag("orders_tax_enabled"); }
    public int getOrdersTaxFreeListing() { return intValue("orders_tax_free_listing"); }
    public int getOrdersCreationTaxPercent() { return intValue("orders_creation_tax_percent"); }
    public int getOrdersMaxQuantityPerOrder() { return intValue("orders_max_quantity_per_order"); }
    public long getOrdersMinPricePerItem() { return longValue("orders_min_price_per_item"); }
    public long getOrdersMaxPricePerItem() { return longValue("orders_max_price_per_item"); }
    public int getOrdersMaxConcurrentOrdersPerPlayer() { return intValue("orders_max_concurrent_orders_per_player"); }
    public int getOrdersMaxTotalActiveOrders() { return intValue("orders_max_total_active_orders"); }

    public int getMarketMaxListingsPerPlayer() { return intValue("market_max_listings_per_player"); }
    public int getMarketMaxTotalListings() { return intValue("market_max_total_listings"); }
    public int getMarketListingExpirationDays() { return intValue("market_listing_expiration_days"); }

    public boolean isClaimEnabled() { return flag("claim_enabled"); }
    public long getClaimCost() { return longValue("claim_cost"); }
    public long getClaimForceloadCost() { return longValue("claim_forceload_cost"); }
    public int getClaimResellPercent() { return intValue("claim_resell_percent"); }
    public int getClaimCheckIntervalSeconds() { return intValue("claim_check_interval_seconds"); }

    public int getDynamicPricingSaveEverySuccessfulTransactions() { return intValue("dynamic_pricing_save_every_successful_transactions"); }
    public long getDynamicPricingDecayHalfLifeMinutes() { return longValue("dynamic_pricing_decay_half_life_minutes"); }
    public double getDynamicPricingMinMultiplier() { return doubleValue("dynamic_pricing_min_multiplier"); }
    public double getDynamicPricingMaxMultiplier() { return doubleValue("dynamic_pricing_max_multiplier"); }
    public double getDynamicPricingDefaultPressureChange() { return doubleValue("dynamic_pricing_default_pressure_change"); }
    public int getDynamicPricingHistoryMaxSamples() { return intValue("dynamic_pricing_history_max_samples"); }
    public long getDynamicPricingHistoryMinSampleIntervalMinutes() { return longValue("dynamic_pricing_history_min_sample_interval_minutes"); }

    private boolean flag(String key) {
        // Unboxing never sees null for a declared key, since values always holds every key in
        // DEFAULTS.
        return (Boolean) values.get(key);
    }

    private int intValue(String key) {
        return (Integer) values.get(key);
    }

    private long longValue(String key) {
        return (Long) values.get(key);
    }

    private double doubleValue(String key) {
        return (Double) values.get(key);
    }

    /** The value in the default's type; whole numbers must be whole and fit that type. */
    private static Object convert(String key, Object raw, Object defaultValue, Path file) throws IOException {
        // Booleans and strings pass only when the file uses the same TOML type; for example "true"
        // in quotes for a boolean key falls through to the exception.
        if (defaultValue instanceof Boolean && raw instanceof Boolean) {
            return raw;
        }
        if (defaultValue instanceof String && raw instanceof String) {
            return raw;
        }
        // Any number fits a Double key; for example 2 becomes 2.0.
        if (defaultValue instanceof Double && raw instanceof Number number) {
            return number.doubleValue();
        }
        // A fractional file value such as 1.5 for an Integer or Long key skips this branch and is
        // rejected.
        if (raw instanceof Integer || raw instanceof Long) {
            long whole = ((Number) raw).longValue();
            if (defaultValue instanceof Long) {
                // An Integer from the parser, for example 5, widens to 5L for a Long key.
                return whole;
            }
            // The round trip detects overflow: 3000000000 casts to -1294967296, the comparison
            // fails, and the value is rejected.
            if (defaultValue instanceof Integer && whole == (int) whole) {
                return (int) whole;
            }
        }
        throw new IOException("Invalid value for " + key + " in " + file.getFileName() + ": " + raw
                + " (expected " + describe(defaultValue) + ")");
    }

    private static String describe(Object defaultValue) {
        if (defaultValue instanceof Boolean) return "true or false";
        if (defaultValue instanceof String) return "a quoted string";
        if (defaultValue instanceof Double) return "a number";
        // 2147483647 is the largest int, the limit that convert's range check enforces.
        return defaultValue instanceof Integer ? "a whole number up to 2147483647" : "a whole number";
    }

    private static void section(String title) {
        // The leading newline leaves a blank line before each section heading.
        DEFAULT_TOML.append("\n# ").append(title).append('\n');
    }

    private static void add(String key, Object defaultValue, String comment) {
        DEFAULTS.put(key, defaultValue);
        // A null comment writes no comment line, only the key line.
        if (comment != null) {
            DEFAULT_TOML.append("# ").append(comment).append('\n');
        }
        String shown = defaultValue instanceof String text
                ? '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"'
                : String.valueOf(defaultValue);
        DEFAULT_TOML.append(key).append(" = ").append(shown).append('\n');
    }
}
