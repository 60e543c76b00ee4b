/*
 * Loads shop categories from JSON files in the shop config directory into a static in-memory list
 * and writes them back. load clears the list, reads the locked flag from settings.json, then
 * passes every other .json file to loadFile, which resolves item ids against the item registry and
 * builds Category and ShopItem objects. getCategories and getItems return new lists, but the
 * Category and ShopItem objects in them are the same instances, so price and count changes made
 * through the setters stay in memory until saveAllCategories writes each category back to the file
 * it came from. setLocked persists the lock flag at once.
 */
package com.elrezo.economy.shop;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.elrezo.economy.MiguelEconomy;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.ResourceLocationException;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * ShopItem carries dynamic-pricing fields:
 *   baseBuyPrice     = original buy price from JSON (never changes at runtime)
 *   baseSellPrice    = original sell price from JSON
 *   transactionCount = net buy(+)/sell(-) count; drives price recalculation
 */
public class ShopManager {

    /**
     * Pretty printing makes the saved settings and category files indented and multi-line; the
     * same instance is used for both parsing and writing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Filled only by loadFile and cleared at the start of each load, in the order Files.list
     * returns the files.
     */
    private static final List<Category> CATEGORIES = new ArrayList<>();
    /**
     * In-memory copy of the lock flag; load reads it from settings.json and setLocked writes it
     * back, so the value survives restarts.
     */
    private static boolean locked = false;
    /**
     * Runtime pricing settings for one category, built by loadFile only when the JSON has a
     * dynamic_pricing block. In linear mode step is a percentage per transaction, e.g. step 10
     * with a count of 3 gives a multiplier of 1 + 3 * 0.1 = 1.3.
     */
    public static class DynamicPricingCfg {
        public String mode = "linear";
        public long step = 10;
        public double rate = 0.05;
        /**
         * The min and max bound the multiplier, not the price, so with the defaults a base price
         * of 100 stays between 25 and 300.
         */
        public double minMultiplier = 0.25;
        public double maxMultiplier = 3.0;
        /**
         * How far decayAll moves the transaction count toward zero per pass; zero or less turns
         * decay off for the category.
         */
        public double decayPerMinute = 0.01;
    }
    /**
     * Shop category loaded from a JSON file.
     */
    public static class Category {
        private final String name;
        private final ItemStack icon;
        private final List<ShopItem> items;
        private final DynamicPricingCfg dynamicPricing; // null when disabled
        /**
         * The file this category was read from; saveCategory overwrites it, and saveAllCategories
         * skips categories where it is null.
         */
        private final Path sourceFile;
        /**
         * The raw category_item string from JSON, kept unnormalized so saving writes back exactly
         * what the file had, e.g. "diamond" stays "diamond".
         */
        private final String categoryItemId;

        public Category(String name, ItemStack icon, List<ShopItem> items,
                        DynamicPricingCfg dynamicPricing, Path sourceFile, String categoryItemId) {
            this.name = name;
            this.icon = icon;
            this.items = items;
            this.dynamicPricing = dynamicPricing;
            this.sourceFile = sourceFile;
            this.categoryItemId = categoryItemId;
        }

        public String name() { return name; }
        public ItemStack icon() { return icon; }
        /**
         * Returns the live list, unlike getItems, so changes through it alter the shop itself.
         */
        public List<ShopItem> items() { return items; }
        public DynamicPricingCfg getDynamicPricing() { return dynamicPricing; }
        public Path getSourceFile() { return sourceFile; }
        public String getCategoryItemId() { return categoryItemId; }
    }
    public static class ShopItem {
        private final Item item;
        /**
         * Buy and sell prices are mutable because dynamic pricing recomputes them as base price
         * times multiplier.
         */
        private long buyPrice;
        private long sellPrice;
        private final boolean canBuy;
        private final boolean canSell;
        private final int quantity;
        /**
         * components and nbt are carried through from JSON unparsed and written back as they are
         * on save.
         */
        private final Map<String, JsonElement> components;
        private final String nbt;
        /**
         * The id as written in the file, possibly without a namespace; saveCategory writes this
         * rather than a registry key.
         */
        private final String itemId;
        // dynamic pricing fields
        private long baseBuyPrice;
        private long baseSellPrice;
        /**
         * A double rather than an int because decay subtracts fractional amounts, e.g. 0.01 per
         * pass.
         */
        private double transactionCount;

        public ShopItem(Item item, long buyPrice, long sellPrice,
                        boolean canBuy, boolean canSell, int quantity,
                        Map<String, JsonElement> components, String nbt, String itemId,
                        long baseBuyPrice, long baseSellPrice, double transactionCount) {
            this.item             = item;
            this.buyPrice         = buyPrice;
            this.sellPrice        = sellPrice;
            this.canBuy           = canBuy;
            this.canSell          = canSell;
            this.quantity         = quantity;
            this.components       = components;
            this.nbt              = nbt;
            this.itemId           = itemId;
            this.baseBuyPrice     = baseBuyPrice;
            this.baseSellPrice    = baseSellPrice;
            this.transactionCount = transactionCount;
        }

        public Item item()                       { return item; }
        public long buyPrice()                   { return buyPrice; }
        public long sellPrice()                  { return sellPrice; }
        public boolean canBuy()                  { return canBuy; }
        public boolean canSell()                 { return canSell; }
        public int quantity()                    { return quantity; }
        public Map<String, JsonElement> components() { return components; }
        public String nbt()                      { return nbt; }
        public String itemId()                   { return itemId; }
        public long baseBuyPrice()               { return baseBuyPrice; }
        public long baseSellPrice()              { return baseSellPrice; }
        public double transactionCount()         { return transactionCount; }
        /**
         * The setters store values without checks; the non-negative clamp in loadFile applies only
         * when reading files.
         */
        public void setBuyPrice(long p)          { this.buyPrice  = p; }
        public void setSellPrice(long p)         { this.sellPrice = p; }
        public void setTransactionCount(double c){ this.transactionCount = c; }
    }
    /**
     * Gson mapping of one category file; loadFile skips a file lacking category_name,
     * category_item or items.
     */
    private static class CategoryJson {
        @SerializedName("category_name") String categoryName;
        @SerializedName("category_item") String categoryItem;
        @SerializedName("dynamic_pricing") DynamicPricingJsonCfg dynamicPricing;
        List<ItemJson> items;
    }

    /**
     * Gson fills this through the implicit no-argument constructor, so keys missing from the block
     * keep these initial values.
     */
    private static class DynamicPricingJsonCfg {
        String mode = "linear";
        long step = 10;
        double rate = 0.05;
        @SerializedName("min_multiplier") double minMultiplier = 0.25;
        @SerializedName("max_multiplier") double maxMultiplier = 3.0;
        @SerializedName("decay_per_minute") double decayPerMinute = 0.01;
    }

    /**
     * Missing keys leave prices and base prices at 0, can_buy and can_sell false, and quantity 1.
     */
    private static class ItemJson {
        String id;
        @SerializedName("buy_price") long buyPrice;
        @SerializedName("sell_price") long sellPrice;
        @SerializedName("can_buy") boolean canBuy;
        @SerializedName("can_sell") boolean canSell;
        int quantity = 1;
        Map<String, JsonElement> components;
        String nbt;
        // extended fields added for dynamic pricing
        @SerializedName("base_buy_price") long baseBuyPrice;
        @SerializedName("base_sell_price") long baseSellPrice;
        @SerializedName("transaction_count") double transactionCount;
    }

    private static class ShopSettings {
        boolean locked = false;
    }
    /**
     * Resolves to migueleconomy/shop under the Forge config directory.
     */
    public static Path getShopDir() {
        return FMLPaths.CONFIGDIR.get().resolve("migueleconomy").resolve("shop");
    }

    public static boolean isLocked() { return locked; }

    /**
     * The flag changes in memory before the write, and a failed write is only printed, so the two
     * can disagree until the next successful save.
     */
    public static void setLocked(boolean value) {
        locked = value;
        saveSettings();
    }
    /**
     * A shallow copy: adding or removing from it does not affect the shop, but the categories
     * inside are shared.
     */
    public static List<Category> getCategories() { return new ArrayList<>(CATEGORIES); }

    /**
     * Matches case-insensitively and returns a copy of the first match's items, or an empty list
     * when none matches.
     */
    public static List<ShopItem> getItems(String categoryName) {
        for (Category c : CATEGORIES)
            if (c.name().equalsIgnoreCase(categoryName)) return new ArrayList<>(c.items());
        return Collections.emptyList();
    }

    /** Returns the Category object for the given name, or null. */
    public static Category getCategory(String categoryName) {
        // Same case-insensitive first-match rule as getItems, but returns the shared Category
        // object.
        for (Category c : CATEGORIES)
            if (c.name().equalsIgnoreCase(categoryName)) return c;
        return null;
    }
    public static void load() {
        // Clearing first means a reload replaces every category, and runtime prices or counts not
        // yet saved are lost.
        CATEGORIES.clear();
        Path dir = getShopDir();
        try {
            Files.createDirectories(dir);
            Path settingsFile = dir.resolve("settings.json");
            // locked is not reset here, so when settings.json is missing or fails to parse the
            // previous value stays.
            if (Files.exists(settingsFile)) {
                try {
                    String json = Files.readString(settingsFile, StandardCharsets.UTF_8);
                    ShopSettings settings = GSON.fromJson(json, ShopSettings.class);
                    if (settings != null) locked = settings.locked;
                } catch (Exception e) { e.printStackTrace(); }
            }
            // True when any category file other than settings.json exists; only then is
            // loadDefaultShops skipped.
            boolean hasExistingShops;
            try (Stream<Path> stream = Files.list(dir)) {
                hasExistingShops = stream.anyMatch(p -> p.toString().endsWith(".json")
                        && !p.getFileName().toString().equals("settings.json"));
            }
            if (!hasExistingShops) loadDefaultShops(dir);

            // Lists the directory a second time so files written by loadDefaultShops are also
            // loaded.
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(p -> p.toString().endsWith(".json")
                                && !p.getFileName().toString().equals("settings.json"))
                        .forEach(ShopManager::loadFile);
            }
        } catch (IOException e) {
            // An IO error while creating or listing the directory ends the whole load, leaving
            // CATEGORIES with whatever was added so far.
            MiguelEconomy.LOGGER.error("Failed to load shop data", e);
        }
    }

    private static void loadDefaultShops(Path dir) {
    }

    private static void loadFile(Path path) {
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            CategoryJson json = GSON.fromJson(reader, CategoryJson.class);
            // Files missing any required key are skipped without logging.
            if (json == null || json.categoryName == null
                    || json.categoryItem == null || json.items == null) return;

            ResourceLocation catItemId = normalize(json.categoryItem);
            Optional<Item> catItem = BuiltInRegistries.f_257033_.m_6612_(catItemId);
            // An unknown category item skips the whole file, not just the icon.
            if (catItem.isEmpty()) return;

            // build DynamicPricingCfg (null if absent)
            DynamicPricingCfg dpCfg = null;
            if (json.dynamicPricing != null) {
                dpCfg                 = new DynamicPricingCfg();
                // An explicit null mode falls back to linear; other keys missing from the block
                // keep the DynamicPricingJsonCfg defaults.
                dpCfg.mode            = json.dynamicPricing.mode != null ? json.dynamicPricing.mode : "linear";
                dpCfg.step            = json.dynamicPricing.step;
                dpCfg.rate            = json.dynamicPricing.rate;
                dpCfg.minMultiplier   = json.dynamicPricing.minMultiplier;
                dpCfg.maxMultiplier   = json.dynamicPricing.maxMultiplier;
                dpCfg.decayPerMinute  = json.dynamicPricing.decayPerMinute;
            }

            List<ShopItem> entries = new ArrayList<>();
            for (ItemJson ij : json.items) {
                // Entries with no id or an id not in the registry are dropped one by one while the
                // rest of the file still loads.
                if (ij == null || ij.id == null) continue;
                ResourceLocation itemId = normalize(ij.id);
                Optional<Item> it = BuiltInRegistries.f_257033_.m_6612_(itemId);
                if (it.isEmpty()) continue;

                // Negative prices are raised to 0; a quantity of zero or less becomes 1.
                long buy      = Math.max(0, ij.buyPrice);
                long sell     = Math.max(0, ij.sellPrice);
                int quantity  = ij.quantity > 0 ? ij.quantity : 1;
                // base prices default to the same as buy/sell when not present in JSON
                long baseBuy  = ij.baseBuyPrice  > 0 ? ij.baseBuyPrice  : buy;
                // A base price of 0 or less counts as absent, so an entry with base_buy_price 0
                // and buy_price 50 loads with a base buy price of 50.
                long baseSell = ij.baseSellPrice > 0 ? ij.baseSellPrice : sell;
                // Stored prices are used as loaded; nothing here recalculates them from the count
                // and the base prices.
                double tc     = ij.transactionCount;

                entries.add(new ShopItem(
                        it.get(), buy, sell,
                        ij.canBuy, ij.canSell,
                        quantity,
                        ij.components, ij.nbt, ij.id,
                        baseBuy, baseSell, tc
                ));
            }

            // A file whose entries all fail to resolve adds no category.
            if (!entries.isEmpty()) {
                CATEGORIES.add(new Category(json.categoryName,
                        new ItemStack(catItem.get()),
                        entries,
                        dpCfg,
                        path,
                        json.categoryItem));
            }
        } catch (IOException | JsonParseException | ResourceLocationException e) {
            // Parse and id errors skip only this file; the other files in the directory still
            // load.
            e.printStackTrace();
        }
    }

    /**
     * Writes only the locked flag, replacing the whole settings file.
     */
    private static void saveSettings() {
        Path settingsFile = getShopDir().resolve("settings.json");
        try {
            Files.createDirectories(settingsFile.getParent());
            ShopSettings settings = new ShopSettings();
            settings.locked = locked;
            Files.writeString(settingsFile, GSON.toJson(settings), StandardCharsets.UTF_8);
        } catch (IOException e) { e.printStackTrace(); }
    }
    public static void saveAllCategories() {
        for (Category cat : CATEGORIES) {
            if (cat.getSourceFile() == null) continue;
            saveCategory(cat);
        }
    }

    /**
     * Builds the JSON by hand so dynamic-pricing keys appear only for categories with a config;
     * the key names match ItemJson, so a save followed by a load keeps base prices, current prices
     * and counts.
     */
    private static void saveCategory(Category cat) {
        JsonObject root = new JsonObject();
        root.addProperty("category_name", cat.name());
        root.addProperty("category_item", cat.getCategoryItemId());

        // serialize dynamic pricing block (only when present)
        if (cat.getDynamicPricing() != null) {
            DynamicPricingCfg dp = cat.getDynamicPricing();
            JsonObject dpJson = new JsonObject();
            dpJson.addProperty("mode", dp.mode);
            dpJson.addProperty("step", dp.step);
            dpJson.addProperty("rate", dp.rate);
            dpJson.addProperty("min_multiplier", dp.minMultiplier);
            dpJson.addProperty("max_multiplier", dp.maxMultiplier);
            dpJson.addProperty("decay_per_minute", dp.decayPerMinute);
            root.add("dynamic_pricing", dpJson);
        }

        JsonArray itemsArr = new JsonArray();
        for (ShopItem item : cat.items()) {
            JsonObject ij = new JsonObject();
            ij.addProperty("id", item.itemId());

            // include base prices and transaction_count only when dynamic pricing is active
            if (cat.getDynamicPricing() != null) {
                ij.addProperty("base_buy_price",  item.baseBuyPrice());
                ij.addProperty("base_sell_price", item.baseSellPrice());
            }

            ij.addProperty("buy_price",  item.buyPrice());
            ij.addProperty("sell_price", item.sellPrice());
            ij.addProperty("can_buy",    item.canBuy());
            ij.addProperty("can_sell",   item.canSell());
            ij.addProperty("quantity",   item.quantity());

            if (cat.getDynamicPricing() != null)
                ij.addProperty("transaction_count", item.transactionCount());

            // An empty components map is not written, so it reloads as null.
            if (item.components() != null && !item.components().isEmpty()) {
                JsonObject comps = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : item.components().entrySet())
                    comps.add(entry.getKey(), entry.getValue());
                ij.add("components", comps);
            }
            if (item.nbt() != null && !item.nbt().isEmpty())
                ij.addProperty("nbt", item.nbt());
            itemsArr.add(ij);
        }
        root.add("items", itemsArr);

        // Overwrites the source file; a failure is logged for this category only and
        // saveAllCategories goes on with the rest.
        try (Writer writer = Files.newBufferedWriter(cat.getSourceFile(), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            MiguelEconomy.LOGGER.error("Failed to save shop category: {}", cat.name(), e);
        }
    }
    /**
     * Ids without a colon get the minecraft namespace, e.g. "stone" becomes minecraft:stone; a
     * malformed id throws ResourceLocationException, which loadFile catches, so one bad item id
     * skips its whole file.
     */
    private static ResourceLocation normalize(String id) {
        if (id.contains(":")) return new ResourceLocation(id);
        return new ResourceLocation("minecraft", id);
    }

}
