/*
 * Lets the NPC code hand a player and a payload to a function installed from elsewhere, so it
 * needs no direct reference to the code that sends them. Four static slots each pair one setter
 * with one send method: the setter stores the function, and the send method calls it with its
 * arguments unchanged. The slots are shared process-wide, so every caller uses whatever was set
 * last, and a setter must run before its send method has any effect.
 */
package com.elrezo.economy.npc;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

/**
 * Bridge for NPC menus and the banker screen. Each send method is a no-op until its
 * function has been set.
 */
public class NpcNetworkBridge {

    private static BiConsumer<class_3222, NpcPackets.NpcMenuSnapshotPayload> openNpcMenuFn;
    private static BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> openBankerFn;
    private static BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> refreshBankerFn;
    private static BiConsumer<class_3222, NpcPackets.NpcBankerResultPayload> bankerResultFn;

    /**
     * Replaces any earlier function; passing null turns openNpcMenu back into a no-op.
     */
    public static void setOpenNpcMenuFn(BiConsumer<class_3222, NpcPackets.NpcMenuSnapshotPayload> fn) {
        openNpcMenuFn = fn;
    }

    public static void openNpcMenu(class_3222 player, NpcPackets.NpcMenuSnapshotPayload payload) {
        if (openNpcMenuFn != null) {
            openNpcMenuFn.accept(player, payload);
        }
    }

    public static void setOpenBankerFn(BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> fn) {
        openBankerFn = fn;
    }

    public static void openBanker(class_3222 player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (openBankerFn != null) {
            openBankerFn.accept(player, payload);
        }
    }

    public static void setRefreshBankerFn(BiConsumer<class_3222, NpcPackets.NpcBankerSnapshotPayload> fn) {
        refreshBankerFn = fn;
    }

    public static void refreshBanker(class_3222 player, NpcPackets.NpcBankerSnapshotPayload payload) {
        if (refreshBankerFn != null) {
            refreshBankerFn.accept(player, payload);
        }
    }

    public static void setBankerResultFn(BiConsumer<class_3222, NpcPackets.NpcBankerResultPayload> fn) {
        bankerResultFn = fn;
    }

    public static void sendBankerResult(class_3222 player, NpcPackets.NpcBankerResultPayload payload) {
        if (bankerResultFn != null) {
            bankerResultFn.accept(player, payload);
        }
    }
}
