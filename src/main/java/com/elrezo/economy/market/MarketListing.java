/*
 * Holds one market listing as an unchangeable value: seller identity, a stored stack, a price, a
 * creation time and a MarketListingStatus. Every field is final, so a price or status change goes
 * through withPrice or withStatus. Each builds a new listing that keeps the same id, seller, stack
 * and creation time. The stack passes through method_7972 both when it is stored and when
 * getItemStack returns it. The item id, name and quantity are all read from the stored stack.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.class_1799;

public class MarketListing {
    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final class_1799 itemStack;
    private final long price;
    private final Instant createdAt;
    private final MarketListingStatus status;

    /**
     * The short form used for new listings; it delegates with status ACTIVE.
     */
    public MarketListing(String id, UUID sellerUuid, String sellerName, class_1799 itemStack, long price, Instant createdAt) {
        this(id, sellerUuid, sellerName, itemStack, price, createdAt, MarketListingStatus.ACTIVE);
    }

    public MarketListing(String id, UUID sellerUuid, String sellerName, class_1799 itemStack, long price, Instant createdAt, MarketListingStatus status) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.itemStack = itemStack.method_7972();
        this.price = price;
        this.createdAt = createdAt;
        // A null status falls back to ACTIVE, so status is never null and isActive and isReturned
        // can call into it directly.
        this.status = status == null ? MarketListingStatus.ACTIVE : status;
    }

    public String getId() {
        return id;
    }

    public UUID getSellerUuid() {
        return sellerUuid;
    }

    public String getSellerName() {
        return sellerName;
    }

    public class_1799 getItemStack() {
        return itemStack.method_7972();
    }

    public long getPrice() {
        return price;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public MarketListingStatus getStatus() {
        return status;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isReturned() {
        return status.isReturned();
    }

    public MarketListing withPrice(long newPrice) {
        // Passes the stored field rather than getItemStack, and the constructor still applies
        // method_7972 to it. withStatus below does the same.
        return new MarketListing(id, sellerUuid, sellerName, itemStack, newPrice, createdAt, status);
    }

    public MarketListing withStatus(MarketListingStatus newStatus) {
        return new MarketListing(id, sellerUuid, sellerName, itemStack, price, createdAt, newStatus);
    }

    public String getItemId() {
        return RegistryCompat.itemKey(itemStack.method_7909()).toString();
    }

    public String getItemName() {
        return itemStack.method_7964().getString();
    }

    public int getQuantity() {
        return itemStack.method_7947();
    }
}
