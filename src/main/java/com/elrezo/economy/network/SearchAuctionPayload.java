/*
 * Holds only the namespaced identifier migueleconomy:search_auction; the class cannot be
 * instantiated.
 */
package com.elrezo.economy.network;

import net.minecraft.class_2960;

public final class SearchAuctionPayload {

    public static final class_2960 ID = new class_2960("migueleconomy", "search_auction");

    private SearchAuctionPayload() {
    }
}
