/*
 * Routes every balance change through one place: it checks the amount, updates the BalanceStore,
 * saves at once, and records a TransactionRecord only after the save succeeds. Most mutators
 * follow the same order: read the old value, validate, write the new value, save, and on a failed
 * save put the old value back and return a failure result. initialize must run first: it points
 * the stores at files under the mod config directory and loads the config and balances. Display
 * methods read a cached DisplaySettings snapshot that is rebuilt after each load, so they never
 * create accounts. EconomyResult carries success or a failure message back to callers.
 */
package com.elrezo.economy.economy;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EconomyService {

    /**
     * load and restoreFrom change this instance in place, so callers holding the object from
     * getConfig see reloads.
     */
    private final EconomyConfig config;
    private final BalanceStore balanceStore;
    private final TransactionLogger transactionLogger;
    private final TransactionStore transactionStore;

    private Path configFile;
    /**
     * An immutable snapshot that is replaced as a whole. DEFAULT applies until initialize or
     * reload rebuilds it from the config.
     */
    private volatile DisplaySettings displaySettings = DisplaySettings.DEFAULT;

    public EconomyService() {
        this.config = new EconomyConfig();
        this.balanceStore = new BalanceStore();
        this.transactionLogger = new TransactionLogger();
        this.transactionStore = new TransactionStore();
    }

    public EconomyConfig getConfig() {
        return config;
    }

    public BalanceStore getBalanceStore() {
        return balanceStore;
    }

    /**
     * Paths become <dir>/config.toml, <dir>/data/balances.json, and <dir>/data/transactions, which
     * the logger and the store share. Files are set before loading, config loads before balances,
     * and the display snapshot is rebuilt last so it reflects the loaded config.
     */
    public void initialize(Path modConfigDir) throws IOException {
        this.configFile = modConfigDir.resolve("config.toml");
        Path dataDir = modConfigDir.resolve("data");
        Path balancesFile = dataDir.resolve("balances.json");
        Path transactionsDir = dataDir.resolve("transactions");

        balanceStore.setBalancesFile(balancesFile);
        transactionLogger.setTransactionsDir(transactionsDir);
        transactionStore.setTransactionsDir(transactionsDir);

        config.load(configFile);
        balanceStore.load(config);
        refreshDisplaySettings();
    }

    /**
     * Creates accounts lazily. A player with no entry gets the configured starting balance stored
     * in memory, and it reaches disk with the next save. A stored 0 is told apart from an absent
     * entry through hasBalance, so a player emptied to zero stays at zero.
     */
    public long getBalance(UUID playerId) {
        long balance = balanceStore.getBalance(playerId);
        if (balance == 0L && !balanceStore.hasBalance(playerId)) {
            long starting = config.getStartingBalance();
            balanceStore.setBalance(playerId, starting);
            return starting;
        }
        return balance;
    }

    /**
     * Unlike getBalance, this stores nothing: an absent player shows the snapshot's starting
     * balance.
     */
    public synchronized long getDisplayBalance(UUID playerId) {
        return balanceStore.getBalanceOrDefault(playerId, displaySettings.startingBalance());
    }

    public synchronized String formatDisplayBalance(UUID playerId, boolean formatted) {
        // The volatile field is read once, so the default balance, symbol and style all come from
        // the same snapshot.
        DisplaySettings settings = displaySettings;
        long balance = balanceStore.getBalanceOrDefault(playerId, settings.startingBalance());
        return formatted ? settings.currencySymbol() + MoneyFormat.display(balance, settings.moneyStyle())
                : Long.toString(balance);
    }

    public String formatRawBalance(long amount) {
        return Long.toString(amount);
    }

    public MoneyFormat.Style moneyStyle() {
        return displaySettings.moneyStyle();
    }

    public String formatCurrencyBalance(long amount) {
        DisplaySettings settings = displaySettings;
        return settings.currencySymbol() + MoneyFormat.display(amount, settings.moneyStyle());
    }

    /**
     * Negative amounts fail. Zero or a self-transfer returns success before any account is
     * touched. Both balances are read through getBalance, which may create accounts even if a
     * later check fails. For example, with a sender at 100, a receiver at Long.MAX_VALUE - 10 and
     * an amount of 50, addExact overflows and nothing is changed. Nothing is logged here.
     */
    public EconomyResult transfer(UUID from, String fromName, UUID to, String toName, long amount) {
        if (amount < 0L) {
            return EconomyResult.fail("Amount cannot be negative.");
        }
        if (amount == 0L || from.equals(to)) {
            return EconomyResult.success();
        }

        long fromBalance = getBalance(from);
        long toBalance = getBalance(to);

        if (fromBalance < amount) {
            return EconomyResult.fail("You do not have enough " + config.getCurrencyName() + ".");
        }

        long newToBalance;
        try {
            newToBalance = Math.addExact(toBalance, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Target balance would overflow.");
        }
        long newFromBalance = fromBalance - amount;

        balanceStore.setBalance(from, newFromBalance);
        balanceStore.setBalance(to, newToBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            // The rollback writes the old values back, so an account created by getBalance above
            // keeps its starting balance rather than being removed.
            balanceStore.setBalance(from, fromBalance);
            balanceStore.setBalance(to, toBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        return EconomyResult.success();
    }

    /**
     * Stricter than transfer: the amount must be at least 1, and paying yourself fails with a
     * message instead of succeeding silently. Two records share one id and timestamp, one per
     * side: the sender gets -amount with the receiver as counterparty, and the receiver gets
     * +amount. Each record reads its balance again after the transfer.
     */
    public EconomyResult pay(UUID from, String fromName, UUID to, String toName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }
        if (from.equals(to)) {
            return EconomyResult.fail("You cannot pay yourself.");
        }

        EconomyResult result = transfer(from, fromName, to, toName, amount);
        if (!result.isSuccess()) {
            return result;
        }

        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        logTransaction(new TransactionRecord(
                transactionId, timestamp, TransactionType.PAY,
                from, fromName, to, toName, -amount, getBalance(from),
                null, null, 0, null, Map.of()));
        logTransaction(new TransactionRecord(
                transactionId, timestamp, TransactionType.PAY,
                to, toName, from, fromName, amount, getBalance(to),
                null, null, 0, null, Map.of()));

        return EconomyResult.success();
    }

    /**
     * The target is the record's player and the admin is its counterparty. If the save fails, the
     * old balance is restored and nothing is logged.
     */
    public EconomyResult give(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }

        long current = getBalance(targetId);
        long newBalance;
        try {
            newBalance = Math.addExact(current, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(targetId, newBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(targetId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ADMIN_GIVE,
                targetId, targetName, adminId, adminName, amount, newBalance, null, null, 0, null, Map.of()));

        return EconomyResult.success();
    }

    /**
     * Refuses any amount above the current balance, so the target never goes below zero.
     */
    public EconomyResult take(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }

        long current = getBalance(targetId);
        if (current < amount) {
            return EconomyResult.fail(targetName + " does not have enough " + config.getCurrencyName() + ".");
        }

        long newBalance = current - amount;
        balanceStore.setBalance(targetId, newBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(targetId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ADMIN_TAKE,
                targetId, targetName, adminId, adminName, -amount, newBalance, null, null, 0, null, Map.of()));

        return EconomyResult.success();
    }

    public EconomyResult set(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        return set(adminId, adminName, targetId, targetName, amount, true);
    }

    /**
     * Sets an exact balance.
     *
     * <p>With {@code saveImmediately=false} the change is not persisted here and the caller must save. If a
     * save done here fails, this entry is rolled back and a failure result is returned.</p>
     */
    public EconomyResult set(UUID adminId, String adminName, UUID targetId, String targetName, long amount,
            boolean saveImmediately) {
        if (amount < 0L) {
            return EconomyResult.fail("Balance cannot be negative.");
        }

        // Existence is captured before the write so a failed save can remove an entry created here
        // rather than leave it. For example, with no entry and a starting balance of 1000, setting
        // 250 logs an amount of -750 with previous_balance 1000.
        boolean hadPreviousBalance = balanceStore.hasBalance(targetId);
        long previousBalance = balanceStore.getBalance(targetId);
        long previousDisplayBalance = hadPreviousBalance ? previousBalance : config.getStartingBalance();
        balanceStore.setBalance(targetId, amount);

        try {
            // With saveImmediately false, the record is still logged although the change exists
            // only in memory.
            if (saveImmediately) {
                balanceStore.save();
            }
        } catch (IOException e) {
            restoreBalance(targetId, hadPreviousBalance, previousBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ADMIN_SET,
                targetId, targetName, adminId, adminName, amount - previousDisplayBalance, amount,
                null, null, 0, null, metadata("previous_balance", Long.toString(previousDisplayBalance))));

        return EconomyResult.success();
    }

    /**
     * The same pattern as set, with the target amount taken from the config. For example, a
     * previous balance of 3000 and a starting balance of 1000 log -2000 with previous_balance
     * 3000.
     */
    public EconomyResult reset(UUID adminId, String adminName, UUID targetId, String targetName) {
        long starting = config.getStartingBalance();
        boolean hadPreviousBalance = balanceStore.hasBalance(targetId);
        long previousBalance = balanceStore.getBalance(targetId);
        long previousDisplayBalance = hadPreviousBalance ? previousBalance : starting;

        balanceStore.setBalance(targetId, starting);

        try {
            balanceStore.save();
        } catch (IOException e) {
            restoreBalance(targetId, hadPreviousBalance, previousBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.ADMIN_RESET,
                targetId, targetName, adminId, adminName, starting - previousDisplayBalance, starting,
                null, null, 0, null, metadata("previous_balance", Long.toString(previousDisplayBalance))));

        return EconomyResult.success();
    }

    /**
     * Zero is allowed and still triggers a save. No record is written here; callers such as
     * applyDeathPenalty log their own.
     */
    public EconomyResult withdraw(UUID playerId, String playerName, long amount) {
        if (amount < 0L) {
            return EconomyResult.fail("Amount cannot be negative.");
        }

        long current = getBalance(playerId);
        if (amount > 0L && current < amount) {
            return EconomyResult.fail("Insufficient " + config.getCurrencyName() + ".");
        }

        long newBalance = current - amount;
        balanceStore.setBalance(playerId, newBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        return EconomyResult.success();
    }

    /**
     * Zero is allowed; like withdraw, this writes no record.
     */
    public EconomyResult deposit(UUID playerId, String playerName, long amount) {
        if (amount < 0L) {
            return EconomyResult.fail("Amount cannot be negative.");
        }

        long current = getBalance(playerId);
        long newBalance;
        try {
            newBalance = Math.addExact(current, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(playerId, newBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        return EconomyResult.success();
    }

    /**
     * Only logs; the caller has already moved the money. SHOP_BUY records the price as negative
     * and any other type as positive. The balance recorded is the current one, and a blank
     * category is dropped by metadata.
     */
    public void logShopTransaction(UUID playerId, String playerName, String categoryId, String itemId,
                                   String itemName, int quantity, long priceAmount, TransactionType type) {
        long amount = (type == TransactionType.SHOP_BUY) ? -priceAmount : priceAmount;
        logTransaction(new TransactionRecord(
                null, Instant.now(), type,
                playerId, playerName, null, null,
                amount, getBalance(playerId),
                itemId, itemName, quantity, null,
                metadata("category", categoryId, "price", Long.toString(priceAmount))));
    }

    /**
     * Only logs; the tax is recorded as negative against the current balance.
     */
    public void logOrderCreationTax(UUID playerId, String playerName, String orderId, String itemId,
            String itemName, int quantity, long pricePerItem, int taxPercent, long taxAmount) {
        logTransaction(new TransactionRecord(
                null, Instant.now(), TransactionType.ORDER_CREATION_TAX,
                playerId, playerName, null, null,
                -taxAmount, getBalance(playerId),
                itemId, itemName, quantity, orderId,
                metadata("price_per_item", Long.toString(pricePerItem), "percent", Integer.toString(taxPercent))));
    }

    /**
     * Works like deposit, but it also writes a MONEY_REDEEM record, and a logging failure is
     * printed with a prefix instead of being dropped.
     */
    public EconomyResult redeemMoneyItem(UUID playerId, String playerName, long value) {
        if (value < 0L) {
            return EconomyResult.fail("Amount cannot be negative.");
        }

        long current = getBalance(playerId);
        long newBalance;
        try {
            newBalance = Math.addExact(current, value);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(playerId, newBalance);

        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.MONEY_REDEEM,
                playerId, playerName, null, null, value, newBalance, null, null,
                0, null, Map.of()), "[MiguelEconomy] Failed to log money item redeem: ");

        return EconomyResult.success();
    }

    public long applyDeathPenalty(UUID playerId, String playerName) {
        int percent = config.getDeathPenalty();
        if (percent <= 0) {
            return 0L;
        }

        long current = getBalance(playerId);
        // current * percent / 100, rounded down, split so the multiplication cannot overflow.
        long penalty = (current / 100) * percent + (current % 100) * percent / 100;
        // Small balances round to nothing: 9 at 10% gives 0 + 90 / 100 = 0, so nothing is
        // withdrawn or logged.
        if (penalty <= 0L) {
            return 0L;
        }

        // If the save fails, withdraw restores the balance, and 0 is returned with no record
        // written.
        EconomyResult result = withdraw(playerId, playerName, penalty);
        if (!result.isSuccess()) {
            return 0L;
        }

        logTransaction(new TransactionRecord(null, Instant.now(), TransactionType.DEATH_PENALTY,
                playerId, playerName, null, null, -penalty, getBalance(playerId), null, null,
                0, null, metadata("percent", Integer.toString(percent))));

        return penalty;
    }

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    public TransactionStore getTransactionStore() {
        return transactionStore;
    }

    /**
     * giveBack deposits the amount and otherwise withdraws it. A withdrawal fails when the balance
     * is too low, so a reclaim can fail even without a save error. Returns whether the correction
     * was applied.
     */
    public boolean compensate(UUID playerId, String playerName, long amount, boolean giveBack, String reason) {
        EconomyResult result = giveBack
                ? deposit(playerId, playerName, amount)
                : withdraw(playerId, playerName, amount);
        if (result.isSuccess()) {
            return true;
        }

        // The undo could not be applied; report it loudly so the balance can be corrected by hand.
        System.err.println("[MiguelEconomy] BALANCE INCONSISTENCY: failed to "
                + (giveBack ? "refund " : "reclaim ") + amount + " " + config.getCurrencyName()
                + " " + (giveBack ? "to " : "from ") + playerName + " (" + playerId + ") while undoing "
                + reason + ": " + result.getMessage() + ". This balance needs a manual /eco set.");
        return false;
    }

    public void logTransaction(TransactionRecord record) {
        logTransaction(record, null);
    }

    /**
     * When logging is disabled in the config, nothing is written. An IOException is swallowed and
     * printed only when a prefix is given, so the public overload drops failures silently.
     */
    private void logTransaction(TransactionRecord record, String errorPrefix) {
        if (!config.isTransactionLoggingEnabled()) {
            return;
        }
        try {
            transactionLogger.log(record);
        } catch (IOException e) {
            if (errorPrefix != null) {
                System.err.println(errorPrefix + e.getMessage());
            }
        }
    }

    /**
     * Reloads the configuration and balances. If either fails, the previous configuration and display
     * settings are restored and the error is rethrown.
     */
    public synchronized void reload() throws IOException {
        // A copy is needed because config.load changes the live instance. balanceStore.load keeps
        // its old map on failure, so only the config and the display snapshot need restoring.
        // RuntimeException is also caught so a parse error inside the config still triggers the
        // rollback.
        EconomyConfig previousConfig = config.copy();
        DisplaySettings previousDisplaySettings = displaySettings;
        try {
            if (configFile != null) {
                config.load(configFile);
            }
            balanceStore.load(config);
            refreshDisplaySettings();
        } catch (IOException | RuntimeException e) {
            config.restoreFrom(previousConfig);
            displaySettings = previousDisplaySettings;
            throw e;
        }
    }

    /**
     * Saves balances and closes the transaction log. A failed save is only reported to the console.
     */
    public void shutdown() {
        // Balances are saved before the logger is closed; a failed save does not stop the close.
        save();
        transactionLogger.close();
    }

    /**
     * If the ledger was never read successfully, BalanceStore refuses to write, and the message is
     * printed here instead.
     */
    public void save() {
        try {
            balanceStore.save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save balances: " + e.getMessage());
        }
    }

    /**
     * Removing the entry rather than writing 0 keeps the player treated as new, so the next
     * getBalance gives them the starting balance again.
     */
    private void restoreBalance(UUID playerId, boolean hadPreviousBalance, long previousBalance) {
        if (hadPreviousBalance) {
            balanceStore.setBalance(playerId, previousBalance);
        } else {
            balanceStore.removeBalance(playerId);
        }
    }

    /**
     * Reads key/value pairs; an odd trailing key is ignored. A pair is dropped if either side is
     * null or blank, so metadata("category", "", "price", "5") gives {price=5}. Returns a mutable
     * LinkedHashMap in argument order.
     */
    private static Map<String, String> metadata(String... values) {
        if (values.length == 0) {
            return Map.of();
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null && !values[i].isBlank()
                    && values[i + 1] != null && !values[i + 1].isBlank()) {
                metadata.put(values[i], values[i + 1]);
            }
        }
        return metadata;
    }

    /**
     * Called after each successful load, so display methods follow the current config without
     * reading it on every call.
     */
    private void refreshDisplaySettings() {
        displaySettings = new DisplaySettings(
                config.getStartingBalance(), config.getCurrencySymbol(),
                new MoneyFormat.Style(
                        config.isMoneyDisplayCompact(), config.getMoneyCompactThreshold(),
                        config.getMoneyCompactDecimals()));
    }

    private record DisplaySettings(long startingBalance, String currencySymbol, MoneyFormat.Style moneyStyle) {

        /**
         * Used only until initialize builds the first snapshot from the config.
         */
        private static final DisplaySettings DEFAULT =
                new DisplaySettings(1_000L, "$", MoneyFormat.Style.DEFAULT);
    }

    /**
     * A success carries a null message; only fail supplies one.
     */
    public static class EconomyResult {
        private final boolean success;
        private final String message;

        private EconomyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static EconomyResult success() {
            return new EconomyResult(true, null);
        }

        public static EconomyResult fail(String message) {
            return new EconomyResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
