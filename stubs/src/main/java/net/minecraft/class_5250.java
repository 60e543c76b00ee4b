// Stand-in for Minecraft's MutableText (intermediary net.minecraft.class_5250): a literal or translated text with style and siblings.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * Holds either a literal or a translation key, plus a style and appended siblings; getString joins
 * the resolved text with each sibling's string, and toJson and fromJson convert to and from the
 * component JSON form, reading only text, translate, color, bold and extra.
 */
public class class_5250 implements class_2561 {
    /** en_us translations per namespace, read from assets/<namespace>/lang/en_us.json on the class path. */
    private static final Map<String, Map<String, String>> LANG = new ConcurrentHashMap<>();

    private final String literal;
    private final String key;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.EMPTY;

    class_5250(String literal, String key) {
        this.literal = literal;
        this.key = key;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27692(class_124 formatting) {
        style = style.withFormatting(formatting);
        return this;
    }

    public class_5250 method_27695(class_124... formattings) {
        for (class_124 formatting : formattings) {
            method_27692(formatting);
        }
        return this;
    }

    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) {
        style = styleUpdater.apply(style);
        return this;
    }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate(key));
        for (class_2561 sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The text as the host prints chat: a clickable part is followed by the command it runs, in parentheses. */
    String chatString() {
        StringBuilder out = new StringBuilder(literal != null ? literal : translate(key));
        if (style.clickEvent != null) {
            out.append(" (").append(style.clickEvent.value).append(')');
        }
        for (class_2561 sibling : siblings) {
            out.append(sibling instanceof class_5250 text ? text.chatString() : sibling.getString());
        }
        return out.toString();
    }

    /**
     * Unlike the game, which looks keys up in one merged language map, this picks an en_us.json
     * file by the key's second part when there are three or more parts, so "item.mymod.widget"
     * reads mymod's file while "key.jump" reads minecraft's; a key with no dot is never looked up,
     * and a missing entry gives the key itself.
     */
    private static String translate(String key) {
        String[] parts = key.split("\\.");
        if (parts.length < 2) {
            return key;
        }
        return LANG.computeIfAbsent(parts.length > 2 ? parts[1] : "minecraft", class_5250::loadLang).getOrDefault(key, key);
    }

    private static Map<String, String> loadLang(String namespace) {
        Map<String, String> entries = new ConcurrentHashMap<>();
        try (InputStream in = class_5250.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            if (in != null) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                json.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
            }
        } catch (Exception ignored) {
            // An unreadable language file leaves the keys untranslated.
        }
        return entries;
    }

    /** JSON form of a text, as item components store it: a plain string, or an object with text/translate, color, bold, extra. */
    static JsonElement toJson(class_2561 text) {
        if (!(text instanceof class_5250 t)) {
            return new JsonPrimitive(text.getString());
        }
        if (t.literal != null && t.siblings.isEmpty() && t.style.equals(class_2583.EMPTY)) {
            return new JsonPrimitive(t.literal);
        }
        JsonObject json = new JsonObject();
        if (t.literal != null) {
            json.addProperty("text", t.literal);
        } else {
            json.addProperty("translate", t.key);
        }
        if (t.style.color != null) {
            json.addProperty("color", t.style.color);
        }
        if (t.style.bold) {
            json.addProperty("bold", true);
        }
        if (!t.siblings.isEmpty()) {
            JsonArray extra = new JsonArray();
            t.siblings.forEach(sibling -> extra.add(toJson(sibling)));
            json.add("extra", extra);
        }
        return json;
    }

    static class_5250 fromJson(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return class_2561.method_43470(json.getAsString());
        }
        if (json.isJsonArray()) {
            class_5250 text = class_2561.method_43473();
            json.getAsJsonArray().forEach(part -> text.method_10852(fromJson(part)));
            return text;
        }
        JsonObject obj = json.getAsJsonObject();
        class_5250 text;
        if (obj.has("text")) {
            text = class_2561.method_43470(obj.get("text").getAsString());
        } else if (obj.has("translate")) {
            text = class_2561.method_43471(obj.get("translate").getAsString());
        } else {
            throw new IllegalArgumentException("No text or translate key in " + json);
        }
        text.style = new class_2583(obj.has("color") ? obj.get("color").getAsString() : null,
                obj.has("bold") && (obj.getAsJsonPrimitive("bold").isBoolean() ? obj.get("bold").getAsBoolean()
                        : obj.get("bold").getAsInt() != 0), null, null);
        if (obj.has("extra")) {
            obj.getAsJsonArray("extra").forEach(part -> text.method_10852(fromJson(part)));
        }
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && java.util.Objects.equals(literal, t.literal) && java.util.Objects.equals(key, t.key)
                && siblings.equals(t.siblings) && style.equals(t.style);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }
}
