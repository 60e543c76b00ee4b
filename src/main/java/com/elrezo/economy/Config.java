/*
 * Declares every setting of the mod in one Forge config spec and registers it. The static block
 * defines each value inside a named section, using a push, the defines, then the matching pop,
 * with a default, an allowed range where one applies, and the comment written into the file. It
 * then builds SPEC from the shared BUILDER once all values exist. The public static handles are
 * what the rest of the program reads, while register() hands SPEC to the Forge Config API Port
 * registry as the COMMON config.
 */
package com.elrezo.economy;

import java.util.List;

import fuzs.forgeconfigapiport.fabric.api.forge.v4.ForgeConfigRegistry;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class Config {
    /**
     * Shared builder that every define below writes to; each value lands under whichever section
     * was pushed last, so the order of push, define and pop decides each key's path.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    /**
     * Assigned only once, as the last step of the static block, after every handle above has been
     * defined, so the built spec covers all of them.
     */
    public static final ForgeConfigSpec SPEC;

    // Features
    public static final ForgeConfigSpec.BooleanValue ENABLE_ECONOMY;
    /**
     * Feature switches, each a plain boolean defaulting to true and stored under the Features
     * section.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_JOBS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SHOP;
    public static final ForgeConfigSpec.BooleanValue ENABLE_AUCTION_HOUSE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MONEY_ITEM;

    // Balance
    public static final ForgeConfigSpec.LongValue STARTING_BALANCE;
    /**
     * Kept as an int with range 0 to Integer.MAX_VALUE, while the starting balance and daily
     * reward are long values.
     */
    public static final ForgeConfigSpec.IntValue MAX_BALANCE;

    // Daily Reward
    public static final ForgeConfigSpec.BooleanValue ENABLE_DAILY_REWARD;
    public static final ForgeConfigSpec.LongValue DAILY_REWARD_AMOUNT;
    public static final ForgeConfigSpec.BooleanValue DAILY_REWARD_AUTOMATIC;

    // Death Penalty
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEATH_PENALTY;
    public static final ForgeConfigSpec.IntValue DEATH_PENALTY_PERCENTAGE;

    // Auction House
    public static final ForgeConfigSpec.BooleanValue ENABLE_AUCTION_BROADCASTS;
    public static final ForgeConfigSpec.IntValue AUCTION_MAX_LISTINGS_PER_PLAYER;
    /**
     * Holds item ID strings; the file may leave the list empty.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> AUCTION_BLACKLISTED_ITEMS;

    // Discord
    public static final ForgeConfigSpec.ConfigValue<String> DISCORD_AUCTION_WEBHOOK_URL;
    public static final ForgeConfigSpec.ConfigValue<String> DISCORD_SHOP_WEBHOOK_URL;

    // Dynamic Pricing
    public static final ForgeConfigSpec.IntValue DYNAMIC_PRICE_SAVE_INTERVAL;

    // System
    public static final ForgeConfigSpec.BooleanValue ENABLE_DEBUG_MODE;
    /**
     * Stored in the same file as the user settings and defaults to true, so a fresh config file
     * starts with it set.
     */
    public static final ForgeConfigSpec.BooleanValue FIRST_RUN;

    static {
        // Features
        BUILDER.push("Features");

        // Pushed section names nest into the key path, so this value sits at
        // Features.enableEconomy in the file.
        ENABLE_ECONOMY = BUILDER
                .comment("Enable the virtual currency system")
                .define("enableEconomy", true);

        ENABLE_JOBS = BUILDER
                .comment("Enable the jobs system and /job command")
                .define("enableJobs", true);

        ENABLE_SHOP = BUILDER
                .comment("Enable the admin shop")
                .define("enableShop", true);

        ENABLE_AUCTION_HOUSE = BUILDER
                .comment("Enable the auction house")
                .define("enableAuctionHouse", true);

        ENABLE_MONEY_ITEM = BUILDER
                .comment("Enable the physical money item")
                .define("enableMoneyItem", true);

        // Every push is closed before the next section opens; a missing pop would nest the
        // following sections inside this one.
        BUILDER.pop();

        // Balance
        BUILDER.push("Balance");

        // The range check admits only values from 0 through Long.MAX_VALUE, so a negative starting
        // balance in the file fails it.
        STARTING_BALANCE = BUILDER
                .comment("Starting balance for new players")
                .defineInRange("startingBalance", 1000L, 0L, Long.MAX_VALUE);

        MAX_BALANCE = BUILDER
                .comment("Maximum balance (0 = unlimited)")
                .defineInRange("maxBalance", 0, 0, Integer.MAX_VALUE);

        BUILDER.pop();

        // Daily Reward
        BUILDER.push("DailyReward");

        ENABLE_DAILY_REWARD = BUILDER
                .comment("Enable daily reward system")
                .define("enableDailyReward", true);

        // Long range from 0 upward; 0 is allowed and is a valid amount.
        DAILY_REWARD_AMOUNT = BUILDER
                .comment("Amount granted by the daily reward command")
                .defineInRange("dailyRewardAmount", 100L, 0L, Long.MAX_VALUE);

        DAILY_REWARD_AUTOMATIC = BUILDER
                .comment("Grant daily reward automatically on player login instead of /daily command")
                .define("dailyRewardAutomatic", false);

        BUILDER.pop();

        // Death Penalty
        BUILDER.push("DeathPenalty");

        ENABLE_DEATH_PENALTY = BUILDER
                .comment("Enable death penalty (lose percentage of balance on death)")
                .define("enableDeathPenalty", false);

        // The range is capped at 100 because the value is a percentage; the default is 5.
        DEATH_PENALTY_PERCENTAGE = BUILDER
                .comment("Percentage of balance lost on death (0-100)")
                .defineInRange("deathPenaltyPercentage", 5, 0, 100);

        BUILDER.pop();

        // Auction House
        BUILDER.push("AuctionHouse");

        ENABLE_AUCTION_BROADCASTS = BUILDER
                .comment("Broadcast messages to all players when items are listed or purchased")
                .define("enableAuctionBroadcasts", true);

        // Accepts 0 to 1000, and 0 is the unlimited case named in its comment.
        AUCTION_MAX_LISTINGS_PER_PLAYER = BUILDER
                .comment("Maximum number of active listings per player (0 = unlimited)")
                .defineInRange("maxListingsPerPlayer", 0, 0, 1000);

        AUCTION_BLACKLISTED_ITEMS = BUILDER
                .comment("List of item IDs that cannot be sold on the auction house",
                        "Example: [\"minecraft:bedrock\", \"minecraft:command_block\"]")
                .defineListAllowEmpty(List.of("blacklistedItems"), List::of, obj -> obj instanceof String);

        BUILDER.pop();

        // Discord
        BUILDER.push("Discord");

        // Defaults to the empty string, which its comment names as the off state; no format check
        // is applied to the text.
        DISCORD_AUCTION_WEBHOOK_URL = BUILDER
                .comment("Discord webhook URL for Auction House logs (leave empty to disable)")
                .define("auctionWebhookUrl", "");

        // Same empty-string default as the auction URL, kept as a separate key so each log can go
        // to its own webhook.
        DISCORD_SHOP_WEBHOOK_URL = BUILDER
                .comment("Discord webhook URL for Shop logs (leave empty to disable)")
                .define("shopWebhookUrl", "");

        BUILDER.pop();

        // Dynamic Pricing
        BUILDER.push("DynamicPricing");

        // Seconds, 0 to 3600, default 60; 0 is the value its comment reserves for turning off
        // periodic saving.
        DYNAMIC_PRICE_SAVE_INTERVAL = BUILDER
                .comment("How often (in seconds) dynamic prices are saved to disk and decayed.",
                         "Set to 0 to disable periodic saving (prices still save on server stop).")
                .defineInRange("saveIntervalSeconds", 60, 0, 3600);

        BUILDER.pop();

        // System
        BUILDER.push("System");

        ENABLE_DEBUG_MODE = BUILDER
                .comment("Enable debug mode for detailed error reporting in chat to operators")
                .define("enableDebugMode", false);

        // Defaults to true and lives in the System section beside the debug switch.
        FIRST_RUN = BUILDER
                .comment("Internal flag to track if this is the first run of the mod")
                .define("firstRun", true);

        BUILDER.pop();

        // Built once after the last pop, so the spec reflects every section defined above.
        SPEC = BUILDER.build();
    }

    /**
     * Register configuration with Forge Config API Port
     */
    public static void register() {
        // Registered as COMMON under a fixed file name in the loader's config folder, which loads
        // the file at once, so this has to run before anything reads a value.
        ForgeConfigRegistry.INSTANCE.register(MiguelEconomy.MODID, ModConfig.Type.COMMON, SPEC, "migueleconomy-common.toml");
    }
}
