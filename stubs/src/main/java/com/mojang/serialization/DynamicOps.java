// Stand-in for DataFixerUpper's DynamicOps: names the serialized form a Codec builds and reads
// (JSON for JsonOps).
package com.mojang.serialization;

public interface DynamicOps<T> {
}
