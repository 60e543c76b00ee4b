/*
 * Captures the InventoryCompat.mainItems list as an array of method_7972 results and writes it
 * back, so addAllOrNothing can undo an insertion that did not fully succeed.
 */
package com.elrezo.economy.util;

import com.elrezo.economy.compat.InventoryCompat;

import net.minecraft.class_1799;
import net.minecraft.class_3222;

public final class InventoryTx {
    private InventoryTx() {}

    public static class_1799[] snapshot(class_3222 player) {
        var items = InventoryCompat.mainItems(player);
        var copy = new class_1799[items.size()];
        for (int i = 0; i < items.size(); i++) copy[i] = items.get(i).method_7972();
        return copy;
    }

    /**
     * Writes only as many slots as both the list and the snapshot hold.
     */
    public static void restore(class_3222 player, class_1799[] snapshot) {
        var items = InventoryCompat.mainItems(player);
        for (int i = 0; i < items.size() && i < snapshot.length; i++) items.set(i, snapshot[i].method_7972());
        player.method_31548().method_5431();
    }

    // Inserts the whole stack or rolls the main inventory back to its previous state.
    public static boolean addAllOrNothing(class_3222 player, class_1799 stack) {
        if (stack.method_7960()) return true;
        class_1799[] before = snapshot(player);
        class_1799 toAdd = stack.method_7972();
        // Success needs method_7394 to return true and toAdd to report method_7960 afterwards; any
        // other outcome restores the earlier snapshot.
        if (player.method_31548().method_7394(toAdd) && toAdd.method_7960()) {
            player.method_31548().method_5431();
            return true;
        }
        restore(player, before);
        return false;
    }
}
