/*
 * Lets market code open or refresh a player's market view and send buy results without knowing how
 * they are delivered. Each action is a static callback set through its setter. Calling an action
 * before its setter has run does nothing. A later setter call replaces the earlier callback for
 * every caller, since all three fields are static.
 */
package com.elrezo.economy.market;

import java.util.function.BiConsumer;

import net.minecraft.class_3222;

public class MarketNetworkBridge {
    private static BiConsumer<class_3222, MarketSnapshot> openMarketFn;
    private static BiConsumer<class_3222, MarketSnapshot> refreshMarketFn;
    private static BiConsumer<class_3222, MarketPackets.MarketBuyResultPayload> buyResultFn;

    public static void setOpenMarketFn(BiConsumer<class_3222, MarketSnapshot> fn) {
        openMarketFn = fn;
    }

    public static void openMarket(class_3222 player, MarketSnapshot snapshot) {
        if (openMarketFn != null) {
            openMarketFn.accept(player, snapshot);
        }
    }

    public static void setRefreshMarketFn(BiConsumer<class_3222, MarketSnapshot> fn) {
        refreshMarketFn = fn;
    }

    public static void refreshMarket(class_3222 player, MarketSnapshot snapshot) {
        if (refreshMarketFn != null) {
            refreshMarketFn.accept(player, snapshot);
        }
    }

    public static void setBuyResultFn(BiConsumer<class_3222, MarketPackets.MarketBuyResultPayload> fn) {
        buyResultFn = fn;
    }

    public static void sendBuyResult(class_3222 player, MarketPackets.MarketBuyResultPayload payload) {
        if (buyResultFn != null) {
            buyResultFn.accept(player, payload);
        }
    }
}
