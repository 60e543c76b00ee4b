/*
 * Loads shop categories from JSON files in a shops directory into an in-memory map, and writes
 * replacement files from a dashboard draft. initialize sets the directory and calls reload, which
 * lists the .json files by name, parses each one through loadCategory and parseItemEntry, and
 * keeps the first category seen for each id. On the dashboard path, validateDashboardDraft checks
 * each known field against fixed bounds and builds normalized JSON objects, and
 * writeDashboardDraft then backs up, deletes and rewrites the files. Custom item data
 * ('components' or 'itemExpression') is built against a server only when one is passed, and
 * resolveTemplates turns it into per-entry templates after loading. The lookup methods read the
 * categories map that reload rebuilds.
 */
package com.elrezo.economy.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.elrezo.economy.compat.ItemDataCompat;
import com.elrezo.economy.compat.RegistryCompat;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

/**
 * Instance state is only the categories map and shopsDir. The static helpers take everything they
 * need as arguments, so validation can run without an instance, as checkDashboardDraft does.
 */
public class ShopService {

    /**
     * Applies to the category files that writeDashboardDraft writes, so each saved file is
     * indented over several lines rather than written on one line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Names the per-write backup folder under shops/backups. The precision is one second, so two
     * saves within the same second share a folder.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    /**
     * Upper bound, in characters, for both the compact 'components' JSON text and the raw
     * 'itemExpression' string.
     */
    private static final int MAX_ITEM_DATA_LENGTH = 4096;

    /**
     * Written as blocks.json only when reload finds no .json file at all. It then goes through
     * loadCategory like any other file, so every item id in it must exist in the registry for it
     * to load.
     */
    private static final String DEFAULT_BLOCKS_JSON = """
            {
              "id": "blocks",
              "name": "Blocks",
              "icon": "minecraft:stone",
              "items": [
                {
                  "item": "minecraft:stone",
                  "displayName": "Stone",
                  "buyPrice": 2,
                  "sellPrice": 1,
                  "quantity": 64,
                  "canBuy": true,
                  "canSell": true
                },
                {
                  "item": "minecraft:oak_log",
                  "displayName": "Oak Log",
                  "buyPrice": 8,
                  "sellPrice": 2,
                  "quantity": 16,
                  "canBuy": true,
                  "canSell": true
                }
              ]
            }
            """;

    /**
     * Keyed by category id. LinkedHashMap keeps insertion order, which is file-name order from
     * reload, so getCategories returns categories in that order.
     */
    private final Map<String, ShopCategory> categories = new LinkedHashMap<>();
    /**
     * Null until initialize runs. While it is null, reload leaves the map empty and
     * writeDashboardDraft refuses to write.
     */
    private Path shopsDir;

    /**
     * Errors are logged, not thrown, so startup continues with whatever reload loaded before the
     * failure, possibly nothing. Per-file parse errors are already handled inside reload, so only
     * directory-level I/O errors reach this catch.
     */
    public void initialize(Path modConfigDir) {
        this.shopsDir = modConfigDir.resolve("shops");
        try {
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to initialize shop service: " + e.getMessage());
        }
    }

    public void reload() throws IOException {
        // Cleared before anything else, so a reload replaces the map rather than merging into it,
        // and a failure further down leaves only the categories loaded up to that point.
        categories.clear();
        if (shopsDir == null) return;

        // Creates the folder on first run, so the Files.list call below does not fail on a missing
        // directory.
        Files.createDirectories(shopsDir);

        List<Path> jsonFiles = new ArrayList<>();
        try (Stream<Path> stream = Files.list(shopsDir)) {
            // Only the top level is listed, so files in the backups subfolder are never loaded.
            // Sorting by name makes the load order repeatable, and with it which file wins a
            // duplicate id.
            stream.filter(p -> p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(jsonFiles::add);
        }

        // Only an empty listing triggers the default. If files exist but every one fails to parse,
        // no default is written and the map stays empty.
        if (jsonFiles.isEmpty()) {
            Path defaultFile = shopsDir.resolve("blocks.json");
            Files.writeString(defaultFile, DEFAULT_BLOCKS_JSON);
            jsonFiles.add(defaultFile);
        }

        // Each file is isolated: any exception from loadCategory is logged and the loop moves on
        // to the next file, so one broken file does not block the others.
        for (Path file : jsonFiles) {
            try {
                ShopCategory category = loadCategory(file);
                if (category != null) {
                    // The id comes from the JSON content, not the file name. Example: if a.json
                    // and b.json both declare id 'blocks', a.json is loaded first and b.json is
                    // skipped with a duplicate-id message.
                    if (categories.containsKey(category.getId())) {
                        System.err.println("[MiguelEconomy] Shop file '" + file.getFileName()
                                + "' has duplicate id '" + category.getId() + "', skipping.");
                        continue;
                    }
                    categories.put(category.getId(), category);
                    System.out.println("[MiguelEconomy] Loaded shop category '" + category.getId()
                            + "' with " + category.getItems().size() + " items.");
                }
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Failed to load shop file '"
                        + file.getFileName() + "': " + e.getMessage());
            }
        }
    }

    /**
     * Runs the same validation as writeDashboardDraft without touching the disk. With a null
     * server, custom item data is checked only for shape and size and is not built.
     */
    public static void checkDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        validateDashboardDraft(draft, server);
    }

    /**
     * The steps are ordered so that nothing on disk changes unless the whole draft validates, and
     * the current files are copied to a backup before any of them is deleted. The in-memory map is
     * not touched here, so the new files are only picked up by a later reload.
     */
    public synchronized void writeDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        if (shopsDir == null) throw new IOException("Shop service is not initialized");

        List<JsonObject> validatedCategories = validateDashboardDraft(draft, server);
        Files.createDirectories(shopsDir);
        backupCurrentShopFiles();

        List<Path> existingFiles = listShopJsonFiles();
        // Every existing top-level .json file is removed, so categories that the draft drops or
        // renames do not survive. Afterwards, only the draft's categories exist as files.
        for (Path file : existingFiles) {
            Files.deleteIfExists(file);
        }

        // The id has passed validateCategoryId, so it contains no path separator and the target is
        // a direct child of shopsDir. The content is complete in '<id>.json.tmp' before it is
        // moved onto the .json name. A leftover .tmp file does not end in .json, so it is never
        // loaded.
        for (JsonObject category : validatedCategories) {
            String id = category.get("id").getAsString();
            Path target = shopsDir.resolve(id + ".json");
            Path temp = target.resolveSibling(target.getFileName() + ".tmp");
            // The normalized object is serialized, so keys come out in the order
            // validateDashboardItem and the copy helpers added them.
            Files.writeString(temp, GSON.toJson(category) + "\n", StandardCharsets.UTF_8);
            moveReplace(temp, target);
        }
    }

    /**
     * Builds new normalized objects instead of returning the input, so unknown keys in the draft
     * are dropped and strings are stored trimmed. The first rule violation throws an IOException
     * whose message names the category or item.
     */
    private static List<JsonObject> validateDashboardDraft(JsonObject draft, MinecraftServer server) throws IOException {
        if (draft == null || !draft.has("categories") || !draft.get("categories").isJsonArray()) {
            throw new IOException("Shop draft must include a categories array");
        }
        JsonArray categoryArray = draft.getAsJsonArray("categories");
        // Without this check, writeDashboardDraft would delete every shop file and write none.
        if (categoryArray.size() == 0) throw new IOException("Shop draft must include at least one category");

        Set<String> ids = new HashSet<>();
        List<JsonObject> validatedCategories = new ArrayList<>();
        for (int categoryIndex = 0; categoryIndex < categoryArray.size(); categoryIndex++) {
            JsonElement categoryElement = categoryArray.get(categoryIndex);
            if (!categoryElement.isJsonObject()) throw new IOException("categories[" + categoryIndex + "] must be an object");
            JsonObject category = categoryElement.getAsJsonObject();

            // Length is checked on the trimmed id (1-64 characters), and validateCategoryId then
            // restricts the characters. Example: ' Blocks ' trims to 'Blocks', which fails the
            // lowercase rule.
            String id = requireDashboardString(category, "id", 1, 64, "categories[" + categoryIndex + "]");
            validateCategoryId(id, categoryIndex);
            // Set.add returns false on a repeat, so a second category with the same id is rejected
            // instead of overwriting the first one's file.
            if (!ids.add(id)) throw new IOException("Duplicate category id '" + id + "'");

            String categoryName = requireDashboardString(category, "name", 1, 80, "category '" + id + "'");
            String icon = requireDashboardString(category, "icon", 1, 120, "category '" + id + "'");
            // The file argument is null here; the dashboard context is carried in the field label
            // instead.
            validateItemId(icon, "category '" + id + "' icon", null);

            JsonArray items = requireDashboardArray(category, "items", "category '" + id + "'");
            // Matches loadCategory, which rejects a file with no items, so a draft that passes
            // here does not fail that check when it is reloaded.
            if (items.size() == 0) throw new IOException("Category '" + id + "' must include at least one item");

            JsonObject validatedCategory = new JsonObject();
            validatedCategory.addProperty("id", id);
            validatedCategory.addProperty("name", categoryName);
            validatedCategory.addProperty("icon", icon);
            // Category-level overrides are added after the fixed keys, and only keys present in
            // the draft appear in the output.
            copyDashboardDynamicPricingOverrides(category, validatedCategory, "category '" + id + "'");

            JsonArray validatedItems = new JsonArray();
            Set<String> entryKeys = new HashSet<>();
            for (int itemIndex = 0; itemIndex < items.size(); itemIndex++) {
                JsonElement itemElement = items.get(itemIndex);
                if (!itemElement.isJsonObject()) {
                    throw new IOException("Category '" + id + "' item[" + itemIndex + "] must be an object");
                }
                JsonObject validatedItem = validateDashboardItem(id, itemElement.getAsJsonObject(), itemIndex, server);
                String itemId = validatedItem.get("item").getAsString();
                // The key is the entryId when one is set, otherwise the item id. Example: two
                // minecraft:stone entries without an entryId collide, and giving either one an
                // entryId other than 'minecraft:stone' separates them.
                String entryKey = validatedItem.has("entryId") ? validatedItem.get("entryId").getAsString() : itemId;
                if (!entryKeys.add(entryKey)) {
                    throw new IOException("Category '" + id + "' cannot contain duplicate entry id '" + entryKey + "'");
                }
                validatedItems.add(validatedItem);
            }
            validatedCategory.add("items", validatedItems);
            validatedCategories.add(validatedCategory);
        }
        return validatedCategories;
    }

    /**
     * Prices are longs from 0 to Long.MAX_VALUE and must be whole numbers; quantity runs from 1 to
     * 64,000,000. The output always carries 'dynamic' and 'pressureChange', set to false and 0.0
     * when absent, so saved files state them explicitly.
     */
    private static JsonObject validateDashboardItem(String categoryId, JsonObject item, int index,
                                                    MinecraftServer server) throws IOException {
        String context = "category '" + categoryId + "' item[" + index + "]";
        String itemId = requireDashboardString(item, "item", 1, 120, context);
        validateItemId(itemId, context + " item", null);
        String entryId = optionalDashboardEntryId(item, context);
        String displayName = requireDashboardString(item, "displayName", 1, 120, context);
        long buyPrice = requireDashboardLong(item, "buyPrice", 0, Long.MAX_VALUE, context);
        long sellPrice = requireDashboardLong(item, "sellPrice", 0, Long.MAX_VALUE, context);
        int quantity = requireDashboardInt(item, "quantity", 1, 64_000_000, context);
        boolean canBuy = requireDashboardBoolean(item, "canBuy", context);
        boolean canSell = requireDashboardBoolean(item, "canSell", context);
        // An entry that can be neither bought nor sold is refused.
        if (!canBuy && !canSell) throw new IOException(context + " must allow buying, selling, or both");
        boolean dynamic = optionalDashboardBoolean(item, "dynamic", false, context);
        // When pressureChange is absent it defaults to the lower bound, 0.0. Values above 100 are
        // refused.
        double pressureChange = optionalDashboardDouble(item, "pressureChange", 0.0, 100.0, context);

        // A key that is present but set to JSON null counts as absent in these two flags, so the
        // explicit null checks below are what reject it.
        boolean hasItemData = item.has("components") && !item.get("components").isJsonNull();
        boolean hasItemExpression = item.has("itemExpression") && !item.get("itemExpression").isJsonNull();
        if (item.has("components") && item.get("components").isJsonNull()) {
            throw new IOException(context + " 'components' must be an object when present");
        }
        if (item.has("itemExpression") && item.get("itemExpression").isJsonNull()) {
            throw new IOException(context + " 'itemExpression' must be a string when present");
        }
        // An empty components object still counts as present here, so {} together with an
        // itemExpression is refused, even though getOptionalItemData would turn {} into no data.
        if (hasItemData && hasItemExpression) {
            throw new IOException(context + " cannot define both 'components' and 'itemExpression'");
        }
        String itemDataJson = getOptionalItemData(item, itemId);
        String itemExpression = getOptionalItemExpression(item, itemId);
        // With a null server this returns at once. With a server, the item is built once to prove
        // the data works, and the result is discarded.
        validateConfiguredItemData(itemId, itemDataJson, itemExpression, context, server);

        JsonObject validated = new JsonObject();
        validated.addProperty("item", itemId);
        if (entryId != null) validated.addProperty("entryId", entryId);
        validated.addProperty("displayName", displayName);
        validated.addProperty("buyPrice", buyPrice);
        validated.addProperty("sellPrice", sellPrice);
        validated.addProperty("quantity", quantity);
        validated.addProperty("canBuy", canBuy);
        validated.addProperty("canSell", canSell);
        validated.addProperty("dynamic", dynamic);
        validated.addProperty("pressureChange", pressureChange);
        // Reparsed from the compact string, so the saved object holds exactly the content whose
        // length getOptionalItemData measured.
        if (itemDataJson != null) validated.add("components", JsonParser.parseString(itemDataJson));
        if (itemExpression != null) validated.addProperty("itemExpression", itemExpression);
        // Item-level overrides use the same keys and ranges as the category-level ones.
        copyDashboardDynamicPricingOverrides(item, validated, context);
        return validated;
    }

    /**
     * Does nothing when there are no shop files, so an empty directory gets no backup folder.
     */
    private void backupCurrentShopFiles() throws IOException {
        List<Path> files = listShopJsonFiles();
        if (files.isEmpty()) return;
        Path backupDir = shopsDir.resolve("backups").resolve(LocalDateTime.now().format(BACKUP_TIMESTAMP));
        Files.createDirectories(backupDir);
        for (Path file : files) {
            // REPLACE_EXISTING is needed when two saves in the same second share a backup folder:
            // the later copy overwrites files of the same name.
            Files.copy(file, backupDir.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Unlike the listing in reload, this also requires regular files, so a directory whose name
     * ends in .json is neither backed up nor deleted.
     */
    private List<Path> listShopJsonFiles() throws IOException {
        // Returns an empty list when the directory is missing, instead of letting Files.list
        // throw.
        if (!Files.exists(shopsDir)) return List.of();
        List<Path> files = new ArrayList<>();
        try (Stream<Path> stream = Files.list(shopsDir)) {
            stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".json"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString()))
                    .forEach(files::add);
        }
        return files;
    }

    /**
     * Tries an atomic replace first. If the file system cannot do one, it falls back to a plain
     * move with replace, which may not be atomic.
     */
    private static void moveReplace(Path temp, Path target) throws IOException {
        try {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Any problem throws an IOException and rejects the whole file, including a single bad item or
     * a single duplicate key. reload catches this and skips the file.
     */
    private static ShopCategory loadCategory(Path file) throws IOException {
        String content = Files.readString(file);
        JsonObject root;
        try {
            // getAsJsonObject throws when the top-level value is not an object, for example an
            // array. Both that case and a syntax error are reported as 'Invalid JSON'.
            root = JsonParser.parseString(content).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid JSON: " + e.getMessage());
        }

        String id = getRequiredString(root, "id", file);
        // Files on disk are checked here. Dashboard drafts cannot reach this prefix, because
        // validateCategoryId does not allow ':'.
        if (id.startsWith("migueleconomy:npc_shop:")) {
            throw new IOException("Category id '" + id
                    + "' cannot use the reserved 'migueleconomy:npc_shop:' prefix");
        }
        String name = getRequiredString(root, "name", file);
        String iconId = getRequiredString(root, "icon", file);
        // Each override is optional and comes back null when absent. Present values must be
        // non-negative, and the integer and long ones must also be whole numbers.
        Integer categorySaveEverySuccessfulTransactionsOverride = getOptionalNonNegativeInt(root,
                "dynamic_pricing_save_every_successful_transactions", file);
        Long categoryDecayHalfLifeMinutesOverride = getOptionalNonNegativeLong(root,
                "dynamic_pricing_decay_half_life_minutes", file);
        Double categoryMinMultiplierOverride = getOptionalNonNegativeDouble(root,
                "dynamic_pricing_min_multiplier", file);
        Double categoryMaxMultiplierOverride = getOptionalNonNegativeDouble(root,
                "dynamic_pricing_max_multiplier", file);
        Double categoryDefaultPressureChangeOverride = getOptionalNonNegativeDouble(root,
                "dynamic_pricing_default_pressure_change", file);
        Integer categoryHistoryMaxSamplesOverride = getOptionalNonNegativeInt(root,
                "dynamic_pricing_history_max_samples", file);
        Long categoryHistoryMinSampleIntervalMinutesOverride = getOptionalNonNegativeLong(root,
                "dynamic_pricing_history_min_sample_interval_minutes", file);

        // Existence and the ban on minecraft:air are checked before the registry lookup on the
        // next line.
        validateItemId(iconId, "icon", file);
        class_1792 icon = RegistryCompat.itemById(RegistryCompat.parse(iconId));
        if (!RegistryCompat.hasItem(RegistryCompat.parse(iconId))) {
            throw new IOException("Invalid icon item id '" + iconId + "'");
        }

        if (!root.has("items") || !root.get("items").isJsonArray()) {
            throw new IOException("'items' must be an array");
        }

        JsonArray itemsArray = root.getAsJsonArray("items");
        List<ShopEntry> entries = new ArrayList<>();
        Set<String> seenEntryKeys = new HashSet<>();

        for (int i = 0; i < itemsArray.size(); i++) {
            JsonElement element = itemsArray.get(i);
            if (!element.isJsonObject()) {
                throw new IOException("items[" + i + "] must be a JSON object");
            }

            ShopEntry entry = parseItemEntry(element.getAsJsonObject(), i, file);
            // When an entry's effectiveEntryKey repeats an earlier one, the whole file fails, not
            // only the later entry.
            if (!seenEntryKeys.add(entry.effectiveEntryKey())) {
                throw new IOException("Shop file '" + file.getFileName()
                        + "' contains duplicate entry key '" + entry.effectiveEntryKey()
                        + "' (entryId, or the item id for entries without one).");
            }
            entries.add(entry);
        }

        // Reached only with an empty items array, because any invalid entry throws before it gets
        // here.
        if (entries.isEmpty()) {
            throw new IOException("Shop has no valid items after validation");
        }

        return new ShopCategory(id, name, iconId, icon, entries,
                categorySaveEverySuccessfulTransactionsOverride, categoryDecayHalfLifeMinutesOverride,
                categoryMinMultiplierOverride, categoryMaxMultiplierOverride,
                categoryDefaultPressureChangeOverride, categoryHistoryMaxSamplesOverride,
                categoryHistoryMinSampleIntervalMinutesOverride);
    }

    /**
     * Returns a ShopEntry or throws. It does not check the entry's key against other entries;
     * loadCategory does that.
     */
    public static ShopEntry parseItemEntry(JsonObject itemObj, int index, Path file) throws IOException {
        String itemId = getRequiredString(itemObj, "item", file);
        String displayName = getRequiredString(itemObj, "displayName", file);
        // Prices are stored as doubles but must be written without a decimal point or exponent.
        // Example: 5 passes, while 5.0 and 5e0 are refused.
        double buyPrice = getPriceValue(itemObj, "buyPrice", file);
        double sellPrice = getPriceValue(itemObj, "sellPrice", file);
        int quantity = getRequiredInt(itemObj, "quantity", file);
        boolean canBuy = getRequiredBoolean(itemObj, "canBuy", file);
        boolean canSell = getRequiredBoolean(itemObj, "canSell", file);
        boolean dynamic = getOptionalBoolean(itemObj, "dynamic", false, file);
        // Any non-negative number is accepted here; only negatives are refused below, with no
        // upper bound. The dashboard path limits the same field to 0-100.
        double pressureChange = getOptionalDouble(itemObj, "pressureChange", 0.0, file);
        Integer itemSaveEverySuccessfulTransactionsOverride =
                getOptionalNonNegativeInt(itemObj, "dynamic_pricing_save_every_successful_transactions", file);
        Long itemDecayHalfLifeMinutesOverride =
                getOptionalNonNegativeLong(itemObj, "dynamic_pricing_decay_half_life_minutes", file);
        Double itemMinMultiplierOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_min_multiplier", file);
        Double itemMaxMultiplierOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_max_multiplier", file);
        Double itemDefaultPressureChangeOverride =
                getOptionalNonNegativeDouble(itemObj, "dynamic_pricing_default_pressure_change", file);
        Integer itemHistoryMaxSamplesOverride =
                getOptionalNonNegativeInt(itemObj, "dynamic_pricing_history_max_samples", file);
        Long itemHistoryMinSampleIntervalMinutesOverride =
                getOptionalNonNegativeLong(itemObj, "dynamic_pricing_history_min_sample_interval_minutes", file);
        boolean hasItemData = itemObj.has("components") && !itemObj.get("components").isJsonNull();
        boolean hasItemExpression = itemObj.has("itemExpression") && !itemObj.get("itemExpression").isJsonNull();
        if (itemObj.has("components") && itemObj.get("components").isJsonNull()) {
            throw new IOException("'components' must be a JSON object when present (item: " + itemId + ")");
        }
        if (itemObj.has("itemExpression") && itemObj.get("itemExpression").isJsonNull()) {
            throw new IOException("'itemExpression' must be a string when present (item: " + itemId + ")");
        }
        if (hasItemData && hasItemExpression) {
            throw new IOException("Item '" + itemId + "' cannot define both 'components' and 'itemExpression'");
        }
        String itemDataJson = getOptionalItemData(itemObj, itemId);
        String itemExpression = getOptionalItemExpression(itemObj, itemId);
        String entryId = getOptionalEntryId(itemObj, itemId);

        // These range checks run after every field has been read, so a missing or mistyped field
        // is reported before a bad value.
        if (buyPrice < 0) {
            throw new IOException("'buyPrice' cannot be negative (item: " + itemId + ")");
        }
        if (sellPrice < 0) {
            throw new IOException("'sellPrice' cannot be negative (item: " + itemId + ")");
        }
        if (quantity <= 0) {
            throw new IOException("'quantity' must be greater than 0 (item: " + itemId + ")");
        }
        if (pressureChange < 0) {
            throw new IOException("'pressureChange' cannot be negative (item: " + itemId + ")");
        }

        // Item id validity is checked last, after all other fields have passed.
        validateItemId(itemId, "item[" + index + "].item", file);

        // The id is parsed once and reused for both the lookup and the existence check.
        class_2960 itemRl = RegistryCompat.parse(itemId);
        class_1792 item = RegistryCompat.itemById(itemRl);
        if (!RegistryCompat.hasItem(itemRl)) {
            throw new IOException("Invalid item id '" + itemId + "' at items[" + index + "]");
        }

        return new ShopEntry(entryId, itemId, item, displayName, buyPrice, sellPrice, quantity, canBuy, canSell, dynamic,
                pressureChange, 0, itemSaveEverySuccessfulTransactionsOverride,
                itemDecayHalfLifeMinutesOverride, itemMinMultiplierOverride, itemMaxMultiplierOverride,
                itemDefaultPressureChangeOverride, itemHistoryMaxSamplesOverride,
                itemHistoryMinSampleIntervalMinutesOverride, itemDataJson, itemExpression);
    }

    /**
     * A missing or null key gives null, meaning the entry has no entryId. The value is not
     * trimmed, so surrounding spaces fail the format check instead of being removed.
     */
    private static String getOptionalEntryId(JsonObject obj, String itemId) throws IOException {
        if (!obj.has("entryId") || obj.get("entryId").isJsonNull()) return null;
        JsonElement element = obj.get("entryId");
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException("'entryId' must be a string (item: " + itemId + ")");
        }
        String entryId = element.getAsString();
        if (entryId.isBlank()) throw new IOException("'entryId' must not be blank (item: " + itemId + ")");
        if (entryId.length() > ShopEntry.MAX_ENTRY_ID_LENGTH) {
            throw new IOException("'entryId' is too long, max 64 characters (item: " + itemId + ")");
        }
        validateEntryIdFormat(entryId, "'entryId' (item: " + itemId + ")");
        return entryId;
    }

    /**
     * An empty {} is treated as no data. Size is measured on the compact toString form, so
     * indentation in the file does not count toward the 4096-character limit.
     */
    private static String getOptionalItemData(JsonObject obj, String itemId) throws IOException {
        if (!obj.has("components") || obj.get("components").isJsonNull()) return null;
        JsonElement element = obj.get("components");
        if (!element.isJsonObject()) {
            throw new IOException("'components' must be a JSON object (item: " + itemId + ")");
        }
        if (element.getAsJsonObject().isEmpty()) return null;
        String json = element.toString();
        if (json.length() > MAX_ITEM_DATA_LENGTH) {
            throw new IOException("'components' is too large, max " + MAX_ITEM_DATA_LENGTH
                    + " characters (item: " + itemId + ")");
        }
        return json;
    }

    /**
     * The expression is kept as written. Only blank and over-length strings are refused here; its
     * syntax is checked only when a server builds it.
     */
    private static String getOptionalItemExpression(JsonObject obj, String itemId) throws IOException {
        if (!obj.has("itemExpression") || obj.get("itemExpression").isJsonNull()) return null;
        JsonElement element = obj.get("itemExpression");
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException("'itemExpression' must be a string (item: " + itemId + ")");
        }
        String expression = element.getAsString();
        if (expression.isBlank()) {
            throw new IOException("'itemExpression' must not be blank (item: " + itemId + ")");
        }
        if (expression.length() > MAX_ITEM_DATA_LENGTH) {
            throw new IOException("'itemExpression' is too large, max " + MAX_ITEM_DATA_LENGTH
                    + " characters (item: " + itemId + ")");
        }
        return expression;
    }

    /**
     * The expression takes precedence when both values are set. Only RuntimeException is
     * converted, into an IOException carrying the context prefix and keeping the original as its
     * cause.
     */
    private static void validateConfiguredItemData(String itemId, String itemDataJson, String itemExpression,
                                                   String context, MinecraftServer server) throws IOException {
        if (server == null || (itemDataJson == null && itemExpression == null)) return;
        try {
            if (itemExpression != null) {
                ItemDataCompat.stackFromExpression(itemId, itemExpression, server);
            } else {
                ItemDataCompat.stackWithData(itemId, itemDataJson, server);
            }
        } catch (RuntimeException e) {
            throw new IOException(context + " item data is invalid: " + e.getMessage(), e);
        }
    }

    /**
     * Stricter than checkDashboardDraft: a null server is an error, because without one custom
     * data cannot be built. Entries without custom data are skipped, and the first failing entry
     * stops the loop.
     */
    public static void validateEntryTemplates(Iterable<ShopEntry> entries, String context,
                                              MinecraftServer server) throws IOException {
        if (server == null) throw new IOException("A live server is required to validate item data");
        for (ShopEntry entry : entries) {
            if (!entry.hasCustomData()) continue;
            validateConfiguredItemData(entry.getItemId(), entry.getItemDataJson(),
                    entry.getItemExpression(), context + " item '" + entry.getItemId() + "'", server);
        }
    }

    /**
     * Holds the instance lock, the same one writeDashboardDraft takes, while it walks every loaded
     * category.
     */
    public synchronized void resolveTemplates(MinecraftServer server) {
        for (ShopCategory category : categories.values()) {
            resolveEntryTemplates(category.getItems(), "Shop category '" + category.getId() + "'", server);
        }
    }

    /**
     * With a null server it returns without touching any entry. Otherwise every entry receives a
     * template: null for plain items, the built stack for custom data, and null again when
     * building fails.
     */
    public static void resolveEntryTemplates(Iterable<ShopEntry> entries, String context, MinecraftServer server) {
        if (server == null) return;
        for (ShopEntry entry : entries) {
            if (!entry.hasCustomData()) {
                entry.resolveTemplate(null);
                continue;
            }
            try {
                entry.resolveTemplate(entry.hasItemExpression()
                        ? ItemDataCompat.stackFromExpression(entry.getItemId(), entry.getItemExpression(), server)
                        : ItemDataCompat.stackWithData(entry.getItemId(), entry.getItemDataJson(), server));
            } catch (RuntimeException e) {
                entry.resolveTemplate(null);
                // Log and continue so one broken item cannot prevent the rest of the catalog from loading.
                System.err.println("[MiguelEconomy] " + context + " item '" + entry.getItemId()
                        + "': " + e.getMessage() + " - entry is unavailable until its custom data is fixed.");
            }
        }
    }

    /**
     * A missing key and a JSON null are reported the same way. Numbers and booleans are refused
     * rather than converted to text.
     */
    private static String getRequiredString(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IOException("'" + key + "' must be a string");
        }
        return el.getAsString();
    }

    /**
     * Only checks that the value is a number. The quantity > 0 rule is enforced by the caller.
     */
    private static int getRequiredInt(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return prim.getAsInt();
    }

    private static double getPriceValue(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        String raw = prim.getAsString();
        // The number's text form is inspected, so values such as 2.0 or 1E3 are refused even
        // though their value is whole.
        if (raw.contains(".") || raw.toLowerCase().contains("e")) {
            throw new IOException("'" + key + "' must be a whole number, got: " + raw);
        }
        return prim.getAsDouble();
    }

    private static boolean getRequiredBoolean(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            throw new IOException("Missing '" + key + "' field");
        }
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    /**
     * A missing or null key yields the default. A present value of the wrong type is an error and
     * does not fall back to the default.
     */
    private static boolean getOptionalBoolean(JsonObject obj, String key, boolean defaultValue, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IOException("'" + key + "' must be a boolean");
        }
        return el.getAsBoolean();
    }

    /**
     * A missing or null key yields the default. Any JSON number is accepted; sign checks are left
     * to the caller.
     */
    private static double getOptionalDouble(JsonObject obj, String key, double defaultValue, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return defaultValue;
        JsonElement el = obj.get(key);
        if (!el.isJsonPrimitive()) {
            throw new IOException("'" + key + "' must be a number");
        }
        JsonPrimitive prim = el.getAsJsonPrimitive();
        if (!prim.isNumber()) {
            throw new IOException("'" + key + "' must be a number");
        }
        return prim.getAsDouble();
    }

    /**
     * Shares the whole-number parsing with getOptionalNonNegativeLong and adds the int upper
     * bound. Example: 3000000000 passes as a long but is refused here.
     */
    private static Integer getOptionalNonNegativeInt(JsonObject obj, String key, Path file) throws IOException {
        Long value = getOptionalNonNegativeWholeNumber(obj, key, file);
        if (value == null) return null;
        if (value > Integer.MAX_VALUE) {
            throw new IOException("'" + key + "' is outside integer range");
        }
        return value.intValue();
    }

    private static Long getOptionalNonNegativeLong(JsonObject obj, String key, Path file) throws IOException {
        return getOptionalNonNegativeWholeNumber(obj, key, file);
    }

    /**
     * longValueExact throws ArithmeticException for a nonzero fraction or a value beyond long
     * range, so 2.5 fails while 2.0 yields 2. The negative check throws an IOException, which the
     * catch does not intercept, so its own message reaches the caller.
     */
    private static Long getOptionalNonNegativeWholeNumber(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        try {
            BigDecimal decimal = obj.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < 0) throw new IOException("'" + key + "' cannot be negative");
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException("'" + key + "' must be a whole number");
        }
    }

    /**
     * Infinite and NaN values are refused along with negatives, under the same message.
     */
    private static Double getOptionalNonNegativeDouble(JsonObject obj, String key, Path file) throws IOException {
        if (!obj.has(key) || obj.get(key).isJsonNull()) return null;
        try {
            double value = obj.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < 0.0) {
                throw new IOException("'" + key + "' cannot be negative");
            }
            return value;
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException("'" + key + "' must be a number");
        }
    }

    /**
     * Parse errors from RegistryCompat become 'Invalid item id', while the IOExceptions thrown
     * inside the try are rethrown unchanged so their more specific messages are kept. Air is
     * refused even though it passes the registry check.
     */
    private static void validateItemId(String id, String field, Path file) throws IOException {
        try {
            class_2960 rl = RegistryCompat.parse(id);
            if (!RegistryCompat.hasItem(rl)) {
                throw new IOException("Unknown item '" + id + "' in field '" + field + "'");
            }
            if (id.equals("minecraft:air")) {
                throw new IOException("Cannot use 'minecraft:air' in field '" + field + "'");
            }
        } catch (Exception e) {
            if (e instanceof IOException) throw e;
            throw new IOException("Invalid item id '" + id + "' in field '" + field + "'");
        }
    }

    /**
     * The character class excludes '/', '\\', ':' and uppercase letters, so the id works as a file
     * name directly inside shopsDir and cannot carry the reserved npc_shop prefix.
     */
    private static void validateCategoryId(String id, int index) throws IOException {
        if (!id.matches("[a-z0-9_.-]{1,64}")) {
            throw new IOException("categories[" + index
                    + "].id must use lowercase letters, numbers, underscore, dot, or dash");
        }
    }

    /**
     * Looser than the category rule: uppercase letters and ':' are allowed. There is no length
     * bound here; both callers check length before calling.
     */
    private static void validateEntryIdFormat(String entryId, String field) throws IOException {
        if (!entryId.matches("[A-Za-z0-9_.:-]+")) {
            throw new IOException(field
                    + " may only use letters, numbers, underscore, dot, colon, or dash");
        }
    }

    /**
     * Measures and returns the trimmed value, so a string of only whitespace fails a minimum
     * length of 1.
     */
    private static String requireDashboardString(JsonObject object, String key, int minLength,
                                                 int maxLength, String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IOException(context + " field '" + key + "' must be text");
        }
        String value = element.getAsString().trim();
        if (value.length() < minLength || value.length() > maxLength) {
            throw new IOException(context + " field '" + key + "' must be " + minLength + "-" + maxLength
                    + " characters");
        }
        return value;
    }

    /**
     * A missing or null key means no entryId. Otherwise the value is trimmed, must be 1 to
     * ShopEntry.MAX_ENTRY_ID_LENGTH characters, and must follow the same character rule as file
     * loading.
     */
    private static String optionalDashboardEntryId(JsonObject item, String context) throws IOException {
        if (!item.has("entryId") || item.get("entryId").isJsonNull()) return null;
        String entryId = requireDashboardString(item, "entryId", 1, ShopEntry.MAX_ENTRY_ID_LENGTH, context);
        validateEntryIdFormat(entryId, context + " field 'entryId'");
        return entryId;
    }

    /**
     * A missing key, JSON null and any non-array value all produce the same message.
     */
    private static JsonArray requireDashboardArray(JsonObject object, String key, String context) throws IOException {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            throw new IOException(context + " field '" + key + "' must be an array");
        }
        return object.getAsJsonArray(key);
    }

    private static boolean requireDashboardBoolean(JsonObject object, String key, String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IOException(context + " field '" + key + "' must be true or false");
        }
        return element.getAsBoolean();
    }

    /**
     * A missing or null key yields the default; a value of the wrong type is an error rather than
     * a fallback to the default.
     */
    private static boolean optionalDashboardBoolean(JsonObject object, String key, boolean defaultValue,
                                                    String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) return defaultValue;
        JsonElement element = object.get(key);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IOException(context + " field '" + key + "' must be true or false");
        }
        return element.getAsBoolean();
    }

    /**
     * The int check is a second guard. The int min and max passed in already keep
     * requireDashboardLong's result inside int range.
     */
    private static int requireDashboardInt(JsonObject object, String key, int min, int max,
                                           String context) throws IOException {
        long value = requireDashboardLong(object, key, min, max, context);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException(context + " field '" + key + "' is outside integer range");
        }
        return (int) value;
    }

    /**
     * Accepts whole numbers only: 64.0 passes as 64, 64.5 fails, and a value beyond long range
     * fails as not whole. The bounds check throws its own IOException, which passes through the
     * catch.
     */
    private static long requireDashboardLong(JsonObject object, String key, long min, long max,
                                             String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IOException(context + " is missing '" + key + "'");
        }
        try {
            BigDecimal decimal = object.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a whole number");
        }
    }

    /**
     * Returns min when the key is absent, so the lower bound also serves as the default.
     */
    private static double optionalDashboardDouble(JsonObject object, String key, double min, double max,
                                                  String context) throws IOException {
        if (!object.has(key) || object.get(key).isJsonNull()) return min;
        try {
            double value = object.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a number");
        }
    }

    /**
     * Ranges: save-every 0-100000 transactions, half-life and sample interval 0-10000000 minutes,
     * min and max multiplier 0-100, default pressure change 0-100, history samples 0-10000. Keys
     * that are absent from source stay absent from target.
     */
    private static void copyDashboardDynamicPricingOverrides(JsonObject source, JsonObject target,
                                                             String context) throws IOException {
        copyDashboardOptionalInt(source, target,
                "dynamic_pricing_save_every_successful_transactions", 0, 100_000, context);
        copyDashboardOptionalLong(source, target,
                "dynamic_pricing_decay_half_life_minutes", 0, 10_000_000L, context);
        copyDashboardOptionalDouble(source, target,
                "dynamic_pricing_min_multiplier", 0.0, 100.0, context);
        copyDashboardOptionalDouble(source, target,
                "dynamic_pricing_max_multiplier", 0.0, 100.0, context);
        copyDashboardOptionalDouble(source, target,
                "dynamic_pricing_default_pressure_change", 0.0, 100.0, context);
        copyDashboardOptionalInt(source, target,
                "dynamic_pricing_history_max_samples", 0, 10_000, context);
        copyDashboardOptionalLong(source, target,
                "dynamic_pricing_history_min_sample_interval_minutes", 0, 10_000_000L, context);
    }

    /**
     * The callers' bounds fit in an int, so intValue cannot overflow.
     */
    private static void copyDashboardOptionalInt(JsonObject source, JsonObject target, String key,
                                                 int min, int max, String context) throws IOException {
        Long value = optionalDashboardWholeNumber(source, key, min, max, context);
        if (value != null) target.addProperty(key, value.intValue());
    }

    private static void copyDashboardOptionalLong(JsonObject source, JsonObject target, String key,
                                                  long min, long max, String context) throws IOException {
        Long value = optionalDashboardWholeNumber(source, key, min, max, context);
        if (value != null) target.addProperty(key, value);
    }

    /**
     * The optional form of requireDashboardLong: null when the key is absent, otherwise the same
     * whole-number and range rules.
     */
    private static Long optionalDashboardWholeNumber(JsonObject source, String key, long min, long max,
                                                     String context) throws IOException {
        if (!source.has(key) || source.get(key).isJsonNull()) return null;
        try {
            BigDecimal decimal = source.get(key).getAsBigDecimal();
            long value = decimal.longValueExact();
            if (value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a whole number");
        }
    }

    /**
     * Absent keys leave target unchanged. A present value must be finite and lie within min and
     * max.
     */
    private static void copyDashboardOptionalDouble(JsonObject source, JsonObject target, String key,
                                                    double min, double max, String context) throws IOException {
        if (!source.has(key) || source.get(key).isJsonNull()) return;
        try {
            double value = source.get(key).getAsDouble();
            if (!Double.isFinite(value) || value < min || value > max) {
                throw new IOException(context + " field '" + key + "' must be between " + min + " and " + max);
            }
            target.addProperty(key, value);
        } catch (NumberFormatException | IllegalStateException e) {
            throw new IOException(context + " field '" + key + "' must be a number");
        }
    }

    /**
     * Returns an unmodifiable snapshot in load order. A later reload does not change a list
     * already handed out, though the ShopCategory objects in it are the same instances the map
     * holds.
     */
    public List<ShopCategory> getCategories() {
        return List.copyOf(categories.values());
    }

    /**
     * Null for an unknown id, and for every id before a successful load.
     */
    public ShopCategory getCategory(String id) {
        return categories.get(id);
    }

    public boolean hasCategories() {
        return !categories.isEmpty();
    }

    /**
     * Null for an unknown category or a null or blank key. Only an entry whose isAvailable() is
     * true is returned, so a key that matches an unavailable entry also yields null.
     */
    public ShopEntry findEntryByKey(String categoryId, String entryKey) {
        ShopCategory cat = categories.get(categoryId);
        if (cat == null || entryKey == null || entryKey.isBlank()) return null;
        for (ShopEntry entry : cat.getItems()) {
            if (entry.effectiveEntryKey().equals(entryKey) && entry.isAvailable()) return entry;
        }
        return null;
    }

    /**
     * Refuses to guess: if two or more entries in the category share the item id, the result is
     * null even when one of them is available. Example: stone entries with entryIds 'stone_a' and
     * 'stone_b' make a lookup of minecraft:stone return null.
     */
    public ShopEntry findEntryByLegacyItemId(String categoryId, String itemId) {
        ShopCategory cat = categories.get(categoryId);
        if (cat == null || itemId == null || itemId.isBlank()) return null;
        ShopEntry match = null;
        for (ShopEntry entry : cat.getItems()) {
            if (!entry.getItemId().equals(itemId)) continue;
            if (match != null) return null;
            match = entry;
        }
        return match != null && match.isAvailable() ? match : null;
    }
}
