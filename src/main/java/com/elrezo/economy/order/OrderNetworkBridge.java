/*
 * Separates order logic from packet sending through six static callback slots. Another part of the
 * program registers one BiConsumer per message kind with the set methods. The open, refresh and
 * send methods then forward a player plus a snapshot or result payload to whichever callback is
 * set. The slots are process-wide static state, so a later set call replaces the earlier callback
 * for every caller.
 */
package com.elrezo.economy.order;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

public class OrderNetworkBridge {
    /**
     * A null slot means nothing is registered yet. Each forwarding method checks for this and does
     * nothing, so calls made before registration are dropped without any error.
     */
    private static BiConsumer<class_3222, OrdersSnapshot> openOrdersFn;
    private static BiConsumer<class_3222, OrdersSnapshot> refreshOrdersFn;
    private static BiConsumer<class_3222, OrderPackets.CreateOrderResultPayload> createResultFn;
    private static BiConsumer<class_3222, OrderPackets.FulfillOrderResultPayload> fulfillResultFn;
    private static BiConsumer<class_3222, OrderPackets.ClaimOrderItemsResultPayload> claimResultFn;
    private static BiConsumer<class_3222, OrderPackets.CancelOrderResultPayload> cancelResultFn;

    public static void setOpenOrdersFn(BiConsumer<class_3222, OrdersSnapshot> fn) {
        openOrdersFn = fn;
    }

    /**
     * openOrders and refreshOrders take the same OrdersSnapshot type but use separate slots, so
     * each can be wired to a different handler.
     */
    public static void openOrders(class_3222 player, OrdersSnapshot snapshot) {
        if (openOrdersFn != null) openOrdersFn.accept(player, snapshot);
    }

    public static void setRefreshOrdersFn(BiConsumer<class_3222, OrdersSnapshot> fn) {
        refreshOrdersFn = fn;
    }

    public static void refreshOrders(class_3222 player, OrdersSnapshot snapshot) {
        if (refreshOrdersFn != null) refreshOrdersFn.accept(player, snapshot);
    }

    public static void setCreateResultFn(BiConsumer<class_3222, OrderPackets.CreateOrderResultPayload> fn) {
        createResultFn = fn;
    }

    public static void sendCreateResult(class_3222 player, OrderPackets.CreateOrderResultPayload payload) {
        if (createResultFn != null) createResultFn.accept(player, payload);
    }

    public static void setFulfillResultFn(BiConsumer<class_3222, OrderPackets.FulfillOrderResultPayload> fn) {
        fulfillResultFn = fn;
    }

    public static void sendFulfillResult(class_3222 player, OrderPackets.FulfillOrderResultPayload payload) {
        if (fulfillResultFn != null) fulfillResultFn.accept(player, payload);
    }

    public static void setClaimResultFn(BiConsumer<class_3222, OrderPackets.ClaimOrderItemsResultPayload> fn) {
        claimResultFn = fn;
    }

    public static void sendClaimResult(class_3222 player, OrderPackets.ClaimOrderItemsResultPayload payload) {
        if (claimResultFn != null) claimResultFn.accept(player, payload);
    }

    public static void setCancelResultFn(BiConsumer<class_3222, OrderPackets.CancelOrderResultPayload> fn) {
        cancelResultFn = fn;
    }

    public static void sendCancelResult(class_3222 player, OrderPackets.CancelOrderResultPayload payload) {
        if (cancelResultFn != null) cancelResultFn.accept(player, payload);
    }
}
