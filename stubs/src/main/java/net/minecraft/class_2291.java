// Stand-in for Minecraft's ItemStringReader (intermediary net.minecraft.class_2291): reads command item syntax,
// "ns:item[component=SNBT value,...]", into an item and its component changes.
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2291 {
    /**
     * The registries argument is ignored in this stub, and items are looked up in the static item
     * registry, whereas the game resolves them through the lookup it is given.
     */
    public class_2291(class_7225.class_7874 registries) {
    }

    public class_7215 method_9789(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        class_2960 id = readId(reader);
        if (!class_7923.field_41178.method_10250(id)) {
            reader.setCursor(start);
            throw error(reader, "Unknown item '" + id + "'");
        }
        class_1792 item = class_7923.field_41178.method_63535(id);
        Map<String, Object> components = new LinkedHashMap<>();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                // Unlike the game, a '!' before a component name, which removes that component, is
                // not read here and fails as an invalid ID.
                String key = readId(reader).toString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                components.put(key, class_2487.readSnbt(reader));
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
        }
        try {
            Map<class_9331<?>, Object> changes = new HashMap<>();
            for (Map.Entry<String, Object> e : components.entrySet()) {
                class_9331<?> type = class_1799.componentType(e.getKey());
                changes.put(type, type == class_9334.field_49628 && e.getValue() instanceof class_2487 nbt
                        ? class_9279.method_57456(nbt) : class_1799.componentFromJson(type, class_2487.toJson(e.getValue())));
            }
            return new class_7215(() -> item, new class_9326(changes));
        } catch (IllegalArgumentException e) {
            throw error(reader, e.getMessage());
        }
    }

    static CommandSyntaxException error(StringReader reader, String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message)).createWithContext(reader);
    }

    private static class_2960 readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && "abcdefghijklmnopqrstuvwxyz0123456789_-./:".indexOf(reader.peek()) >= 0) {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            return class_2960.method_60654(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw error(reader, "Invalid ID '" + text + "'");
        }
    }

    // Stand-in for ItemStringReader.ItemResult.
    public record class_7215(class_6880<class_1792> comp_628, class_9326 comp_2439) {
    }
}
