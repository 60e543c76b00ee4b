/*
 * Keeps one definition per job: an icon id, a level table and XP action rules. Built-in defaults
 * exist for MINER, HUNTER, FARMER and TRADER, and the file migueleconomy/jobs.json in the loader
 * config folder is laid over them. load starts from those defaults and overlays each job object it
 * finds in the file. A missing job, icon, levels or actions key keeps the default, and a level
 * table shorter than the default is topped up from it. When the file is absent, or a table was
 * extended, the current definitions are written back as pretty-printed JSON. getDefinition loads
 * on first use, and all state changes happen inside load under LOCK.
 */
package com.elrezo.economy.jobs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.MiguelEconomy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;

/**
 * Loads jobs.json from config and exposes job definitions.
 */
public final class JobConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Object LOCK = new Object();
    /**
     * Taken from the loader's config folder on each load, so a server started again in this JVM
     * reads its own folder.
     */
    private static Path CONFIG_PATH;

    /**
     * This map is replaced as a whole rather than edited, so a reader holding LOCK sees either the
     * old map or the new one.
     */
    private static Map<JobType, JobDefinition> definitions = new EnumMap<>(JobType.class);
    /**
     * ensureLoaded reads this flag without the lock. Two threads may therefore both call load;
     * LOCK runs them one after the other, and the second simply reloads.
     */
    private static boolean loaded = false;
    /**
     * parseLevels sets this flag while load runs, and load consumes it at the end.
     */
    private static boolean rewriteRequired = false;

    private JobConfigManager() {
    }

    /**
     * Reload jobs from disk, falling back to defaults when needed.
     */
    public static void load() {
        synchronized (LOCK) {
            CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("migueleconomy").resolve("jobs.json");
            rewriteRequired = false;
            // Defaults form the base, so any job type that the file lacks or fails to parse keeps
            // its built-in definition.
            Map<JobType, JobDefinition> parsed = buildDefaultDefinitions();
            // On first run the defaults are written out, which gives users a template to edit.
            if (!Files.exists(CONFIG_PATH)) {
                definitions = parsed;
                writeCurrentConfig();
                loaded = true;
                return;
            }

            try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
                // A root that is not a JSON object throws here. The catch below then keeps
                // whatever parsed holds.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                JsonObject jobs = root.has("jobs") && root.get("jobs").isJsonObject()
                        ? root.getAsJsonObject("jobs")
                        : new JsonObject();

                // Only ids of known JobType values are looked up. Any other key under "jobs" is
                // ignored.
                for (JobType type : JobType.values()) {
                    JsonObject jobObj = jobs.has(type.id()) && jobs.get(type.id()).isJsonObject()
                            ? jobs.getAsJsonObject(type.id())
                            : null;
                    parsed.put(type, parseJobDefinition(type, jobObj, parsed.get(type)));
                }
            } catch (Exception e) {
                MiguelEconomy.LOGGER.error("Failed to load jobs config, defaults will be used", e);
                // After an error, parsed still holds the file values for job types handled before
                // the failure and defaults for the rest. The flag is cleared so a partly read file
                // is never overwritten.
                rewriteRequired = false;
            }

            definitions = parsed;
            loaded = true;
            if (rewriteRequired) {
                writeCurrentConfig();
                rewriteRequired = false;
            }
        }
    }

    /**
     * @param type job type
     * @return definition for the job, lazy-loaded if needed
     */
    public static JobDefinition getDefinition(JobType type) {
        ensureLoaded();
        synchronized (LOCK) {
            return definitions.get(type);
        }
    }

    private static void ensureLoaded() {
        if (!loaded) {
            load();
        }
    }

    /**
     * A null raw object means the file has no entry for this job, so the whole default definition
     * is used.
     */
    private static JobDefinition parseJobDefinition(JobType type, JsonObject raw, JobDefinition fallback) {
        if (raw == null) {
            return fallback;
        }

        String icon = fallback.iconId();
        if (raw.has("icon") && raw.get("icon").isJsonPrimitive()) {
            String iconCandidate = raw.get("icon").getAsString();
            if (isValidTargetId(iconCandidate)) {
                icon = iconCandidate;
            } else {
                MiguelEconomy.LOGGER.warn("Invalid icon id '{}' for job {}, using fallback", iconCandidate, type.id());
            }
        }

        // getAsJsonArray gives null for a missing key, which selects the fallback. A non-array
        // value throws, which load's catch handles.
        List<LevelEntry> levels = parseLevels(type, raw.getAsJsonArray("levels"), fallback.levels());
        List<ActionRule> actions = parseActions(type, raw.getAsJsonArray("actions"), fallback.actions());
        return new JobDefinition(icon, levels, actions);
    }

    private static List<LevelEntry> parseLevels(JobType type, JsonArray levelsRaw, List<LevelEntry> fallback) {
        if (levelsRaw == null) {
            return fallback;
        }

        List<LevelEntry> parsed = new ArrayList<>();
        // These starting values let the first entry pass the order check with any level of 1 or
        // more and any XP of 0 or more.
        int prevLevel = 0;
        long prevXp = -1L;

        for (JsonElement element : levelsRaw) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            int level = obj.has("level") ? obj.get("level").getAsInt() : -1;
            // A negative xp_required is clamped to 0 rather than rejected, so it still counts as
            // usable.
            long xpRequired = obj.has("xp_required") ? Math.max(0L, obj.get("xp_required").getAsLong()) : -1L;
            long reward = obj.has("reward_money") ? Math.max(0L, obj.get("reward_money").getAsLong()) : 0L;

            // Entries without a usable level or xp_required are skipped.
            if (level <= 0 || xpRequired < 0) {
                continue;
            }
            // Levels must rise strictly, while XP may stay equal. For example, entries 1(0),
            // 2(100), 2(150) discard the whole table in favour of the defaults.
            if (level <= prevLevel || xpRequired < prevXp) {
                MiguelEconomy.LOGGER.warn("Invalid level order for job {}, using fallback levels", type.id());
                return fallback;
            }
            parsed.add(new LevelEntry(level, xpRequired, reward));
            prevLevel = level;
            prevXp = xpRequired;
        }

        // Ensure parsed table starts at level 1 with zero XP.
        if (parsed.isEmpty()) {
            return fallback;
        }
        LevelEntry first = parsed.get(0);
        // A table whose first usable entry is level 2, or level 1 with 50 XP, is replaced entirely
        // by the fallback.
        if (first.level() != 1 || first.xpRequired() != 0) {
            MiguelEconomy.LOGGER.warn("Job {} must start at level 1 with xp_required 0, using fallback levels", type.id());
            return fallback;
        }

        // Preserve user config but make sure level cap reaches at least the default table.
        int parsedMaxLevel = parsed.get(parsed.size() - 1).level();
        int fallbackMaxLevel = fallback.get(fallback.size() - 1).level();
        // Example: a file table ending at level 5 with 20000 XP. Default levels 6 to 17 need at
        // most 19700, so they are skipped, while 18 (22600), 19 and 20 are appended. The table
        // therefore jumps from level 5 to 18.
        if (parsedMaxLevel < fallbackMaxLevel) {
            long lastXp = parsed.get(parsed.size() - 1).xpRequired();
            int originalMaxLevel = parsedMaxLevel;
            for (LevelEntry fallbackEntry : fallback) {
                if (fallbackEntry.level() <= parsedMaxLevel) {
                    continue;
                }
                // Keep strictly increasing XP thresholds when filling from defaults.
                if (fallbackEntry.xpRequired() > lastXp) {
                    parsed.add(fallbackEntry);
                    parsedMaxLevel = fallbackEntry.level();
                    lastXp = fallbackEntry.xpRequired();
                }
            }
            if (parsedMaxLevel > originalMaxLevel) {
                MiguelEconomy.LOGGER.info("Extended job {} level table from {} to {} using defaults", type.id(), originalMaxLevel, parsedMaxLevel);
                // The file is rewritten only when at least one default entry was appended.
                rewriteRequired = true;
            }
        }
        return Collections.unmodifiableList(parsed);
    }

    private static List<ActionRule> parseActions(JobType type, JsonArray actionsRaw, List<ActionRule> fallback) {
        if (actionsRaw == null) {
            // Only a missing array falls back. A present array whose entries are all invalid
            // yields an empty rule list.
            return fallback;
        }

        List<ActionRule> parsed = new ArrayList<>();
        for (JsonElement element : actionsRaw) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject obj = element.getAsJsonObject();
            JobActionType actionType = JobActionType.fromString(obj.has("action") ? obj.get("action").getAsString() : null);
            String target = obj.has("target") ? obj.get("target").getAsString() : "*";
            // A missing xp defaults to 0, which the check below rejects, so each rule needs a
            // positive xp.
            long xp = obj.has("xp") ? obj.get("xp").getAsLong() : 0L;

            // A bad rule is skipped and logged, while the other rules in the same array are kept.
            if (actionType == null || xp <= 0 || !isValidTargetPattern(target)) {
                MiguelEconomy.LOGGER.warn("Skipping invalid action rule in job {}: {}", type.id(), obj);
                continue;
            }
            parsed.add(new ActionRule(actionType, target, xp));
        }
        return Collections.unmodifiableList(parsed);
    }

    /**
     * Accepts three forms: the wildcard "*", a tag written as "#" plus an id (for example
     * "#minecraft:coal_ores" checks "minecraft:coal_ores"), or a plain id. Null or blank values
     * fail.
     */
    private static boolean isValidTargetPattern(String target) {
        if (target == null || target.isBlank()) {
            return false;
        }
        if ("*".equals(target)) {
            return true;
        }
        if (target.startsWith("#")) {
            return isValidTargetId(target.substring(1));
        }
        return isValidTargetId(target);
    }

    /**
     * An id counts as valid when class_2960.method_60654 accepts it without throwing.
     */
    private static boolean isValidTargetId(String id) {
        try {
            class_2960.method_60654(id);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Serialises the current definitions map, so load assigns definitions and CONFIG_PATH before
     * calling this. Write failures are only logged, and the in-memory definitions stay in use.
     */
    private static void writeCurrentConfig() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            JsonObject root = new JsonObject();
            root.addProperty("version", 1);

            JsonObject jobs = new JsonObject();
            for (var entry : definitions.entrySet()) {
                jobs.add(entry.getKey().id(), toJson(entry.getValue()));
            }
            root.add("jobs", jobs);

            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            MiguelEconomy.LOGGER.error("Failed to write default jobs config", e);
        }
    }

    private static JsonObject toJson(JobDefinition definition) {
        JsonObject obj = new JsonObject();
        obj.addProperty("icon", definition.iconId());

        JsonArray levels = new JsonArray();
        for (LevelEntry level : definition.levels()) {
            JsonObject levelObj = new JsonObject();
            levelObj.addProperty("level", level.level());
            levelObj.addProperty("xp_required", level.xpRequired());
            levelObj.addProperty("reward_money", level.rewardMoney());
            levels.add(levelObj);
        }
        obj.add("levels", levels);

        JsonArray actions = new JsonArray();
        for (ActionRule action : definition.actions()) {
            JsonObject actionObj = new JsonObject();
            // The action is written as the enum constant name.
            actionObj.addProperty("action", action.actionType().name());
            actionObj.addProperty("target", action.target());
            actionObj.addProperty("xp", action.xp());
            actions.add(actionObj);
        }
        obj.add("actions", actions);
        return obj;
    }

    private static Map<JobType, JobDefinition> buildDefaultDefinitions() {
        Map<JobType, JobDefinition> defaults = new EnumMap<>(JobType.class);
        // All four jobs share this same level table.
        List<LevelEntry> levels = defaultLevels();

        defaults.put(JobType.MINER, new JobDefinition(
                "minecraft:iron_pickaxe",
                levels,
                List.of(
                        new ActionRule(JobActionType.BLOCK_BREAK, "#minecraft:coal_ores", 5),
                        new ActionRule(JobActionType.BLOCK_BREAK, "#minecraft:iron_ores", 8),
                        new ActionRule(JobActionType.BLOCK_BREAK, "#minecraft:gold_ores", 12),
                        new ActionRule(JobActionType.BLOCK_BREAK, "#minecraft:diamond_ores", 20)
                )
        ));

        defaults.put(JobType.HUNTER, new JobDefinition(
                "minecraft:bow",
                levels,
                List.of(new ActionRule(JobActionType.ENTITY_KILL, "*", 6))
        ));

        defaults.put(JobType.FARMER, new JobDefinition(
                "minecraft:golden_hoe",
                levels,
                List.of(new ActionRule(JobActionType.CROP_HARVEST, "#minecraft:crops", 5))
        ));

        defaults.put(JobType.TRADER, new JobDefinition(
                "minecraft:emerald",
                levels,
                List.of(
                        new ActionRule(JobActionType.VILLAGER_TRADE, "*", 10),
                        new ActionRule(JobActionType.AH_BUY, "*", 8),
                        new ActionRule(JobActionType.AH_SELL, "*", 12),
                        new ActionRule(JobActionType.SHOP_BUY, "*", 4),
                        new ActionRule(JobActionType.SHOP_SELL, "*", 6)
                )
        ));

        return defaults;
    }

    /**
     * Thresholds start at level 1 with 0 XP and rise strictly, so this table passes every check in
     * parseLevels and can be used to extend shorter tables.
     */
    private static List<LevelEntry> defaultLevels() {
        // 1..20, progressive XP required and money rewards.
        return List.of(
                new LevelEntry(1, 0L, 0L),
                new LevelEntry(2, 100L, 50L),
                new LevelEntry(3, 250L, 100L),
                new LevelEntry(4, 500L, 150L),
                new LevelEntry(5, 900L, 250L),
                new LevelEntry(6, 1400L, 350L),
                new LevelEntry(7, 2000L, 500L),
                new LevelEntry(8, 2800L, 700L),
                new LevelEntry(9, 3800L, 900L),
                new LevelEntry(10, 5000L, 1200L),
                new LevelEntry(11, 6500L, 1500L),
                new LevelEntry(12, 8200L, 1800L),
                new LevelEntry(13, 10100L, 2100L),
                new LevelEntry(14, 12200L, 2400L),
                new LevelEntry(15, 14500L, 2800L),
                new LevelEntry(16, 17000L, 3200L),
                new LevelEntry(17, 19700L, 3600L),
                new LevelEntry(18, 22600L, 4000L),
                new LevelEntry(19, 25700L, 4500L),
                new LevelEntry(20, 29000L, 5000L)
        );
    }

    /**
     * Job definition: icon, level table and XP action rules.
     */
    public record JobDefinition(String iconId, List<LevelEntry> levels, List<ActionRule> actions) {
        /**
         * Copying into unmodifiable lists stops later changes to the caller's lists from reaching
         * the definition. A null list fails here with an exception.
         */
        public JobDefinition {
            levels = Collections.unmodifiableList(new ArrayList<>(levels));
            actions = Collections.unmodifiableList(new ArrayList<>(actions));
        }
    }

    /**
     * When read from the file, level is 1 or more and rises strictly, xpRequired is 0 or more and
     * never falls, and rewardMoney is 0 or more.
     */
    public record LevelEntry(int level, long xpRequired, long rewardMoney) {
    }

    /**
     * target is "*", "#" plus an id, or an id. Rules read from the file always have an xp above 0.
     */
    public record ActionRule(JobActionType actionType, String target, long xp) {
    }
}
