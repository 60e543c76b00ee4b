// Stand-in for Minecraft's DataComponentTypes (intermediary net.minecraft.class_9334): the item components the mod's data uses.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class class_9334 {
    /** Component types by id ("minecraft:custom_data" ...). */
    static final Map<String, class_9331<?>> BY_ID = new LinkedHashMap<>();

    /** CUSTOM_DATA: written as an SNBT string, read from SNBT or from a JSON object. */
    public static final class_9331<class_9279> field_49628 = register("custom_data",
            v -> new JsonPrimitive(v.toString()),
            json -> class_9279.method_57456(json.isJsonObject() ? (class_2487) class_2487.fromJson(json)
                    : class_2487.parseSnbt(json.getAsString())));
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = register("custom_name", class_5250::toJson, class_5250::fromJson);
    /** LORE: the extra tooltip lines. */
    public static final class_9331<class_9290> field_49632 = register("lore",
            lore -> {
                JsonArray arr = new JsonArray();
                lore.comp_2400().forEach(line -> arr.add(class_5250.toJson(line)));
                return arr;
            },
            json -> {
                List<class_2561> lines = new ArrayList<>();
                json.getAsJsonArray().forEach(line -> lines.add(class_5250.fromJson(line)));
                return new class_9290(lines);
            });

    private class_9334() {
    }

    private static <T> class_9331<T> register(String path, java.util.function.Function<T, com.google.gson.JsonElement> toJson,
                                              java.util.function.Function<com.google.gson.JsonElement, T> fromJson) {
        class_9331<T> type = new class_9331<>("minecraft:" + path, toJson, fromJson);
        BY_ID.put(type.id, type);
        return type;
    }
}
