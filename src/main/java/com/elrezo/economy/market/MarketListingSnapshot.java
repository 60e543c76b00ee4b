/*
 * Carries a listing in the form the market snapshot payload writes and reads. It holds the same
 * data as MarketListing, but keeps the creation time as epoch milliseconds instead of an Instant.
 * fromListing builds one from a listing. The payload codec reads each field through these getters
 * when encoding and calls the public constructor when decoding. Like MarketListing, it stores the
 * stack through method_7972 and maps a null status to ACTIVE.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.class_1799;

public class MarketListingSnapshot {
    private final String id;
    private final UUID sellerUuid;
    private final String sellerName;
    private final class_1799 itemStack;
    private final long price;
    private final long createdAtEpochMillis;
    private final MarketListingStatus status;

    public MarketListingSnapshot(String id, UUID sellerUuid, String sellerName, class_1799 itemStack, long price, long createdAtEpochMillis, MarketListingStatus status) {
        this.id = id;
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.itemStack = itemStack.method_7972();
        this.price = price;
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.status = status == null ? MarketListingStatus.ACTIVE : status;
    }

    /**
     * Reads everything through the listing's getters. toEpochMilli drops any sub-millisecond part
     * of the creation Instant, so getCreatedAt can come back slightly earlier than the original.
     */
    public static MarketListingSnapshot fromListing(MarketListing listing) {
        return new MarketListingSnapshot(
                listing.getId(),
                listing.getSellerUuid(),
                listing.getSellerName(),
                listing.getItemStack(),
                listing.getPrice(),
                listing.getCreatedAt().toEpochMilli(),
                listing.getStatus()
        );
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

    /**
     * Returns the stored field itself, unlike getItemStack, which passes it through method_7972,
     * so the caller holds the snapshot's own instance.
     */
    public class_1799 itemStackView() {
        return itemStack;
    }

    public long getPrice() {
        return price;
    }

    public long getCreatedAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public Instant getCreatedAt() {
        return Instant.ofEpochMilli(createdAtEpochMillis);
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

    public String getStatusDisplayName() {
        return status.getDisplayName();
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
