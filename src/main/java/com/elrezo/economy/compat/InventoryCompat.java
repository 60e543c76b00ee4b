/*
 * Static one-call wrappers. mainItems returns the field_7547 list itself, so edits affect the list
 * the player holds. sameItemAndData defers to class_1799.method_31577. vanillaId builds a
 * class_2960 from a path via method_60656.
 */
package com.elrezo.economy.compat;

import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2960;

public final class InventoryCompat {
    private InventoryCompat() {
    }

    public static class_2371<class_1799> mainItems(class_1657 player) {
        return player.method_31548().field_7547;
    }

    public static boolean sameItemAndData(class_1799 a, class_1799 b) {
        return class_1799.method_31577(a, b);
    }

    public static class_2960 vanillaId(String path) {
        return class_2960.method_60656(path);
    }
}
