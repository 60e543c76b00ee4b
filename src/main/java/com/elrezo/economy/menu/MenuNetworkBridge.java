/*
 * Holds one replaceable callback that delivers a menu snapshot to a player. openMenu does nothing
 * until setOpenMenuFn has supplied it, and each setter call replaces the previous callback.
 */
package com.elrezo.economy.menu;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

public class MenuNetworkBridge {
    private static BiConsumer<class_3222, MenuPackets.MenuSnapshotPayload> openMenuFn;

    public static void setOpenMenuFn(BiConsumer<class_3222, MenuPackets.MenuSnapshotPayload> fn) {
        openMenuFn = fn;
    }

    public static void openMenu(class_3222 player, MenuPackets.MenuSnapshotPayload payload) {
        if (openMenuFn != null) {
            openMenuFn.accept(player, payload);
        }
    }
}
