package com.elrezo.economy.shop;

import com.elrezo.economy.economy.EconomyConfig;

/**
 * The effective dynamic-pricing tunables for one item.
 *
 * <p>The global config values are the base. A category may override any of
 * them category-wide, and an item may override any of them for that item
 * alone; the most specific value present wins for every field independently.
 *
 * <p>A value of {@code 0} (or a negative value) on any field disables that
 * mechanic for the item; see the {@code is*Disabled} helpers.
 */
public record DynamicPricingSettings(
        int saveEverySuccessfulTransactions,
        long decayHalfLifeMinutes,
        double minMultiplier,
        double maxMultiplier,
        double pressureChange,
        int historyMaxSamples,
        long historyMinSampleIntervalMinutes
) {
    /**
     * Overrides pass through this constructor too, so a negative item or category override is
     * clamped to 0 and disables the mechanic rather than falling back to a wider level.
     */
    public DynamicPricingSettings {
        saveEverySuccessfulTransactions = Math.max(0, saveEverySuccessfulTransactions);
        decayHalfLifeMinutes = Math.max(0L, decayHalfLifeMinutes);
        // NaN and infinities become 0, which disables that mechanic instead of producing
        // nonsensical prices.
        minMultiplier = finiteNonNegative(minMultiplier);
        maxMultiplier = finiteNonNegative(maxMultiplier);
        pressureChange = finiteNonNegative(pressureChange);
        historyMaxSamples = Math.max(0, historyMaxSamples);
        historyMinSampleIntervalMinutes = Math.max(0L, historyMinSampleIntervalMinutes);

        // Zero means the bound is disabled, so a pair is swapped only when both bounds are set;
        // for example min 2.0 and max 0.5 become 0.5 and 2.0.
        if (minMultiplier > 0.0D && maxMultiplier > 0.0D && maxMultiplier < minMultiplier) {
            // Swap a misordered min/max pair.
            double swappedMin = maxMultiplier;
            maxMultiplier = minMultiplier;
            minMultiplier = swappedMin;
        }
    }

    public static DynamicPricingSettings fromConfig(EconomyConfig config) {
        return new DynamicPricingSettings(
                config.getDynamicPricingSaveEverySuccessfulTransactions(),
                config.getDynamicPricingDecayHalfLifeMinutes(),
                config.getDynamicPricingMinMultiplier(),
                config.getDynamicPricingMaxMultiplier(),
                config.getDynamicPricingDefaultPressureChange(),
                config.getDynamicPricingHistoryMaxSamples(),
                config.getDynamicPricingHistoryMinSampleIntervalMinutes()
        );
    }

    /**
     * Resolves the effective settings for an item: each field takes an override
     * from the item first, then from its category, then the global config.
     */
    public static DynamicPricingSettings resolve(EconomyConfig config, ShopCategory category, ShopEntry entry) {
        // The global values are normalised here, but resolve clamps again only the value it
        // finally picks.
        DynamicPricingSettings global = fromConfig(config);

        return new DynamicPricingSettings(
                resolveInteger(
                        entry == null ? null : entry.getDynamicPricingSaveEverySuccessfulTransactionsOverride(),
                        category == null ? null : category.getDynamicPricingSaveEverySuccessfulTransactionsOverride(),
                        global.saveEverySuccessfulTransactions()
                ),
                resolveLong(
                        entry == null ? null : entry.getDynamicPricingDecayHalfLifeMinutesOverride(),
                        category == null ? null : category.getDynamicPricingDecayHalfLifeMinutesOverride(),
                        global.decayHalfLifeMinutes()
                ),
                resolveDouble(
                        entry == null ? null : entry.getDynamicPricingMinMultiplierOverride(),
                        category == null ? null : category.getDynamicPricingMinMultiplierOverride(),
                        global.minMultiplier()
                ),
                resolveDouble(
                        entry == null ? null : entry.getDynamicPricingMaxMultiplierOverride(),
                        category == null ? null : category.getDynamicPricingMaxMultiplierOverride(),
                        global.maxMultiplier()
                ),
                resolvePressureChange(config, category, entry),
                resolveInteger(
                        entry == null ? null : entry.getDynamicPricingHistoryMaxSamplesOverride(),
                        category == null ? null : category.getDynamicPricingHistoryMaxSamplesOverride(),
                        global.historyMaxSamples()
                ),
                resolveLong(
                        entry == null ? null : entry.getDynamicPricingHistoryMinSampleIntervalMinutesOverride(),
                        category == null ? null : category.getDynamicPricingHistoryMinSampleIntervalMinutesOverride(),
                        global.historyMinSampleIntervalMinutes()
                )
        );
    }

    /** Saving after a number of successful transactions is off. */
    public boolean isAutosaveDisabled() {
        return saveEverySuccessfulTransactions <= 0;
    }

    /** Decay is off. */
    public boolean isDecayDisabled() {
        return decayHalfLifeMinutes <= 0L;
    }

    /** No lower bound on the price multiplier. */
    public boolean isMinMultiplierDisabled() {
        return minMultiplier <= 0.0D;
    }

    /** No upper bound on the price multiplier. */
    public boolean isMaxMultiplierDisabled() {
        return maxMultiplier <= 0.0D;
    }

    /** Pressure change is off. */
    public boolean isPressureChangeDisabled() {
        return pressureChange <= 0.0D;
    }

    /** History recording disabled for this item. */
    public boolean isHistoryDisabled() {
        return historyMaxSamples <= 0;
    }

    /**
     * Between the item override and the category override, the entry's own
     * positive {@code pressureChange} is used as a fallback.
     */
    private static double resolvePressureChange(EconomyConfig config, ShopCategory category, ShopEntry entry) {
        // The order is an explicit item override, then the entry's own positive pressureChange,
        // then the category override, then the global value. An entry pressureChange of 0 or less
        // falls through.
        if (entry != null && entry.getDynamicPricingDefaultPressureChangeOverride() != null) {
            return entry.getDynamicPricingDefaultPressureChangeOverride();
        }
        if (entry != null && entry.getPressureChange() > 0.0D) {
            return entry.getPressureChange();
        }
        if (category != null && category.getDynamicPricingDefaultPressureChangeOverride() != null) {
            return category.getDynamicPricingDefaultPressureChangeOverride();
        }

        // Read straight from config, not from the normalised global, so a negative or non-finite
        // value is clamped only by the constructor.
        return config.getDynamicPricingDefaultPressureChange();
    }

    private static int resolveInteger(Integer itemValue, Integer categoryValue, int globalValue) {
        if (itemValue != null) return itemValue;
        if (categoryValue != null) return categoryValue;
        return globalValue;
    }

    private static long resolveLong(Long itemValue, Long categoryValue, long globalValue) {
        if (itemValue != null) return itemValue;
        if (categoryValue != null) return categoryValue;
        return globalValue;
    }

    private static double resolveDouble(Double itemValue, Double categoryValue, double globalValue) {
        if (itemValue != null) return itemValue;
        if (categoryValue != null) return categoryValue;
        return globalValue;
    }

    private static double finiteNonNegative(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }

        return Math.max(0.0D, value);
    }
}
