// Stand-in for Minecraft's ItemStack (intermediary net.minecraft.class_1799): an item, a count and its components,
// with the JSON codec (CODEC) and the packet codec the mod sends stacks with.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.HashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);

    /** CODEC: {"id": "ns:path", "count": n (1..99, default 1), "components": {"ns:component": value, ...}}. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            if (stack.method_7960()) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", class_7923.field_41178.method_10221(stack.item).toString());
            json.addProperty("count", stack.count);
            if (!stack.components.isEmpty()) {
                json.add("components", componentsToJson(stack.components));
            }
            return DataResult.success(fromJson(ops, json));
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            try {
                JsonObject json = toJson(ops, input).getAsJsonObject();
                if (!json.has("id")) {
                    return DataResult.error(() -> "No key id in " + json);
                }
                class_2960 id = class_2960.method_60654(json.get("id").getAsString());
                if (!class_7923.field_41178.method_10250(id)) {
                    return DataResult.error(() -> "Unknown registry key in minecraft:item: " + id);
                }
                int count = json.has("count") ? json.get("count").getAsInt() : 1;
                if (count < 1 || count > 99) {
                    return DataResult.error(() -> "Value " + count + " outside of range [1:99]");
                }
                class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), count);
                if (stack.method_7960()) {
                    return DataResult.error(() -> "Item must not be minecraft:air");
                }
                if (json.has("components")) {
                    stack.components.putAll(componentsFromJson(json.getAsJsonObject("components")));
                }
                return DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Not a valid item stack: " + e.getMessage());
            }
        }
    };

    /** PACKET_CODEC: count, item id and components (as JSON strings); empty stacks are refused both ways. */
    public static final class_9139<class_9129, class_1799> field_48349 = new class_9139<>() {
        @Override
        public class_1799 decode(class_9129 buf) {
            int count = buf.method_10816();
            if (count <= 0) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            class_1799 stack = new class_1799(class_7923.field_41178.method_63535(buf.method_10810()), count);
            int size = buf.method_10816();
            JsonObject json = new JsonObject();
            for (int i = 0; i < size; i++) {
                json.add(buf.method_19772(), JsonParser.parseString(buf.method_19772()));
            }
            stack.components.putAll(componentsFromJson(json));
            return stack;
        }

        @Override
        public void encode(class_9129 buf, class_1799 stack) {
            if (stack.method_7960()) {
                throw new IllegalStateException("Empty ItemStack not allowed");
            }
            // The item goes as an identifier and components as JSON strings, whereas Minecraft
            // writes the item by registry id and components in their binary packet form.
            buf.method_10804(stack.count);
            buf.method_10812(class_7923.field_41178.method_10221(stack.item));
            JsonObject json = componentsToJson(stack.components);
            buf.method_10804(json.size());
            json.entrySet().forEach(e -> buf.method_10814(e.getKey()).method_10814(e.getValue().toString()));
        }
    };

    private final class_1792 item;
    private int count;
    /**
     * Holds only what was set on the stack, whereas Minecraft's stack also exposes the item's
     * default components, so reading a default component gives null here.
     */
    private final Map<class_9331<?>, Object> components = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item.method_8389(), 1);
    }

    public class_1799(class_6880<class_1792> item, int count, class_9326 changes) {
        this(item.comp_349(), count);
        components.putAll(changes.changes);
    }

    private class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_7923.AIR || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_7923.AIR : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    public void method_7939(int count) {
        if (this != field_8037) {
            this.count = count;
        }
    }

    public void method_7933(int amount) {
        method_7939(count + amount);
    }

    public void method_7934(int amount) {
        method_7939(count - amount);
    }

    public int method_7914() {
        // Reads the item's own field, whereas Minecraft reads the max stack size component, so no
        // component on the stack changes this limit here.
        return method_7909().maxCount;
    }

    public class_1799 method_7972() {
        if (method_7960()) {
            return field_8037;
        }
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 part = method_7972();
        part.method_7939(taken);
        method_7934(taken);
        return taken <= 0 ? field_8037 : part;
    }

    /** isIn */
    public boolean method_31573(class_6862<class_1792> tag) {
        return class_7923.field_41178.isIn(tag, method_7909());
    }

    public class_2561 method_7964() {
        class_2561 customName = method_57824(class_9334.field_49631);
        return customName != null ? customName : method_7909().name();
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public class_9326 method_57380() {
        return new class_9326(components);
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_7909() == b.method_7909() && (a.method_7960() && b.method_7960() || a.components.equals(b.components));
    }

    @Override
    public String toString() {
        return method_7947() + " " + class_7923.field_41178.method_10221(method_7909());
    }

    static JsonObject componentsToJson(Map<class_9331<?>, Object> components) {
        JsonObject json = new JsonObject();
        new class_9326(components).changes.forEach((type, value) -> json.add(type.id, type.toJson(value)));
        return json;
    }

    /** Throws IllegalArgumentException naming the first unknown or malformed component. */
    static Map<class_9331<?>, Object> componentsFromJson(JsonObject json) {
        Map<class_9331<?>, Object> components = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            class_9331<?> type = componentType(e.getKey());
            components.put(type, componentFromJson(type, e.getValue()));
        }
        return components;
    }

    static class_9331<?> componentType(String id) {
        class_9331<?> type = class_9334.BY_ID.get(class_2960.method_60654(id).toString());
        if (type == null) {
            throw new IllegalArgumentException("Unknown registry key in minecraft:data_component_type: " + id);
        }
        return type;
    }

    static Object componentFromJson(class_9331<?> type, JsonElement json) {
        try {
            return type.fromJson(json);
        } catch (RuntimeException malformed) {
            throw new IllegalArgumentException("Malformed " + type + ": " + json);
        }
    }

    /** The stand-in's codecs read and write JSON; other ops are refused. */
    private static <T> JsonElement toJson(DynamicOps<T> ops, T input) {
        // Accepts only JSON ops, possibly wrapped in registry ops, whereas Minecraft's codecs work
        // with any DynamicOps.
        if (jsonOps(ops)) {
            return (JsonElement) input;
        }
        throw new IllegalArgumentException("Only JSON is supported, not " + ops);
    }

    @SuppressWarnings("unchecked")
    private static <T> T fromJson(DynamicOps<T> ops, JsonElement json) {
        if (jsonOps(ops)) {
            return (T) json;
        }
        throw new IllegalArgumentException("Only JSON is supported, not " + ops);
    }

    private static boolean jsonOps(DynamicOps<?> ops) {
        return (ops instanceof class_6903<?> registryOps ? registryOps.delegate : ops) instanceof JsonOps;
    }
}
