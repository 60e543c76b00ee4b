// Stand-in for Minecraft's BlockState (intermediary net.minecraft.class_2680): a block with its property values
// (none for most blocks).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_2680 extends class_4970.class_4971 {
    private final Map<class_2769<?>, Comparable<?>> values;

    public class_2680(class_2248 block) {
        this(block, Map.of());
    }

    private class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        super(block);
        this.values = values;
    }

    /** get: the value of one of the state's properties. */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + method_26204());
        }
        return property.type().cast(value);
    }

    /** with: the same block's state with the property set to the value. */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        if (!property.allows(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + method_26204());
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new class_2680(method_26204(), changed);
    }

    @Override
    public String toString() {
        return "Block{" + method_26204() + "}" + (values.isEmpty() ? "" : values.toString().replace('{', '[').replace('}', ']').replace(", ", ","));
    }
}
