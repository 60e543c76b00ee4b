/*
 * A closed set of things an NPC can do, each a record that writes itself as a JsonObject tagged
 * with a "type" string. isOpenable splits them: shop, banker, market and orders return true and
 * are opened as screens by NpcAbilityOpener. Dialogue and commands return false and are read
 * through NpcDefinition's typed getters. Every record that holds a list turns a null list into an
 * empty one and otherwise keeps an unmodifiable copy.
 */
package com.elrezo.economy.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.shop.ShopEntry;

import java.util.List;

public sealed interface NpcAbility {

    /**
     * NpcDefinition.getOpenableAbilities filters on this, and NpcAbilityOpener.open only acts on
     * the four types that return true.
     */
    boolean isOpenable();

    JsonObject toJson();

    /**
     * Either points at an existing shop category by categoryId, or, when categoryId is null, is an
     * inline shop defined by its own shopName and items.
     */
    record ShopAbility(String categoryId, String shopName, List<ShopEntry> items) implements NpcAbility {

        public ShopAbility {
            // A null list becomes empty; otherwise List.copyOf makes an unmodifiable copy and
            // rejects null entries.
            items = items == null ? List.of() : List.copyOf(items);
        }

        public boolean isInline() {
            return categoryId == null;
        }

        @Override
        public boolean isOpenable() {
            return true;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "shop");
            // A category reference writes only "category". shopName and items are not written at
            // all in that case.
            if (categoryId != null) {
                json.addProperty("category", categoryId);
            } else {
                json.addProperty("shopName", shopName);
                JsonArray itemArray = new JsonArray();
                for (ShopEntry entry : items) {
                    JsonObject itemJson = new JsonObject();
                    itemJson.addProperty("item", entry.getItemId());
                    if (entry.getEntryId() != null) {
                        itemJson.addProperty("entryId", entry.getEntryId());
                    }
                    itemJson.addProperty("displayName", entry.getDisplayName());
                    // Prices are written as whole numbers through a long cast, so a fractional
                    // price is truncated toward zero: 12.75 becomes 12.
                    itemJson.addProperty("buyPrice", (long) entry.getBuyPrice());
                    itemJson.addProperty("sellPrice", (long) entry.getSellPrice());
                    itemJson.addProperty("quantity", entry.getQuantity());
                    itemJson.addProperty("canBuy", entry.isCanBuy());
                    itemJson.addProperty("canSell", entry.isCanSell());
                    itemJson.addProperty("dynamic", entry.isDynamic());
                    itemJson.addProperty("pressureChange", entry.getPressureChange());
                    // Each dynamic-pricing override is written only when it is non-null, so an
                    // unset override leaves no key behind.
                    addOptional(itemJson, "dynamic_pricing_save_every_successful_transactions",
                            entry.getDynamicPricingSaveEverySuccessfulTransactionsOverride());
                    addOptional(itemJson, "dynamic_pricing_decay_half_life_minutes",
                            entry.getDynamicPricingDecayHalfLifeMinutesOverride());
                    addOptional(itemJson, "dynamic_pricing_min_multiplier",
                            entry.getDynamicPricingMinMultiplierOverride());
                    addOptional(itemJson, "dynamic_pricing_max_multiplier",
                            entry.getDynamicPricingMaxMultiplierOverride());
                    addOptional(itemJson, "dynamic_pricing_default_pressure_change",
                            entry.getDynamicPricingDefaultPressureChangeOverride());
                    addOptional(itemJson, "dynamic_pricing_history_max_samples",
                            entry.getDynamicPricingHistoryMaxSamplesOverride());
                    addOptional(itemJson, "dynamic_pricing_history_min_sample_interval_minutes",
                            entry.getDynamicPricingHistoryMinSampleIntervalMinutesOverride());
                    if (entry.hasItemData()) {
                        // The stored item data text is parsed into a JSON tree, so it nests as an
                        // object under "components" rather than as an escaped string. Malformed
                        // text makes parseString throw and aborts the whole toJson call.
                        itemJson.add("components", JsonParser.parseString(entry.getItemDataJson()));
                    }
                    if (entry.hasItemExpression()) {
                        itemJson.addProperty("itemExpression", entry.getItemExpression());
                    }
                    itemArray.add(itemJson);
                }
                json.add("items", itemArray);
            }
            return json;
        }

        /**
         * Accepts Number, so Integer, Long and Double overrides all go through the same
         * addProperty overload.
         */
        private static void addOptional(JsonObject json, String key, Number value) {
            if (value != null) {
                json.addProperty(key, value);
            }
        }
    }

    /**
     * Banker, market and orders carry no data; their JSON is only the type tag.
     */
    record BankerAbility() implements NpcAbility {

        @Override
        public boolean isOpenable() {
            return true;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "banker");
            return json;
        }
    }

    record MarketAbility() implements NpcAbility {

        @Override
        public boolean isOpenable() {
            return true;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "market");
            return json;
        }
    }

    record OrdersAbility() implements NpcAbility {

        @Override
        public boolean isOpenable() {
            return true;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "orders");
            return json;
        }
    }

    /**
     * Not openable. The lines are copied with null treated as empty, and delayTicks is written
     * unchanged.
     */
    record DialogueAbility(List<String> lines, int delayTicks) implements NpcAbility {

        public DialogueAbility {
            lines = lines == null ? List.of() : List.copyOf(lines);
        }

        @Override
        public boolean isOpenable() {
            return false;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "dialogue");
            JsonArray lineArray = new JsonArray();
            lines.forEach(lineArray::add);
            json.add("lines", lineArray);
            json.addProperty("delayTicks", delayTicks);
            return json;
        }
    }

    /**
     * Not openable; NpcCommandRunner runs these commands. A null list becomes empty.
     */
    record CommandsAbility(List<String> commands) implements NpcAbility {

        public CommandsAbility {
            commands = commands == null ? List.of() : List.copyOf(commands);
        }

        @Override
        public boolean isOpenable() {
            return false;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("type", "commands");
            JsonArray commandArray = new JsonArray();
            commands.forEach(commandArray::add);
            json.add("commands", commandArray);
            return json;
        }
    }
}
