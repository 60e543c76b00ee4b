// Stand-in for Minecraft's Registry (intermediary net.minecraft.class_2378): a two-way map id <-> value.
// Registering an id again replaces its value. A registry may name a default id whose value get() gives for unknown ids.
package net.minecraft;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class class_2378<T> implements Iterable<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();
    private final class_2960 defaultId;
    /** The tags' contents, which the game reads from the vanilla data pack. */
    private final Map<class_2960, Set<T>> tags = new java.util.HashMap<>();

    class_2378(class_2960 defaultId) {
        this.defaultId = defaultId;
    }

    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        synchronized (registry) {
            // A replaced value keeps its id, so stacks made before a reload still name it.
            registry.byId.put(id, value);
            registry.idOf.put(value, id);
        }
        return value;
    }

    /** get: the value of the id, else the default id's value (null without a default). */
    public synchronized T method_63535(class_2960 id) {
        T value = byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    /** getId: the id of a value, else the default id (null without a default). */
    public synchronized class_2960 method_10221(T value) {
        class_2960 id = idOf.get(value);
        return id != null ? id : defaultId;
    }

    /** getOptionalValue: the value of the id, without the default. */
    public synchronized java.util.Optional<T> method_17966(class_2960 id) {
        return java.util.Optional.ofNullable(byId.get(id));
    }

    /** Stand-in side: adds values to a tag, as the vanilla data does. */
    @SafeVarargs
    final synchronized void tag(String path, T... values) {
        tags.computeIfAbsent(class_2960.method_60656(path), ignored -> java.util.Collections.newSetFromMap(new IdentityHashMap<>()))
                .addAll(java.util.Arrays.asList(values));
    }

    /** Whether the value is in the tag (a registry entry's isIn in the game). */
    synchronized boolean isIn(class_6862<T> tag, T value) {
        Set<T> values = tags.get(tag.id());
        return values != null && values.contains(value);
    }

    public synchronized boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public synchronized Set<class_2960> method_10235() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return java.util.List.copyOf(byId.values()).iterator();
    }
}
