// Stand-in for Minecraft's NbtCompound (intermediary net.minecraft.class_2487): a map of named tag values.
// Values are kept as Java values: Byte (booleans), Integer, Long, Double, String, int[] (UUIDs), List and class_2487.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class class_2487 {
    final Map<String, Object> values = new TreeMap<>();

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public void method_10544(String key, long value) {
        values.put(key, value);
    }

    public void method_10569(String key, int value) {
        values.put(key, value);
    }

    public void method_10582(String key, String value) {
        values.put(key, value);
    }

    public void method_10556(String key, boolean value) {
        values.put(key, (byte) (value ? 1 : 0));
    }

    public void method_25927(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        values.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** Numbers of any kind read as long; a missing or non-number entry reads as 0. */
    public long method_10537(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public int method_10550(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public String method_10558(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public boolean method_10577(String key) {
        return values.get(key) instanceof Number n && n.byteValue() != 0;
    }

    public boolean method_25928(String key) {
        return values.get(key) instanceof int[] a && a.length == 4;
    }

    /**
     * Unlike the game, an int array that does not have four entries is not refused with
     * IllegalArgumentException: a shorter one fails on the array index, and a longer one drops the
     * extra entries.
     */
    public UUID method_25926(String key) {
        int[] a = (int[]) values.get(key);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    public class_2487 method_10553() {
        class_2487 copy = new class_2487();
        values.forEach((k, v) -> copy.values.put(k, copyValue(v)));
        return copy;
    }

    void put(String key, Object value) {
        values.put(key, value);
    }

    Object get(String key) {
        return values.get(key);
    }

    private static Object copyValue(Object v) {
        if (v instanceof class_2487 c) {
            return c.method_10553();
        }
        if (v instanceof int[] a) {
            return a.clone();
        }
        if (v instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(e -> copy.add(copyValue(e)));
            return copy;
        }
        return v;
    }

    /** JSON form of a tag value (numbers as numbers, compounds as objects, lists and int arrays as arrays). */
    static JsonElement toJson(Object v) {
        if (v instanceof class_2487 c) {
            JsonObject obj = new JsonObject();
            c.values.forEach((k, e) -> obj.add(k, toJson(e)));
            return obj;
        }
        if (v instanceof int[] a) {
            JsonArray arr = new JsonArray();
            Arrays.stream(a).forEach(arr::add);
            return arr;
        }
        if (v instanceof List<?> list) {
            JsonArray arr = new JsonArray();
            list.forEach(e -> arr.add(toJson(e)));
            return arr;
        }
        if (v instanceof Number n) {
            return new JsonPrimitive(n);
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** Tag value of a JSON element: booleans become bytes, whole numbers int or long, others double. */
    static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            class_2487 c = new class_2487();
            json.getAsJsonObject().entrySet().forEach(e -> c.values.put(e.getKey(), fromJson(e.getValue())));
            return c;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> list.add(fromJson(e)));
            return list;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return (byte) (p.getAsBoolean() ? 1 : 0);
        }
        if (p.isNumber()) {
            BigDecimal d = p.getAsBigDecimal();
            try {
                long l = d.longValueExact();
                return l == (int) l ? (Object) (int) l : (Object) l;
            } catch (ArithmeticException notWhole) {
                return d.doubleValue();
            }
        }
        if (json.isJsonNull()) {
            throw new IllegalArgumentException("null is not a tag value");
        }
        return p.getAsString();
    }

    /** One SNBT value: a compound, a list or int array, a quoted string, a number with optional suffix, true/false or a word. */
    static Object readSnbt(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) {
            throw class_2291.error(reader, "Expected value");
        }
        char c = reader.peek();
        if (c == '{') {
            reader.skip();
            class_2487 compound = new class_2487();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != '}') {
                String key = reader.readString();
                if (key.isEmpty()) {
                    throw class_2291.error(reader, "Expected key");
                }
                reader.skipWhitespace();
                reader.expect(':');
                reader.skipWhitespace();
                compound.put(key, readSnbt(reader));
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect('}');
            return compound;
        }
        if (c == '[') {
            reader.skip();
            // Only int arrays ([I;) are read as typed arrays here, while the game also reads byte
            // ([B;) and long ([L;) arrays, which fail to parse in this stub.
            boolean intArray = reader.canRead(2) && reader.peek() == 'I' && reader.peek(1) == ';';
            if (intArray) {
                reader.skip();
                reader.skip();
            }
            List<Object> list = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                list.add(readSnbt(reader));
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                }
            }
            reader.expect(']');
            return intArray ? list.stream().mapToInt(v -> ((Number) v).intValue()).toArray() : list;
        }
        if (StringReader.isQuotedStringStart(c)) {
            return reader.readQuotedString();
        }
        String word = reader.readUnquotedString();
        if (word.isEmpty()) {
            throw class_2291.error(reader, "Expected value");
        }
        return scalar(word);
    }

    private static Object scalar(String word) {
        if (word.equals("true") || word.equals("false")) {
            return (byte) (word.equals("true") ? 1 : 0);
        }
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String digits = word.substring(0, word.length() - 1);
        try {
            // Unlike the game, shorts and floats are not kept as their own types: 's' gives an
            // Integer and 'f' a Double, so 5s prints back as 5 and 1.5f as 1.5d.
            switch (suffix) {
                case 'b': return Byte.parseByte(digits);
                case 's': return (int) Short.parseShort(digits);
                case 'l': return Long.parseLong(digits);
                case 'f': case 'd': return Double.parseDouble(digits);
                default:
                    return word.contains(".") || word.contains("e") ? (Object) Double.parseDouble(word) : (Object) Integer.parseInt(word);
            }
        } catch (NumberFormatException notNumber) {
            return word;
        }
    }

    /** A compound written in SNBT, e.g. {value:5L}; throws IllegalArgumentException when malformed. */
    static class_2487 parseSnbt(String text) {
        StringReader reader = new StringReader(text);
        try {
            Object value = readSnbt(reader);
            reader.skipWhitespace();
            if (!(value instanceof class_2487 compound) || reader.canRead()) {
                throw new IllegalArgumentException("Not a compound tag: " + text);
            }
            return compound;
        } catch (CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof class_2487 c) || !values.keySet().equals(c.values.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (!Arrays.deepEquals(new Object[]{e.getValue()}, new Object[]{c.values.get(e.getKey())})) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed, so compounds that differ only in their values share a hash,
        // while the game's compound hashes its whole entry map.
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        values.forEach((k, v) -> out.append(out.length() > 1 ? "," : "").append(k.matches("[A-Za-z0-9._+-]+") ? k : snbt(k)).append(':').append(snbt(v)));
        return out.append('}').toString();
    }

    private static String snbt(Object v) {
        if (v instanceof String s) {
            return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        }
        if (v instanceof Byte b) {
            return b + "b";
        }
        if (v instanceof Long l) {
            return l + "L";
        }
        if (v instanceof Double d) {
            return d + "d";
        }
        if (v instanceof int[] a) {
            StringBuilder out = new StringBuilder("[I;");
            for (int i = 0; i < a.length; i++) {
                out.append(i > 0 ? "," : "").append(a[i]);
            }
            return out.append(']').toString();
        }
        if (v instanceof List<?> list) {
            StringBuilder out = new StringBuilder("[");
            for (int i = 0; i < list.size(); i++) {
                out.append(i > 0 ? "," : "").append(snbt(list.get(i)));
            }
            return out.append(']').toString();
        }
        return String.valueOf(v);
    }
}
