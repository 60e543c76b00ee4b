/*
 * An auction entry bundling id, seller UUID and name, the item stack, the price and a creation
 * time in epoch milliseconds, all fixed at construction.
 */
package com.elrezo.economy.auction;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class AuctionListing {
    public final long id;
    public final UUID seller;
    public final String sellerName;
    public final ItemStack stack;
    public final long price;
    public final long timestamp;

    public AuctionListing(long id, UUID seller, String sellerName, ItemStack stack, long price) {
        // Stamps the current wall-clock time; the six-argument form lets a caller pass an existing
        // timestamp instead.
        this(id, seller, sellerName, stack, price, System.currentTimeMillis());
    }

    public AuctionListing(long id, UUID seller, String sellerName, ItemStack stack, long price, long timestamp) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.stack = stack.m_41777_(); // Copy to be safe
        this.price = price;
        this.timestamp = timestamp;
    }
}
