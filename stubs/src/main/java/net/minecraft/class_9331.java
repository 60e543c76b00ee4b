// Stand-in for Minecraft's ComponentType (intermediary net.minecraft.class_9331): a kind of item data, with its JSON form.
package net.minecraft;

import com.google.gson.JsonElement;
import java.util.function.Function;

public final class class_9331<T> {
    final String id;
    private final Function<T, JsonElement> toJson;
    private final Function<JsonElement, T> fromJson;

    class_9331(String id, Function<T, JsonElement> toJson, Function<JsonElement, T> fromJson) {
        this.id = id;
        this.toJson = toJson;
        this.fromJson = fromJson;
    }

    @SuppressWarnings("unchecked")
    JsonElement toJson(Object value) {
        return toJson.apply((T) value);
    }

    /** Throws IllegalArgumentException (or a Gson exception) when the JSON does not fit this component. */
    T fromJson(JsonElement json) {
        return fromJson.apply(json);
    }

    @Override
    public String toString() {
        return id;
    }
}
