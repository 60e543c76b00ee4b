/*
 * Tracks a "pressure" value for each dynamic shop entry and turns it into buy and sell prices. It
 * saves that pressure, plus a short price history, to a JSON file in the config's data folder.
 * Each state is keyed by category id and entry key joined with "|". Pressure decays exponentially
 * toward zero over time, and it is clamped so the multiplier 1+pressure stays within the
 * configured limits and the long range. Each buy raises pressure and each sell lowers it by a
 * fixed step; previews replay the same steps without changing state. initialize must run first to
 * set the file path, config and shop service, and recorded trades mark the data dirty and trigger
 * a save after a configured number of trades.
 */
package com.elrezo.economy.shop;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.util.AtomicFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopPriceService {
    /**
     * Current unit prices; dynamic is false when the entry's configured prices are returned
     * unchanged.
     */
    public record DynamicPrices(long buyPrice, long sellPrice, boolean dynamic) {}
    /**
     * Result for a run of trades: the sum of the per-trade prices, plus the first and last price,
     * which differ because pressure moves after each trade.
     */
    public record TransactionPrices(long totalPrice, long firstPrice, long lastPrice, long timestampMillis) {}
    /**
     * One point of price history, stored in JSON under the short keys t, b and s.
     */
    public record PriceHistorySample(long timestampMillis, long buyPrice, long sellPrice) {}

    public record PriceHistory(
            boolean canBuy,
            boolean canSell,
            long currentBuyPrice,
            long currentSellPrice,
            List<PriceHistorySample> samples
    ) {
        /**
         * List.copyOf gives an unmodifiable list, so callers cannot change the history after the
         * record is built; it throws on a null list or null elements.
         */
        public PriceHistory {
            samples = List.copyOf(samples);
        }
    }

    private static final int VERSION = 1;

    /**
     * Keyed "categoryId|entryKey"; LinkedHashMap keeps insertion order, so the saved JSON lists
     * items in the order they were loaded or first traded.
     */
    private final Map<String, PriceState> states = new LinkedHashMap<>();
    private EconomyConfig config;
    private ShopService shopService;
    private Path pricesFile;
    /**
     * Set by any change since the last save; saveIfDirty writes nothing while it is false.
     */
    private boolean dirty;
    /**
     * Counts trades rather than calls, so one batch of 10 trades adds 10 toward the autosave
     * threshold.
     */
    private int successfulDynamicTransactionsSinceSave;

    public void initialize(Path modConfigDir, EconomyConfig config, ShopService shopService) {
        this.config = config;
        this.shopService = shopService;
        this.pricesFile = modConfigDir.resolve("data").resolve("shop_prices.json");
        try {
            // A load failure is only logged, which leaves the service running with empty state.
            reload();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to load dynamic shop prices: " + e.getMessage());
        }
    }

    /**
     * Clears all in-memory state first, so a missing file, or a file without an items object,
     * yields empty state and drops unsaved changes. Unparseable JSON or a wrongly typed field
     * throws IOException, and a failure while reading items empties the map again, so no partial
     * load is kept.
     */
    public void reload() throws IOException {
        states.clear();
        dirty = false;
        successfulDynamicTransactionsSinceSave = 0;
        if (pricesFile == null || !Files.exists(pricesFile)) return;

        JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(pricesFile)).getAsJsonObject();
        } catch (Exception e) {
            throw new IOException("Invalid shop_prices.json: " + e.getMessage());
        }
        if (!root.has("items") || !root.get("items").isJsonObject()) return;
        JsonObject items = root.getAsJsonObject("items");
        try {
            for (Map.Entry<String, JsonElement> entry : items.entrySet()) {
                // Items that are not objects are skipped rather than rejected.
                if (!entry.getValue().isJsonObject()) continue;
                JsonObject item = entry.getValue().getAsJsonObject();
                double pressure = item.has("pressure") ? item.get("pressure").getAsDouble() : 0.0;
                // A missing or unparseable timestamp falls back to now, so no decay is applied for
                // the time before the load.
                String lastUpdated = item.has("lastUpdated") ? item.get("lastUpdated").getAsString() : Instant.now().toString();
                long lastUpdatedMillis;
                try {
                    lastUpdatedMillis = Instant.parse(lastUpdated).toEpochMilli();
                } catch (Exception e) {
                    lastUpdatedMillis = Instant.now().toEpochMilli();
                }

                List<PriceHistorySample> history = new ArrayList<>();
                if (item.has("history") && item.get("history").isJsonArray()) {
                    for (JsonElement historyElement : item.getAsJsonArray("history")) {
                        if (!historyElement.isJsonObject()) continue;
                        JsonObject sample = historyElement.getAsJsonObject();
                        // Samples missing any of t, b or s are skipped; non-numeric values throw
                        // and abort the whole load.
                        if (sample.has("t") && sample.has("b") && sample.has("s")) {
                            history.add(new PriceHistorySample(
                                    sample.get("t").getAsLong(),
                                    sample.get("b").getAsLong(),
                                    sample.get("s").getAsLong()
                            ));
                        }
                    }
                }

                // Settings and the entry are found by splitting the key, so loaded pressure and
                // history are re-clamped and trimmed against the current configuration.
                DynamicPricingSettings settings = resolveSettingsForKey(entry.getKey());
                ShopEntry shopEntry = findEntryForStateKey(entry.getKey());
                trimHistory(history, settings);
                states.put(entry.getKey(), new PriceState(clampPressure(pressure, settings, shopEntry), lastUpdatedMillis, history));
            }
        } catch (RuntimeException e) {
            states.clear();
            throw new IOException("Invalid shop_prices.json: " + e.getMessage());
        }
    }

    /**
     * Non-dynamic entries return their configured prices cast to long. Dynamic entries use the
     * stored pressure decayed to now without writing it back, so reading prices never changes
     * state.
     */
    public DynamicPrices getPrices(String categoryId, ShopEntry entry) {
        if (!entry.isDynamic()) {
            return new DynamicPrices((long) entry.getBuyPrice(), (long) entry.getSellPrice(), false);
        }
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        return calculatePrices(entry, decayedPressure(categoryId, entry, Instant.now().toEpochMilli(), settings), settings);
    }

    /**
     * Returns 0, a multiplier of 1.0, for items that have never traded.
     */
    private double decayedPressure(String categoryId, ShopEntry entry, long nowMillis, DynamicPricingSettings settings) {
        PriceState state = states.get(key(categoryId, entry.effectiveEntryKey()));
        if (state == null) return 0.0;
        return clampPressure(applyDecay(state.pressure, state.lastUpdatedMillis, nowMillis, settings), settings, entry);
    }

    public void recordSuccessfulTransaction(String categoryId, ShopEntry entry, boolean buy) {
        recordSuccessfulTransactions(categoryId, entry, buy, 1, Instant.now().toEpochMilli());
    }

    /**
     * Computes what tradeCount consecutive trades would cost or pay, without changing state. A
     * non-positive count gives all zeros. Static totals use multiplyExact, which throws
     * ArithmeticException past the long range; for example, a static buy price of 25 over 4 trades
     * gives a total of 100 and a first and last price of 25.
     */
    public TransactionPrices previewTransactionPrices(String categoryId, ShopEntry entry, boolean buy, int tradeCount) {
        if (tradeCount <= 0) return new TransactionPrices(0, 0, 0, Instant.now().toEpochMilli());
        long now = Instant.now().toEpochMilli();
        if (!entry.isDynamic()) {
            long unitPrice = buy ? (long) entry.getBuyPrice() : (long) entry.getSellPrice();
            return new TransactionPrices(Math.multiplyExact(unitPrice, (long) tradeCount), unitPrice, unitPrice, now);
        }

        PriceState state = states.get(key(categoryId, entry.effectiveEntryKey()));
        double pressure = state == null ? 0.0 : state.pressure;
        // With no stored state, lastUpdated is now, so decay has no effect.
        long lastUpdatedMillis = state == null ? now : state.lastUpdatedMillis;
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        pressure = clampPressure(applyDecay(pressure, lastUpdatedMillis, now, settings), settings, entry);
        return calculateTransactionPrices(entry, buy, tradeCount, pressure, now, settings);
    }

    /**
     * Decays the stored pressure to the trade timestamp, then steps it once per trade, clamping
     * after each step so it stops at the bound instead of overshooting. Example: pressureChange
     * 0.05, pressure 0.10 and three buys give 0.25, a multiplier of 1.25. Static entries and
     * non-positive counts are ignored.
     */
    public void recordSuccessfulTransactions(String categoryId, ShopEntry entry, boolean buy, int tradeCount, long timestampMillis) {
        if (!entry.isDynamic() || tradeCount <= 0) return;
        PriceState state = states.computeIfAbsent(key(categoryId, entry.effectiveEntryKey()),
                ignored -> new PriceState(0.0, timestampMillis, new ArrayList<>()));
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        state.pressure = clampPressure(applyDecay(state.pressure, state.lastUpdatedMillis, timestampMillis, settings), settings, entry);
        // An earlier timestamp still overwrites lastUpdated; applyDecay leaves pressure unchanged
        // in that case.
        state.lastUpdatedMillis = timestampMillis;
        double pressureChange = settings.pressureChange();
        DynamicPrices beforePrices = calculatePrices(entry, state.pressure, settings);
        for (int i = 0; i < tradeCount; i++) {
            state.pressure = clampPressure(state.pressure + (buy ? pressureChange : -pressureChange), settings, entry);
        }
        DynamicPrices afterPrices = calculatePrices(entry, state.pressure, settings);
        // Recording the price before and after the trade puts a step into the history at the trade
        // time; shouldAppendSample drops either one if it matches the previous sample.
        recordHistorySample(state, timestampMillis, beforePrices, settings);
        recordHistorySample(state, timestampMillis, afterPrices, settings);
        // Clears any history kept from when history was enabled.
        if (settings.isHistoryDisabled() && !state.history.isEmpty()) {
            state.history.clear();
        }
        dirty = true;
        // With autosave disabled, the state stays dirty until saveIfDirty or saveQuietly is
        // called.
        if (settings.isAutosaveDisabled()) return;
        successfulDynamicTransactionsSinceSave += tradeCount;
        if (successfulDynamicTransactionsSinceSave >= settings.saveEverySuccessfulTransactions()) {
            saveQuietly();
        }
    }

    /**
     * Prices each trade at the pressure before it, then steps pressure, matching
     * recordSuccessfulTransactions. Example buy: base 100, pressure 0, step 0.1, 3 trades gives
     * prices 100, 110 and 120, a total of 330, first 100 and last 120, provided the max multiplier
     * allows it. addExact throws if the total leaves the long range.
     */
    private TransactionPrices calculateTransactionPrices(ShopEntry entry, boolean buy, int tradeCount, double startingPressure, long timestampMillis, DynamicPricingSettings settings) {
        long total = 0;
        long firstPrice = 0;
        long lastPrice = 0;
        double pressure = startingPressure;
        double pressureChange = settings.pressureChange();

        for (int i = 0; i < tradeCount; i++) {
            DynamicPrices prices = calculatePrices(entry, pressure, settings);
            long price = buy ? prices.buyPrice() : prices.sellPrice();
            if (i == 0) firstPrice = price;
            lastPrice = price;
            total = Math.addExact(total, price);
            pressure = clampPressure(pressure + (buy ? pressureChange : -pressureChange), settings, entry);
        }

        return new TransactionPrices(total, firstPrice, lastPrice, timestampMillis);
    }

    /**
     * Writes {version, items}, where each item holds pressure, an ISO-8601 lastUpdated and its
     * history. Pressure is re-clamped against current settings, and history is trimmed or cleared
     * in memory as it is written. The flags are reset only after the write returns, so a failed
     * write leaves the data dirty for the next attempt.
     */
    public void saveIfDirty() throws IOException {
        if (!dirty || pricesFile == null) return;
        // Creates the data folder on the first save.
        Files.createDirectories(pricesFile.getParent());

        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonObject items = new JsonObject();
        for (Map.Entry<String, PriceState> entry : states.entrySet()) {
            DynamicPricingSettings settings = resolveSettingsForKey(entry.getKey());
            ShopEntry shopEntry = findEntryForStateKey(entry.getKey());
            JsonObject item = new JsonObject();
            item.addProperty("pressure", clampPressure(entry.getValue().pressure, settings, shopEntry));
            item.addProperty("lastUpdated", Instant.ofEpochMilli(entry.getValue().lastUpdatedMillis).toString());
            JsonArray history = new JsonArray();
            if (settings.isHistoryDisabled()) {
                entry.getValue().history.clear();
            } else {
                trimHistory(entry.getValue().history, settings);
                for (PriceHistorySample sample : entry.getValue().history) {
                    JsonObject sampleJson = new JsonObject();
                    sampleJson.addProperty("t", sample.timestampMillis());
                    sampleJson.addProperty("b", sample.buyPrice());
                    sampleJson.addProperty("s", sample.sellPrice());
                    history.add(sampleJson);
                }
            }
            item.add("history", history);
            items.add(entry.getKey(), item);
        }
        root.add("items", items);
        AtomicFiles.writeString(pricesFile, root.toString());
        dirty = false;
        successfulDynamicTransactionsSinceSave = 0;
    }

    /**
     * Logs an IOException instead of throwing it, so the autosave inside a trade cannot fail that
     * trade.
     */
    public void saveQuietly() {
        try {
            saveIfDirty();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save dynamic shop prices: " + e.getMessage());
        }
    }

    /**
     * Returns the current prices and a history copy for display; static entries report that they
     * cannot be bought or sold, with zero prices.
     */
    public PriceHistory getPriceHistory(String categoryId, ShopEntry entry) {
        if (!entry.isDynamic()) {
            return new PriceHistory(false, false, 0L, 0L, List.of());
        }

        long now = Instant.now().toEpochMilli();
        DynamicPricingSettings settings = resolveSettings(categoryId, entry);
        PriceState state = states.get(key(categoryId, entry.effectiveEntryKey()));
        DynamicPrices prices = calculatePrices(entry, decayedPressure(categoryId, entry, now, settings), settings);

        // Disabled history, or an item that has never traded, gives an empty list; stale history
        // is cleared here and marked dirty so the next save drops it.
        if (settings.isHistoryDisabled() || state == null) {
            if (state != null && !state.history.isEmpty()) {
                state.history.clear();
                dirty = true;
            }
            return new PriceHistory(entry.isCanBuy(), entry.isCanSell(), prices.buyPrice(), prices.sellPrice(), List.of());
        }

        // Works on a copy, so the live-price point added below is only returned, never stored.
        List<PriceHistorySample> samples = new ArrayList<>(state.history);
        PriceHistorySample current = new PriceHistorySample(now, prices.buyPrice(), prices.sellPrice());
        // Appends the live price as a final point unless it equals the last stored sample, then
        // trims to the maximum count.
        if (samples.isEmpty() || !samePrices(samples.get(samples.size() - 1), current)) {
            samples.add(current);
        }
        trimHistory(samples, settings);

        return new PriceHistory(
                entry.isCanBuy(),
                entry.isCanSell(),
                prices.buyPrice(),
                prices.sellPrice(),
                samples
        );
    }

    // Pressure halves every decayHalfLifeMinutes since the last update.
    private double applyDecay(double pressure, long lastUpdatedMillis, long nowMillis, DynamicPricingSettings settings) {
        // Returns pressure unchanged when decay is off, pressure is zero, or no time has passed.
        // Example: a 30-minute half-life and 60 minutes elapsed give 2 half-lives, so 0.4 becomes
        // 0.1.
        if (settings.isDecayDisabled() || pressure == 0.0 || nowMillis <= lastUpdatedMillis) return pressure;
        long halfLifeMillis = safeMinutesToMillis(settings.decayHalfLifeMinutes());
        double halfLives = (double) (nowMillis - lastUpdatedMillis) / halfLifeMillis;
        return pressure * Math.pow(0.5, halfLives);
    }

    /**
     * Bounds pressure so that 1+pressure stays in [min, max]. A non-finite value becomes 0. Max is
     * the configured max capped by the technical max, and if max falls below min, min is lowered
     * to max so the range is never empty. Example: min 0.5 and max 2.0 give a pressure range of
     * [-0.5, 1.0]; a disabled min allows -1, which is a multiplier of 0.
     */
    private double clampPressure(double pressure, DynamicPricingSettings settings, ShopEntry entry) {
        if (!Double.isFinite(pressure)) return 0.0;
        double technicalMaxMultiplier = technicalMaxMultiplier(entry);
        double minMultiplier = settings.isMinMultiplierDisabled() ? 0.0 : settings.minMultiplier();
        double maxMultiplier = settings.isMaxMultiplierDisabled()
                ? technicalMaxMultiplier
                : Math.min(settings.maxMultiplier(), technicalMaxMultiplier);
        if (maxMultiplier < minMultiplier) minMultiplier = maxMultiplier;
        return clamp(pressure, minMultiplier - 1.0, maxMultiplier - 1.0);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Splitting a key uses a limit of 2 at the first "|", so everything after it is read back as
     * the entry key.
     */
    private static String key(String categoryId, String entryKey) {
        return categoryId + "|" + entryKey;
    }

    /**
     * Scales both base prices by the same clamped multiplier; buy is at least 1 and sell at least
     * 0, then sell is capped at buy minus 1. For a sell-only entry whose buy base is not above its
     * sell price, the buy reference becomes sell+1. Example: buy 0, sell 40, multiplier 1.5 gives
     * a buy of round(61.5)=62 and a sell of 60.
     */
    private DynamicPrices calculatePrices(ShopEntry entry, double pressure, DynamicPricingSettings settings) {
        double multiplier = clampMultiplier(1.0 + pressure, settings, entry);
        double buyReferenceBase = entry.getBuyPrice();
        if (!entry.isCanBuy() && entry.isCanSell() && buyReferenceBase <= entry.getSellPrice()) {
            buyReferenceBase = entry.getSellPrice() + 1.0;
        }
        long buyReferencePrice = safeRoundedPrice(buyReferenceBase, multiplier, 1);
        long buyPrice = buyReferencePrice;
        long sellPrice = safeRoundedPrice(entry.getSellPrice(), multiplier, 0);
        sellPrice = Math.min(sellPrice, buyReferencePrice - 1);
        return new DynamicPrices(buyPrice, sellPrice, true);
    }

    /**
     * Applies the same bounds as clampPressure to the multiplier itself; a non-finite value gives
     * 1.0, which means the base prices.
     */
    private double clampMultiplier(double multiplier, DynamicPricingSettings settings, ShopEntry entry) {
        if (!Double.isFinite(multiplier)) return 1.0;
        double technicalMaxMultiplier = technicalMaxMultiplier(entry);
        double minMultiplier = settings.isMinMultiplierDisabled() ? 0.0 : settings.minMultiplier();
        double maxMultiplier = settings.isMaxMultiplierDisabled()
                ? technicalMaxMultiplier
                : Math.min(settings.maxMultiplier(), technicalMaxMultiplier);
        if (maxMultiplier < minMultiplier) minMultiplier = maxMultiplier;
        return clamp(multiplier, minMultiplier, maxMultiplier);
    }

    // Largest multiplier that keeps the entry's prices within the long range.
    private static double technicalMaxMultiplier(ShopEntry entry) {
        double maxBase = 1.0;
        if (entry != null) {
            double buyReferenceBase = entry.getBuyPrice();
            if (!entry.isCanBuy() && entry.isCanSell() && buyReferenceBase <= entry.getSellPrice()) {
                buyReferenceBase = entry.getSellPrice() + 1.0;
            }
            // Uses the larger of the adjusted buy base and the sell base, at least 1; for example,
            // a base of 1000 allows a multiplier of about 9.2e15.
            maxBase = Math.max(maxBase, Math.max(buyReferenceBase, entry.getSellPrice()));
        }
        // Math.max passes NaN through, so a NaN or infinite base ends here with a multiplier of
        // 1.0.
        if (!Double.isFinite(maxBase) || maxBase <= 0.0) return 1.0;
        return Math.max(0.0, (double) Long.MAX_VALUE / maxBase);
    }

    /**
     * Returns minimum for non-finite or non-positive inputs, and Long.MAX_VALUE once the product
     * reaches the long range; otherwise it returns the rounded product, but never less than
     * minimum.
     */
    private static long safeRoundedPrice(double base, double multiplier, long minimum) {
        if (!Double.isFinite(base) || !Double.isFinite(multiplier) || base <= 0.0 || multiplier <= 0.0) {
            return minimum;
        }
        double value = base * multiplier;
        if (!Double.isFinite(value) || value >= Long.MAX_VALUE) return Long.MAX_VALUE;
        return Math.max(minimum, Math.round(value));
    }

    private void recordHistorySample(PriceState state, long timestampMillis, DynamicPrices prices, DynamicPricingSettings settings) {
        if (settings.isHistoryDisabled()) return;
        PriceHistorySample sample = new PriceHistorySample(timestampMillis, prices.buyPrice(), prices.sellPrice());
        if (!shouldAppendSample(state.history, sample, settings)) return;
        state.history.add(sample);
        trimHistory(state.history, settings);
    }

    /**
     * A sample with the same prices as the last one is skipped, so repeated trades at an unchanged
     * price, such as one pinned at a bound, do not grow the history.
     */
    private boolean shouldAppendSample(List<PriceHistorySample> history, PriceHistorySample sample, DynamicPricingSettings settings) {
        if (history.isEmpty()) return true;
        PriceHistorySample last = history.get(history.size() - 1);
        if (samePrices(last, sample)) return false;

        long minIntervalMillis = safeMinutesToMillis(settings.historyMinSampleIntervalMinutes());
        return sample.timestampMillis() - last.timestampMillis() >= minIntervalMillis
                || last.buyPrice() != sample.buyPrice()
                || last.sellPrice() != sample.sellPrice();
    }

    /**
     * Removes the oldest samples from the front until at most historyMaxSamples remain; a negative
     * max counts as 0, which empties the list. Example: 105 samples with a max of 100 drops the
     * first 5.
     */
    private void trimHistory(List<PriceHistorySample> history, DynamicPricingSettings settings) {
        int max = Math.max(0, settings.historyMaxSamples());
        int excess = history.size() - max;
        if (excess > 0) history.subList(0, excess).clear();
    }

    private DynamicPricingSettings resolveSettings(String categoryId, ShopEntry entry) {
        ShopCategory category = shopService == null ? null : shopService.getCategory(categoryId);
        return DynamicPricingSettings.resolve(config, category, entry);
    }

    /**
     * Used when only a stored key is available, on load and save; a key without "|", or no shop
     * service, falls back to the global config settings.
     */
    private DynamicPricingSettings resolveSettingsForKey(String stateKey) {
        String[] parts = stateKey.split("\\|", 2);
        if (parts.length != 2 || shopService == null) {
            return DynamicPricingSettings.fromConfig(config);
        }
        ShopCategory category = shopService.getCategory(parts[0]);
        ShopEntry entry = shopService.findEntryByKey(parts[0], parts[1]);
        return DynamicPricingSettings.resolve(config, category, entry);
    }

    private ShopEntry findEntryForStateKey(String stateKey) {
        String[] parts = stateKey.split("\\|", 2);
        // The null result makes clampPressure compute the technical max from a base of 1.
        if (parts.length != 2 || shopService == null) return null;
        return shopService.findEntryByKey(parts[0], parts[1]);
    }

    /**
     * Non-positive minutes give 0, and values that would overflow saturate at Long.MAX_VALUE.
     */
    private static long safeMinutesToMillis(long minutes) {
        if (minutes <= 0) return 0;
        if (minutes > Long.MAX_VALUE / 60_000L) return Long.MAX_VALUE;
        return minutes * 60_000L;
    }

    private static boolean samePrices(PriceHistorySample a, PriceHistorySample b) {
        return a.buyPrice() == b.buyPrice() && a.sellPrice() == b.sellPrice();
    }

    /**
     * Mutable state for one item; its history list is changed in place by recording, trimming,
     * saving and getPriceHistory.
     */
    private static class PriceState {
        private double pressure;
        private long lastUpdatedMillis;
        private final List<PriceHistorySample> history;

        private PriceState(double pressure, long lastUpdatedMillis, List<PriceHistorySample> history) {
            this.pressure = pressure;
            this.lastUpdatedMillis = lastUpdatedMillis;
            this.history = history;
        }
    }
}
