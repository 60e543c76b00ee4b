/*
 * Holds one fixed bundle of market data: the listing snapshots, the player's balance, currency and
 * money-style settings, listing counts with their limits, and the expiration setting in use. It
 * stores values only and does no lookups or formatting itself.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.List;

public class MarketSnapshot {
    private final List<MarketListingSnapshot> listings;
    private final long playerBalance;
    private final String currencySymbol;
    private final String currencyName;
    private final MoneyFormat.Style moneyStyle;
    /**
     * Kept next to maxListingsPerPlayer so the player's remaining allowance can be read from one
     * object.
     */
    private final int currentPlayerActiveListingCount;
    private final int maxListingsPerPlayer;
    private final int totalActiveListingCount;
    private final int maxTotalListings;
    private final int listingExpirationDays;

    /**
     * Fills every count and limit with 0 and the expiration with
     * MarketService.DEFAULT_LISTING_EXPIRATION_DAYS (7); callers that show limits need the full
     * constructor.
     */
    public MarketSnapshot(List<MarketListingSnapshot> listings, long playerBalance, String currencySymbol, String currencyName, MoneyFormat.Style moneyStyle) {
        this(listings, playerBalance, currencySymbol, currencyName, moneyStyle, 0, 0, 0, 0, MarketService.DEFAULT_LISTING_EXPIRATION_DAYS);
    }

    public MarketSnapshot(List<MarketListingSnapshot> listings, long playerBalance, String currencySymbol, String currencyName, MoneyFormat.Style moneyStyle, int currentPlayerActiveListingCount, int maxListingsPerPlayer, int totalActiveListingCount, int maxTotalListings, int listingExpirationDays) {
        // List.copyOf rejects a null list or null elements and stores an unmodifiable copy, so
        // later changes to the caller's list do not show here.
        this.listings = List.copyOf(listings);
        this.playerBalance = playerBalance;
        this.currencySymbol = currencySymbol;
        this.currencyName = currencyName;
        this.moneyStyle = moneyStyle;
        this.currentPlayerActiveListingCount = currentPlayerActiveListingCount;
        this.maxListingsPerPlayer = maxListingsPerPlayer;
        this.totalActiveListingCount = totalActiveListingCount;
        this.maxTotalListings = maxTotalListings;
        this.listingExpirationDays = listingExpirationDays;
    }

    /**
     * The returned list is the unmodifiable copy made in the constructor, so callers cannot add or
     * remove listings through it.
     */
    public List<MarketListingSnapshot> getListings() {
        return this.listings;
    }

    public long getPlayerBalance() {
        return this.playerBalance;
    }

    public String getCurrencySymbol() {
        return this.currencySymbol;
    }

    public String getCurrencyName() {
        return this.currencyName;
    }

    public MoneyFormat.Style getMoneyStyle() {
        return this.moneyStyle;
    }

    public int getCurrentPlayerActiveListingCount() {
        return this.currentPlayerActiveListingCount;
    }

    public int getMaxListingsPerPlayer() {
        return this.maxListingsPerPlayer;
    }

    public int getTotalActiveListingCount() {
        return this.totalActiveListingCount;
    }

    public int getMaxTotalListings() {
        return this.maxTotalListings;
    }

    public int getListingExpirationDays() {
        return this.listingExpirationDays;
    }
}
