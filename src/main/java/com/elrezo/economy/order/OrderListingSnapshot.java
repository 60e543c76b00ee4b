/*
 * Holds a read-only record of one buyer order. fromOrder copies a PlayerOrder's values, the
 * constructor normalises the item template and the tax, and getters plus a few derived checks read
 * the values back. OrderPackets rebuilds these records from buffer data and writes them out
 * through the getters.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.class_1799;

public class OrderListingSnapshot {
    private final String id;
    private final UUID buyerUuid;
    private final String buyerName;
    private final class_1799 requestedItemTemplate;
    private final long pricePerItem;
    private final int originalQuantity;
    private final int remainingQuantity;
    private final int storedQuantity;
    private final long creationTaxAmount;
    private final long createdAtEpochMillis;
    private final boolean cancelled;

    /**
     * A null requestedItemTemplate throws NullPointerException at the method_7972 call. Prices and
     * quantities are stored with no range checks.
     */
    public OrderListingSnapshot(String id, UUID buyerUuid, String buyerName, class_1799 requestedItemTemplate,
                                long pricePerItem, int originalQuantity, int remainingQuantity, int storedQuantity,
                                long creationTaxAmount, long createdAtEpochMillis, boolean cancelled) {
        this.id = id;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        // Stores the method_7972 result rather than the caller's instance. It then calls
        // method_7939(1) on that result unless method_7960 is true, so the template is normalised
        // before any getter reads it.
        this.requestedItemTemplate = requestedItemTemplate.method_7972();
        if (!this.requestedItemTemplate.method_7960()) {
            this.requestedItemTemplate.method_7939(1);
        }
        this.pricePerItem = pricePerItem;
        this.originalQuantity = originalQuantity;
        this.remainingQuantity = remainingQuantity;
        this.storedQuantity = storedQuantity;
        // Negative tax is clamped, so -5 becomes 0, while 0 and 120 stay as given.
        this.creationTaxAmount = Math.max(0L, creationTaxAmount);
        this.createdAtEpochMillis = createdAtEpochMillis;
        this.cancelled = cancelled;
    }

    /**
     * The order's Instant becomes epoch millis here, so getCreatedAt later returns it without its
     * sub-millisecond part.
     */
    public static OrderListingSnapshot fromOrder(PlayerOrder order) {
        return new OrderListingSnapshot(
            order.getId(),
            order.getBuyerUuid(),
            order.getBuyerName(),
            order.getRequestedItemTemplate(),
            order.getPricePerItem(),
            order.getOriginalQuantity(),
            order.getRemainingQuantity(),
            order.getStoredQuantity(),
            order.getCreationTaxAmount(),
            order.getCreatedAt().toEpochMilli(),
            order.isCancelled()
        );
    }

    public String getId() {
        return id;
    }

    public UUID getBuyerUuid() {
        return buyerUuid;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public class_1799 getRequestedItemTemplate() {
        return requestedItemTemplate.method_7972();
    }

    /**
     * Returns the stored instance itself, not the method_7972 result that getRequestedItemTemplate
     * returns. A caller that changes this object changes the snapshot too.
     */
    public class_1799 requestedItemView() {
        return requestedItemTemplate;
    }

    public long getPricePerItem() {
        return pricePerItem;
    }

    public int getOriginalQuantity() {
        return originalQuantity;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }

    public int getStoredQuantity() {
        return storedQuantity;
    }

    public long getCreationTaxAmount() {
        return creationTaxAmount;
    }

    public long getCreatedAtEpochMillis() {
        return createdAtEpochMillis;
    }

    public Instant getCreatedAt() {
        return Instant.ofEpochMilli(createdAtEpochMillis);
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Depends only on remainingQuantity and does not consult cancelled, so a cancelled snapshot
     * with 3 remaining still reports true.
     */
    public boolean isActive() {
        return remainingQuantity > 0;
    }

    /**
     * Original 10, remaining 10 and stored 0 gives true. Remaining 8, or stored 2, gives false.
     */
    public boolean isUntouched() {
        return remainingQuantity == originalQuantity && storedQuantity == 0;
    }

    public String getItemId() {
        return RegistryCompat.itemKey(requestedItemTemplate.method_7909()).toString();
    }

    public String getItemName() {
        return requestedItemTemplate.method_7964().getString();
    }
}
