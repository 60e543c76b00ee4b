// Stand-in for DataFixerUpper's DynamicOps: how a Codec builds and reads one serialized form
// (JSON for JsonOps): primitives, maps and lists.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number number);

    T createString(String value);

    T createBoolean(boolean value);

    /** Keys are given in the serialized form too (strings for JSON). */
    T createMap(Map<T, T> map);

    T createList(Stream<T> input);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Map<T, T>> getMap(T input);

    DataResult<Stream<T>> getStream(T input);

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    /** The value under a string key of a map. */
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(createString(key));
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }
}
