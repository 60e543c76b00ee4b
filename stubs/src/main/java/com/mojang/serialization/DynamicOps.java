// Stand-in for DataFixerUpper's DynamicOps: how a Codec builds and reads one serialized form
// (JSON for JsonOps): primitives, maps and lists.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T createString(String value);

    DataResult<Map<T, T>> getMap(T input);

    DataResult<Stream<T>> getStream(T input);

    /** The value under a string key of a map. */
    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(createString(key));
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }
}
