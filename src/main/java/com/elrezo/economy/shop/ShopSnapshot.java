/*
 * Holds shop data together with a player balance and the currency display settings, so they can be
 * passed around as one value. The category list is copied at construction, so later changes to the
 * caller's list do not show through; the category objects themselves are shared.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

public class ShopSnapshot {
    private final List<ShopCategory> categories;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;

    public ShopSnapshot(List<ShopCategory> categories,
                        long playerBalance,
                        String currencySymbol,
                        String currencyName,
                        MoneyFormat.Style moneyStyle) {
        // List.copyOf returns an unmodifiable list and throws on a null list or null elements.
        this.categories = List.copyOf(categories);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
    }

    public List<ShopCategory> getCategories() {
        return categories;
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
}
