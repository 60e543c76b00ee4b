// Stand-in for Minecraft's ComponentChanges (intermediary net.minecraft.class_9326): the components a stack sets beyond its item's.
package net.minecraft;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public final class class_9326 {
    /**
     * Keeps set values only, sorted by id; Minecraft's ComponentChanges maps each type to an
     * Optional, so it can also record removals.
     */
    final Map<class_9331<?>, Object> changes;

    class_9326(Map<class_9331<?>, Object> changes) {
        Map<class_9331<?>, Object> sorted = new TreeMap<>(Comparator.comparing((class_9331<?> type) -> type.id));
        sorted.putAll(changes);
        this.changes = Collections.unmodifiableMap(sorted);
    }

    public boolean method_57848() {
        return changes.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_9326 c && changes.equals(c.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        changes.forEach((type, value) -> out.append(out.length() > 1 ? ", " : "").append(type).append("=>").append(value));
        return out.append('}').toString();
    }
}
