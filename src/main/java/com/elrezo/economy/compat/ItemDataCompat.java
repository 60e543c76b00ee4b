/*
 * Turns catalog item definitions into validated single-item stacks in one of two ways.
 * stackWithData wraps a JSON object under DATA_KEY and decodes it with class_1799.field_24671
 * using the server's registries. stackFromExpression parses command-style item text with
 * class_2291 and checks that it names the expected item. Both report failures as
 * IllegalArgumentException with the field named; capability() describes the two modes, the syntax
 * name and a maxLength of 4096 as JSON.
 */
package com.elrezo.economy.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import java.util.Optional;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2291;
import net.minecraft.class_6903;
import net.minecraft.server.MinecraftServer;

public final class ItemDataCompat {
    /**
     * Serves as a capability mode name, as the field holding data in the JSON given to the
     * decoder, and in error messages.
     */
    public static final String DATA_KEY = "components";

    private ItemDataCompat() {
    }

    public static JsonObject capability() {
        JsonObject capability = new JsonObject();
        JsonArray modes = new JsonArray();
        modes.add(DATA_KEY);
        modes.add("itemExpression");
        capability.add("modes", modes);
        capability.addProperty("syntax", "item_components");
        capability.addProperty("maxLength", 4096);
        return capability;
    }

    public static class_1799 stackWithData(String itemId, String dataJson, MinecraftServer server) {
        JsonElement data;
        try {
            data = JsonParser.parseString(dataJson);
        } catch (Exception exception) {
            throw new IllegalArgumentException("'" + DATA_KEY + "' is not valid JSON: " + exception.getMessage());
        }
        if (!data.isJsonObject()) {
            throw new IllegalArgumentException("'" + DATA_KEY + "' must be a JSON object");
        }

        // Builds {id, count, components}; for example, minecraft:stone with data {} gives
        // {"id":"minecraft:stone","count":1,"components":{}}.
        JsonObject stackJson = new JsonObject();
        stackJson.addProperty("id", itemId);
        stackJson.addProperty("count", 1);
        stackJson.add(DATA_KEY, data);

        StringBuilder error = new StringBuilder();
        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        Optional<class_1799> parsed = class_1799.field_24671.parse(ops, stackJson)
                .resultOrPartial(message -> error.append(message));
        // Rejects three cases: no result, any error text even when a partial stack exists, or a
        // decoded stack that is empty.
        if (parsed.isEmpty() || !error.isEmpty() || parsed.get().method_7960()) {
            throw new IllegalArgumentException(
                    "'" + DATA_KEY + "' is not valid for " + itemId + (error.isEmpty() ? "" : ": " + error)
            );
        }
        return parsed.get();
    }

    public static class_1799 stackFromExpression(String expectedItemId, String expression, MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("A live server is required to parse an item expression");
        }
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("'itemExpression' must not be blank");
        }

        StringReader reader = new StringReader(expression);
        try {
            class_2291.class_7215 result = new class_2291(server.method_30611()).method_9789(reader);
            // Parsing stops after one valid item, so leftover text is rejected with the cursor
            // position; for example, 20 characters of which 15 parse reports character 15.
            if (reader.canRead()) {
                throw new IllegalArgumentException(
                        "'itemExpression' has trailing input at character " + reader.getCursor()
                );
            }

            class_1792 parsedItem = result.comp_628().comp_349();
            String parsedItemId = RegistryCompat.itemKey(parsedItem).toString();
            // Compares strings, so expectedItemId must match the exact text that
            // itemKey(...).toString() gives.
            if (!expectedItemId.equals(parsedItemId)) {
                throw new IllegalArgumentException(
                        "'itemExpression' names '" + parsedItemId + "' but the catalog item is '" + expectedItemId + "'"
                );
            }

            class_1799 stack = new class_1799(result.comp_628(), 1, result.comp_2439());
            if (stack.method_7960()) {
                throw new IllegalArgumentException("'itemExpression' produced an empty item stack");
            }
            stack.method_7939(1);
            return stack;
        } catch (CommandSyntaxException exception) {
            throw new IllegalArgumentException("'itemExpression' is invalid: " + exception.getMessage(), exception);
        }
    }
}
