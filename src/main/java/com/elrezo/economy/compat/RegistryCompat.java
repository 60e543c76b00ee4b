/*
 * Static lookups over two registries in class_7923: field_41178 for items and field_41177 for
 * entity types. They cover lookup by id, presence checks, reverse key lookup and iteration.
 * items() returns the registry itself as an Iterable, which itemVariants walks. itemKey supplies
 * the ids used in catalog keys, search text and expression checks. createEntity passes
 * class_3730.field_16462 as the second argument to method_5883.
 */
package com.elrezo.economy.compat;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1792;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_7923;

public final class RegistryCompat {
    private RegistryCompat() {
    }

    public static class_1792 itemById(class_2960 id) {
        return class_7923.field_41178.method_63535(id);
    }

    public static class_2960 parse(String id) {
        return class_2960.method_60654(id);
    }

    public static boolean hasItem(class_2960 id) {
        return class_7923.field_41178.method_10250(id);
    }

    public static class_2960 itemKey(class_1792 item) {
        return class_7923.field_41178.method_10221(item);
    }

    public static Iterable<class_2960> itemIds() {
        return class_7923.field_41178.method_10235();
    }

    public static Iterable<class_1792> items() {
        return class_7923.field_41178;
    }

    public static class_1299<?> entityTypeById(class_2960 id) {
        return class_7923.field_41177.method_63535(id);
    }

    public static boolean hasEntityType(class_2960 id) {
        return class_7923.field_41177.method_10250(id);
    }

    public static class_1297 createEntity(class_1299<?> type, class_3218 level) {
        return type.method_5883(level, class_3730.field_16462);
    }
}
