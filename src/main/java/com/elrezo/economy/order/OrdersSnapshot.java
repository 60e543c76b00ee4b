/*
 * Holds everything an orders screen needs at one moment in one fixed object. That covers the
 * listing entries, the viewing player's balance and how money is displayed, whether orders and
 * their creation tax are on, the limits on quantity, price and order counts, and the current
 * counts measured against those limits. All values come in through the single constructor and are
 * read only through getters. Nothing changes them afterwards, so a new balance or count means
 * building a new snapshot.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

public class OrdersSnapshot {
    /**
     * Unmodifiable, holding the listings as they were when the snapshot was built.
     */
    private final List<OrderListingSnapshot> orders;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;
    private final boolean ordersEnabled;
    private final boolean ordersTaxEnabled;
    private final int ordersTaxFreeListing;
    private final int ordersCreationTaxPercent;
    private final int maxQuantityPerOrder;
    private final long minPricePerItem;
    private final long maxPricePerItem;
    /**
     * Read against currentPlayerActiveOrderCount; OrderService.addOrder rejects a new order once
     * the player's count is greater than or equal to the limit.
     */
    private final int maxConcurrentOrdersPerPlayer;
    private final int currentPlayerActiveOrderCount;
    /**
     * Read against totalActiveOrderCount; addOrder applies the same greater-or-equal rule to the
     * whole board.
     */
    private final int maxTotalActiveOrders;
    /**
     * Only orders with remaining quantity above 0 count as active, as in
     * OrderService.countActiveOrders.
     */
    private final int totalActiveOrderCount;

    public OrdersSnapshot(
            List<OrderListingSnapshot> orders,
            long playerBalance,
            String currencySymbol,
            String currencyName,
            MoneyFormat.Style moneyStyle,
            boolean ordersEnabled,
            boolean ordersTaxEnabled,
            int ordersTaxFreeListing,
            int ordersCreationTaxPercent,
            int maxQuantityPerOrder,
            long minPricePerItem,
            long maxPricePerItem,
            int maxConcurrentOrdersPerPlayer,
            int currentPlayerActiveOrderCount,
            int maxTotalActiveOrders,
            int totalActiveOrderCount
    ) {
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't show
        // here. It throws NullPointerException if the list or any entry is null.
        this.orders = List.copyOf(orders);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
        this.ordersEnabled = ordersEnabled;
        this.ordersTaxEnabled = ordersTaxEnabled;
        this.ordersTaxFreeListing = ordersTaxFreeListing;
        this.ordersCreationTaxPercent = ordersCreationTaxPercent;
        this.maxQuantityPerOrder = maxQuantityPerOrder;
        // Stored as given; nothing here checks that the minimum does not exceed the maximum.
        this.minPricePerItem = minPricePerItem;
        this.maxPricePerItem = maxPricePerItem;
        this.maxConcurrentOrdersPerPlayer = maxConcurrentOrdersPerPlayer;
        this.currentPlayerActiveOrderCount = currentPlayerActiveOrderCount;
        this.maxTotalActiveOrders = maxTotalActiveOrders;
        this.totalActiveOrderCount = totalActiveOrderCount;
    }

    public List<OrderListingSnapshot> getOrders() {
        return orders;
    }

    public long getPlayerBalance() {
        return playerBalance;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public MoneyFormat.Style getMoneyStyle() {
        return moneyStyle;
    }

    public boolean isOrdersEnabled() {
        return ordersEnabled;
    }

    public boolean isOrdersTaxEnabled() {
        return ordersTaxEnabled;
    }

    public int getOrdersTaxFreeListing() {
        return ordersTaxFreeListing;
    }

    public int getOrdersCreationTaxPercent() {
        return ordersCreationTaxPercent;
    }

    public int getMaxQuantityPerOrder() {
        return maxQuantityPerOrder;
    }

    public long getMinPricePerItem() {
        return minPricePerItem;
    }

    public long getMaxPricePerItem() {
        return maxPricePerItem;
    }

    public int getMaxConcurrentOrdersPerPlayer() {
        return maxConcurrentOrdersPerPlayer;
    }

    public int getCurrentPlayerActiveOrderCount() {
        return currentPlayerActiveOrderCount;
    }

    public int getMaxTotalActiveOrders() {
        return maxTotalActiveOrders;
    }

    public int getTotalActiveOrderCount() {
        return totalActiveOrderCount;
    }
}
