package com.elrezo.economy.shop;

import com.elrezo.economy.MiguelEconomy;

/**
 * The Dynamic price engine
 *
 * Base formula (linear, the default):
 *   buyPrice  = baseBuy  * (1 + transactionCount * (step / 100))
 *   sellPrice = baseSell * (1 + transactionCount * (step / 100))
 *
 * Other modes:
 *   exponential:   multiplier = (1 + rate) ^ transactionCount   (uses math.pow)
 *   logarithmic:   multiplier = 1 + rate * ln(1 + |transactionCount|) * sign(transactionCount)
 *
 * All prices are clamped to [basePrice*minMultiplier, basePrice*maxMultiplier].
 *
 * Decay:  If enabled, each decayAll call moves transactionCount toward zero
 *         by decayPerMinute.
 */
public final class DynamicPriceEngine {

    private DynamicPriceEngine() {}

    // ---- API (call these from transactions)

    /**
     * Register a buy transaction for {@code item} belonging to {@code cat}.
     * Increments transactionCount and recalculates prices.
     */
    public static void recordBuy(ShopManager.Category cat, ShopManager.ShopItem item) {
        // Without a dynamic_pricing block, the count is left alone and prices stay fixed.
        if (cat.getDynamicPricing() == null) return;
        item.setTransactionCount(item.transactionCount() + 1);
        recalculatePrice(cat.getDynamicPricing(), item);
    }

    /**
     * Register a sell transaction for {@code item} belonging to {@code cat}.
     * Decrements transactionCount and recalculates prices.
     */
    public static void recordSell(ShopManager.Category cat, ShopManager.ShopItem item) {
        if (cat.getDynamicPricing() == null) return;
        item.setTransactionCount(item.transactionCount() - 1);
        recalculatePrice(cat.getDynamicPricing(), item);
    }

    /**
     * Recalculate {@code buyPrice} and {@code sellPrice} from the current transactionCount.
     * Prices are always derived from {@code basePrice * multiplier}, so they can go both
     * up and down relative to the configured base price.
     */
    public static void recalculatePrice(ShopManager.DynamicPricingCfg cfg, ShopManager.ShopItem item) {
        long baseBuy  = item.baseBuyPrice();
        long baseSell = item.baseSellPrice();
        double tc = item.transactionCount();

        // Example: linear mode, step 10, count 5 gives 1.5, so a base price of 100 buys at 150.
        double multiplier = computeMultiplier(cfg, tc);

        // The clamp acts on the multiplier. With max 3.0 and count 30 (4.0), a base of 100 buys at
        // 300, not 400.
        multiplier = Math.max(cfg.minMultiplier, Math.min(cfg.maxMultiplier, multiplier));

        // A price can be negative only when minMultiplier is negative. Such prices are floored at
        // 0.
        long newBuy  = Math.max(0L, Math.round(baseBuy  * multiplier));
        long newSell = Math.max(0L, Math.round(baseSell * multiplier));

        item.setBuyPrice(newBuy);
        item.setSellPrice(newSell);
    }

    private static double computeMultiplier(ShopManager.DynamicPricingCfg cfg, double tc) {
        // Mode must be non-null and is matched without regard to case. Any unrecognised mode
        // prices linearly.
        switch (cfg.mode.toLowerCase()) {
            case "exponential":
                // Example: rate 0.05 and count 10 give 1.05^10, about 1.629. Negative counts move
                // the multiplier toward 0.
                return Math.pow(1.0 + cfg.rate, tc);
            case "logarithmic":
                double sign = tc >= 0 ? 1.0 : -1.0;
                // The log argument is at least 1 for any count. Rate 0.05 gives about 1.12 at
                // count 10 and about 0.88 at count -10.
                return 1.0 + cfg.rate * Math.log(1.0 + Math.abs(tc)) * sign;
            case "linear":
            default:
                // step is a whole percentage. Dividing by 100.0 keeps the fraction, so step 10
                // adds 0.1 per transaction.
                return 1.0 + tc * (cfg.step / 100.0);
        }
    }

    public static void decayAll() {
        for (ShopManager.Category cat : ShopManager.getCategories()) {
            if (cat.getDynamicPricing() == null) continue;
            double decay = cat.getDynamicPricing().decayPerMinute;
            // A zero or negative decay turns decay off for the whole category.
            if (decay <= 0) continue;

            for (ShopManager.ShopItem item : cat.items()) {
                double tc = item.transactionCount();
                if (tc == 0) continue;
                if (tc > 0) {
                    // Clamping at zero stops a count smaller than one decay step from crossing
                    // over. For example, 0.005 minus 0.01 becomes 0, not -0.005.
                    tc = Math.max(0, tc - decay);
                } else {
                    tc = Math.min(0, tc + decay);
                }
                item.setTransactionCount(tc);
                recalculatePrice(cat.getDynamicPricing(), item);
            }
        }
    }

    public static void recalculateAll() {
        for (ShopManager.Category cat : ShopManager.getCategories()) {
            if (cat.getDynamicPricing() == null) continue;
            for (ShopManager.ShopItem item : cat.items()) {
                // Stored prices are replaced by the values derived from base price and count.
                recalculatePrice(cat.getDynamicPricing(), item);
            }
        }
    }

    public static void resetAll() {
        for (ShopManager.Category cat : ShopManager.getCategories()) {
            if (cat.getDynamicPricing() == null) continue;
            for (ShopManager.ShopItem item : cat.items()) {
                // Prices are set straight to base, skipping the clamp, so they equal base even
                // when 1.0 lies outside [min, max]. Only memory changes; nothing is written to
                // disk here.
                item.setTransactionCount(0.0);
                item.setBuyPrice(item.baseBuyPrice());
                item.setSellPrice(item.baseSellPrice());
            }
        }
        MiguelEconomy.LOGGER.info("[DynamicPricing] All prices reset to base values.");
    }
}
