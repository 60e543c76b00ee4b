/*
 * Runs shop sales and purchases against caller-supplied item storage and the economy. Each call
 * resolves a shop entry, checks availability and trade count, and previews prices through
 * ShopPriceService. It then checks stock, or balance and space, and moves items and money in an
 * order that can be undone. Results are records holding a failure code, a user message and
 * whatever totals were computed before stopping. All entry points are synchronized on the service
 * instance, so sells and buys never interleave, and successful trades are logged and recorded with
 * the preview timestamp.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionType;

import java.util.UUID;

public class ShopTransactionService {
    /**
     * Upper bound on tradeCount for one call; the messages in sellEntry and buyEntry spell out
     * 10000 literally, so they must change with it.
     */
    public static final int MAX_BULK_TRADES = 10000;

    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;

    public ShopTransactionService(ShopService shopService, ShopPriceService shopPriceService, EconomyService economyService) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
    }

    /**
     * Resolves the entry by category and key and delegates, so a null lookup result surfaces as
     * ITEM_NOT_FOUND rather than an exception.
     */
    public synchronized SellResult sell(String categoryId, String entryKey, long displayedPrice, int tradeCount, boolean validateDisplayedPrice, UUID sellerId, String sellerName, SellItemStorage storage) {
        return sellEntry(shopService.findEntryByKey(categoryId, entryKey), categoryId, displayedPrice, tradeCount, validateDisplayedPrice, sellerId, sellerName, storage);
    }

    /**
     * Checks stop at the first failure, in order: entry present, available, sellable, then
     * tradeCount within 1..MAX_BULK_TRADES; each trade is one bundle of entry.getQuantity() items.
     */
    synchronized SellResult sellEntry(ShopEntry entry, String categoryId, long displayedPrice, int tradeCount, boolean validateDisplayedPrice, UUID sellerId, String sellerName, SellItemStorage storage) {
        if (entry == null) return SellResult.fail(SellFailure.ITEM_NOT_FOUND, "Item not found in shop.", null, 0, 0, null);
        if (!entry.isAvailable()) return SellResult.fail(SellFailure.CANNOT_SELL, "This item is currently unavailable.", entry, 0, 0, null);
        if (!entry.isCanSell()) return SellResult.fail(SellFailure.CANNOT_SELL, "This item cannot be sold.", entry, 0, 0, null);
        if (tradeCount <= 0) return SellResult.fail(SellFailure.INVALID_TRADE_COUNT, "Enter a quantity of at least 1.", entry, 0, 0, null);
        if (tradeCount > MAX_BULK_TRADES) return SellResult.fail(SellFailure.INVALID_TRADE_COUNT, "Maximum shop quantity is 10000.", entry, 0, 0, null);

        final long totalItemCount;
        final ShopPriceService.TransactionPrices prices;
        // An ArithmeticException from either the multiplication or the price preview is reported
        // as QUANTITY_TOO_LARGE, with no prices attached.
        try {
            totalItemCount = Math.multiplyExact((long) entry.getQuantity(), (long) tradeCount);
            prices = shopPriceService.previewTransactionPrices(categoryId, entry, false, tradeCount);
        } catch (ArithmeticException error) {
            return SellResult.fail(SellFailure.QUANTITY_TOO_LARGE, "That quantity is too large.", entry, 0, 0, null);
        }
        // Storage calls take an int, so the total must fit one; quantity 300000 with tradeCount
        // 10000 gives 3000000000, above Integer.MAX_VALUE, and fails here with the preview still
        // returned.
        if (totalItemCount > Integer.MAX_VALUE) return SellResult.fail(SellFailure.QUANTITY_TOO_LARGE, "That quantity is too large.", entry, totalItemCount, 0, prices);

        long price = prices.totalPrice();
        // Only firstPrice is compared with the displayed value, so a change that alters totalPrice
        // but leaves firstPrice equal passes this check.
        if (validateDisplayedPrice && displayedPrice != prices.firstPrice()) return SellResult.fail(SellFailure.STALE_PRICE, "Shop price changed. Please try again.", entry, totalItemCount, price, prices);

        int required = (int) totalItemCount;
        // Stock is counted before anything is removed, so a short inventory fails without touching
        // storage.
        int found = storage.countMatchingItems(entry);
        if (found < required) {
            return SellResult.fail(SellFailure.NOT_ENOUGH_ITEMS, "You need " + required + "x " + entry.getDisplayName() + " to sell. You have " + found + ".", entry, totalItemCount, price, prices);
        }

        RemovedItems removedItems = storage.removeMatchingItems(entry, required);
        // A null handle means there is nothing to put back.
        if (removedItems == null) return SellResult.fail(SellFailure.REMOVE_FAILED, "Failed to remove items from inventory.", entry, totalItemCount, price, prices);

        // Items are taken before money is paid; if the deposit fails, the removed items are
        // restored so the seller ends where they started.
        EconomyService.EconomyResult result = economyService.deposit(sellerId, sellerName, price);
        if (!result.isSuccess()) {
            removedItems.restore();
            return SellResult.fail(SellFailure.DEPOSIT_FAILED, result.getMessage(), entry, totalItemCount, price, prices);
        }

        // Logging and price recording happen only after both items and money have moved; recording
        // reuses the preview timestamp so it matches the prices charged.
        economyService.logShopTransaction(sellerId, sellerName, categoryId, entry.getItemId(), entry.getDisplayName(), required, price, TransactionType.SHOP_SELL);
        shopPriceService.recordSuccessfulTransactions(categoryId, entry, false, tradeCount, prices.timestampMillis());
        return SellResult.success(entry, totalItemCount, price, prices);
    }

    public synchronized BuyResult buy(String categoryId, String entryKey, long displayedPrice, int tradeCount, boolean validateDisplayedPrice, UUID buyerId, String buyerName, BuyItemStorage storage) {
        return buyEntry(shopService.findEntryByKey(categoryId, entryKey), categoryId, displayedPrice, tradeCount, validateDisplayedPrice, buyerId, buyerName, storage);
    }

    /**
     * Same validation as sellEntry, but with isCanBuy and the buy side of the price preview.
     */
    synchronized BuyResult buyEntry(ShopEntry entry, String categoryId, long displayedPrice, int tradeCount, boolean validateDisplayedPrice, UUID buyerId, String buyerName, BuyItemStorage storage) {
        if (entry == null) return BuyResult.fail(BuyFailure.ITEM_NOT_FOUND, "Item not found in shop.", null, 0, 0, null);
        if (!entry.isAvailable()) return BuyResult.fail(BuyFailure.CANNOT_BUY, "This item is currently unavailable.", entry, 0, 0, null);
        if (!entry.isCanBuy()) return BuyResult.fail(BuyFailure.CANNOT_BUY, "This item cannot be purchased.", entry, 0, 0, null);
        if (tradeCount <= 0) return BuyResult.fail(BuyFailure.INVALID_TRADE_COUNT, "Enter a quantity of at least 1.", entry, 0, 0, null);
        if (tradeCount > MAX_BULK_TRADES) return BuyResult.fail(BuyFailure.INVALID_TRADE_COUNT, "Maximum shop quantity is 10000.", entry, 0, 0, null);

        final long totalItemCount;
        final ShopPriceService.TransactionPrices prices;
        try {
            totalItemCount = Math.multiplyExact((long) entry.getQuantity(), (long) tradeCount);
            prices = shopPriceService.previewTransactionPrices(categoryId, entry, true, tradeCount);
        } catch (ArithmeticException error) {
            return BuyResult.fail(BuyFailure.QUANTITY_TOO_LARGE, "That quantity is too large.", entry, 0, 0, null);
        }
        if (totalItemCount > Integer.MAX_VALUE) return BuyResult.fail(BuyFailure.QUANTITY_TOO_LARGE, "That quantity is too large.", entry, totalItemCount, 0, prices);

        long price = prices.totalPrice();
        if (validateDisplayedPrice && displayedPrice != prices.firstPrice()) return BuyResult.fail(BuyFailure.STALE_PRICE, "Shop price changed. Please try again.", entry, totalItemCount, price, prices);

        // Balance is checked before space; a balance of 500 against a total of 640 fails with
        // INSUFFICIENT_BALANCE before storage is consulted.
        long balance = economyService.getBalance(buyerId);
        if (balance < price) {
            return BuyResult.fail(BuyFailure.INSUFFICIENT_BALANCE, "Insufficient " + economyService.getConfig().getCurrencyName() + ". You need " + economyService.formatCurrencyBalance(price) + ".", entry, totalItemCount, price, prices);
        }
        if (storage.countSpaceFor(entry) < totalItemCount) return BuyResult.fail(BuyFailure.NOT_ENOUGH_SPACE, "Not enough inventory space.", entry, totalItemCount, price, prices);

        // Money is withdrawn before items are added; unlike selling, a failed delivery is undone
        // by a compensating credit, not a restore handle.
        EconomyService.EconomyResult result = economyService.withdraw(buyerId, buyerName, price);
        if (!result.isSuccess()) return BuyResult.fail(BuyFailure.WITHDRAW_FAILED, result.getMessage(), entry, totalItemCount, price, prices);

        int required = (int) totalItemCount;
        if (!storage.addItems(entry, required)) {
            economyService.compensate(buyerId, buyerName, price, true, "a shop purchase that could not be delivered");
            return BuyResult.fail(BuyFailure.ADD_FAILED, "Failed to add items to inventory.", entry, totalItemCount, price, prices);
        }

        economyService.logShopTransaction(buyerId, buyerName, categoryId, entry.getItemId(), entry.getDisplayName(), required, price, TransactionType.SHOP_BUY);
        shopPriceService.recordSuccessfulTransactions(categoryId, entry, true, tradeCount, prices.timestampMillis());
        return BuyResult.success(entry, totalItemCount, price, prices);
    }

    /**
     * NONE is the code carried by successful results; every other value names the step where the
     * trade stopped.
     */
    public enum SellFailure { NONE, ITEM_NOT_FOUND, CANNOT_SELL, INVALID_TRADE_COUNT, QUANTITY_TOO_LARGE, STALE_PRICE, NOT_ENOUGH_ITEMS, REMOVE_FAILED, DEPOSIT_FAILED }
    public enum BuyFailure { NONE, ITEM_NOT_FOUND, CANNOT_BUY, INVALID_TRADE_COUNT, QUANTITY_TOO_LARGE, STALE_PRICE, INSUFFICIENT_BALANCE, NOT_ENOUGH_SPACE, WITHDRAW_FAILED, ADD_FAILED }

    /**
     * removeMatchingItems returns null when removal fails, otherwise a RemovedItems handle whose
     * restore sellEntry calls if the deposit then fails.
     */
    public interface SellItemStorage { int countMatchingItems(ShopEntry entry); RemovedItems removeMatchingItems(ShopEntry entry, int count); }
    public interface RemovedItems { void restore(); }
    /**
     * addItems signals failure by returning false, which makes buyEntry refund the withdrawn
     * price.
     */
    public interface BuyItemStorage { long countSpaceFor(ShopEntry entry); boolean addItems(ShopEntry entry, int count); }

    /**
     * Entry is null only for ITEM_NOT_FOUND, prices is null for failures before the preview, and
     * success results carry an empty message.
     */
    public record SellResult(boolean success, SellFailure failure, String message, ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) {
        private static SellResult success(ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) { return new SellResult(true, SellFailure.NONE, "", entry, totalItemCount, price, prices); }
        private static SellResult fail(SellFailure failure, String message, ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) { return new SellResult(false, failure, message, entry, totalItemCount, price, prices); }
    }

    /**
     * Same shape as SellResult; callers should branch on success or failure, since message is
     * empty on success.
     */
    public record BuyResult(boolean success, BuyFailure failure, String message, ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) {
        private static BuyResult success(ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) { return new BuyResult(true, BuyFailure.NONE, "", entry, totalItemCount, price, prices); }
        private static BuyResult fail(BuyFailure failure, String message, ShopEntry entry, long totalItemCount, long price, ShopPriceService.TransactionPrices prices) { return new BuyResult(false, failure, message, entry, totalItemCount, price, prices); }
    }
}
