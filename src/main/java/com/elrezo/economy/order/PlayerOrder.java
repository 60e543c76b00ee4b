/*
 * Describes one buy order: a buyer wants originalQuantity of one item template at a fixed price
 * per item. remainingQuantity counts items still wanted and storedQuantity counts items delivered
 * but not yet collected. Those two and the cancelled flag can change through setters, while id,
 * buyer, template, price, tax and creation time are fixed. isActive, isUntouched and shouldRemove
 * are worked out only from the two counters, and OrderService uses them for its limits and to drop
 * finished orders at load.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.RegistryCompat;

import java.time.Instant;
import java.util.UUID;

import net.minecraft.class_1799;

public class PlayerOrder {
    private final String id;
    private final UUID buyerUuid;
    private final String buyerName;
    private final class_1799 requestedItemTemplate;
    private final long pricePerItem;
    private final int originalQuantity;
    private int remainingQuantity;
    private int storedQuantity;
    private final long creationTaxAmount;
    private final Instant createdAt;
    private boolean cancelled;

    public PlayerOrder(
            String id,
            UUID buyerUuid,
            String buyerName,
            class_1799 requestedItemTemplate,
            long pricePerItem,
            int originalQuantity,
            int remainingQuantity,
            int storedQuantity,
            long creationTaxAmount,
            Instant createdAt,
            boolean cancelled
    ) {
        this.id = id;
        this.buyerUuid = buyerUuid;
        this.buyerName = buyerName;
        // Stored as the method_7972 result of the argument, with method_7939(1) applied unless
        // method_7960 is true; getRequestedItemTemplate also returns a method_7972 result.
        this.requestedItemTemplate = requestedItemTemplate.method_7972();
        if (!this.requestedItemTemplate.method_7960()) {
            this.requestedItemTemplate.method_7939(1);
        }
        this.pricePerItem = pricePerItem;
        this.originalQuantity = originalQuantity;
        this.remainingQuantity = remainingQuantity;
        this.storedQuantity = storedQuantity;
        // A negative tax is stored as 0.
        this.creationTaxAmount = Math.max(0L, creationTaxAmount);
        this.createdAt = createdAt;
        this.cancelled = cancelled;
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

    public long getPricePerItem() {
        return pricePerItem;
    }

    public int getOriginalQuantity() {
        return originalQuantity;
    }

    public int getRemainingQuantity() {
        return remainingQuantity;
    }

    /**
     * The setters neither check ranges nor mark OrderService dirty; the caller must call saveNow
     * to persist the change.
     */
    public void setRemainingQuantity(int remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
    }

    public int getStoredQuantity() {
        return storedQuantity;
    }

    public void setStoredQuantity(int storedQuantity) {
        this.storedQuantity = storedQuantity;
    }

    public long getCreationTaxAmount() {
        return creationTaxAmount;
    }

    public Instant getCreatedAt() {
        return createdAt;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Ignores the cancelled flag. A cancelled order with remaining above 0 still counts toward
     * limits, unless it went through readOrder, which zeroes remaining.
     */
    public boolean isActive() {
        return remainingQuantity > 0;
    }

    /**
     * Example: original 10, remaining 10, stored 0 gives true; one delivery, even if collected,
     * makes it false.
     */
    public boolean isUntouched() {
        return remainingQuantity == originalQuantity && storedQuantity == 0;
    }

    /**
     * Example: remaining 0 and stored 3 gives false, so the order stays until stored also reaches
     * 0.
     */
    public boolean shouldRemove() {
        return remainingQuantity == 0 && storedQuantity == 0;
    }

    public String getItemId() {
        return RegistryCompat.itemKey(requestedItemTemplate.method_7909()).toString();
    }

    public String getItemName() {
        return requestedItemTemplate.method_7964().getString();
    }
}
