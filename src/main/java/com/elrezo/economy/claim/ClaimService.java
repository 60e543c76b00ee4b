package com.elrezo.economy.claim;

import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Coordinates claim pricing. The service keeps a ledger of who claimed which
 * chunk, compares it with the claims currently reported by every registered
 * {@link ClaimProvider}, and charges or refunds the difference.
 *
 * <p>Each registered {@link ClaimProvider} is an adapter over one claims mod.
 *
 * <p>A claim is charged when it is first claimed; releasing it refunds the
 * configured resell percentage of what was paid. Force-loading a claim is
 * charged separately and refunded the same way on removal. Chunks claimed by
 * the server itself are never charged and are not tracked.
 */
public class ClaimService {
    /**
     * Registration order is also the lookup order for providerById and the order in which claims
     * are enumerated on each sweep.
     */
    private final List<ClaimProvider> providers = new ArrayList<>();
    private final ClaimLedgerStore ledger = new ClaimLedgerStore();
    private EconomyService economy;

    /**
     * Counts ticks since the last sweep. It is reset whenever a sweep runs, whether that sweep was
     * triggered by the interval or by a request.
     */
    private int tickCounter;
    /**
     * Set by requestPoll and consumed by the next tick, so several change events between two ticks
     * cause only one sweep.
     */
    private boolean pollRequested;

    public void initialize(Path modConfigDir, EconomyService economy) {
        this.economy = economy;
        ledger.initialize(modConfigDir);
    }

    /** Registers the adapter for a claims mod. */
    public void registerProvider(ClaimProvider provider) {
        providers.add(provider);
        System.out.println("[MiguelEconomy] Claim provider registered: " + provider.id());
    }

    public boolean hasProviders() {
        return !providers.isEmpty();
    }

    /** True when claims are both enabled in config and a claims mod is installed. */
    public boolean isActive() {
        return hasProviders() && economy != null && economy.getConfig().isClaimEnabled();
    }

    public void onServerStarted(MinecraftServer server) {
        if (providers.isEmpty()) return;

        for (ClaimProvider provider : providers) {
            try {
                // The change callback is handed to server.execute, so requestPoll runs on the
                // server thread rather than on whatever thread the claims mod fires its event
                // from. If attaching fails, the interval poll in tick still picks up changes for
                // that provider.
                provider.attach(server, () -> server.execute(this::requestPoll));
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Could not attach claim change listener for '"
                        + provider.id() + "' (falling back to polling): " + t);
            }
        }

        // Adopt the current state as a baseline on first ever run so claims that
        // already exist are not retroactively charged or refunded. An existing
        // ledger is trusted and left untouched.
        if (economy.getConfig().isClaimEnabled() && ledger.isFirstRun()) {
            seedSnapshot(server);
        }
    }

    /** Requests a sweep on the next tick, e.g. from a provider's change event. */
    public void requestPoll() {
        pollRequested = true;
    }

    public void tick(MinecraftServer server) {
        if (!isActive()) return;

        tickCounter++;
        // Seconds are converted at 20 ticks per second, so a 30 second interval is 600 ticks. With
        // an interval of 0 or less, the counter check always passes and a sweep runs every tick.
        int intervalTicks = economy.getConfig().getClaimCheckIntervalSeconds() * 20;
        if (!pollRequested && tickCounter < intervalTicks) return;
        tickCounter = 0;
        pollRequested = false;

        // A failing sweep is logged and swallowed so the tick loop keeps running. The counter has
        // already been reset, so the next attempt waits a full interval unless a poll is
        // requested.
        try {
            sweep(server);
        } catch (Throwable t) {
            System.err.println("[MiguelEconomy] Claim sweep failed: " + t);
        }
    }

    private void sweep(MinecraftServer server) {
        List<ClaimedChunkInfo> current = new ArrayList<>();
        Set<String> registeredProviders = new HashSet<>();
        Set<String> healthyProviders = new HashSet<>();

        for (ClaimProvider provider : providers) {
            registeredProviders.add(provider.id());
            try {
                List<ClaimedChunkInfo> claims = provider.getAllClaims(server);
                // A null list is treated like a failure. The provider is not marked healthy, so
                // its tracked claims are carried over unchanged rather than refunded.
                if (claims == null) continue;
                current.addAll(claims);
                healthyProviders.add(provider.id());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Claim provider '" + provider.id()
                        + "' failed to enumerate claims: " + t);
            }
        }

        // With no healthy provider there is nothing to compare against. Continuing here would make
        // every tracked claim look released and refund all of them.
        if (healthyProviders.isEmpty()) return;

        // A claim whose mod is healthy but whose chunk no longer appears has been
        // released. A claim whose mod is healthy still reports every remaining
        // claim of that mod, so anything missing is a deliberate unclaim.
        //
        // When a mod throws we cannot tell "unclaimed" from "the enumeration
        // failed this instant", so a tracked claim of that mod stands in as its
        // own current entry: no charge, and it is only ever removed once the mod
        // comes back healthy and the claim is genuinely absent.
        for (ClaimLedgerStore.KnownClaim known : new ArrayList<>(ledger.knownClaims().values())) {
            if (!registeredProviders.contains(known.getProvider())) {
                // The claims mod is gone, so its claims can never be reported again.
                System.err.println("[MiguelEconomy] Dropping tracked claim " + known.key()
                        + " - its claims mod is no longer installed.");
                ledger.removeKnownClaim(known.key());
                continue;
            }
            if (!healthyProviders.contains(known.getProvider())) {
                current.add(known.toInfo());
            }
        }

        // The ledger is saved only after the whole delta is applied, so a single save covers every
        // charge and refund of the sweep.
        processClaimDelta(server, current);
        ledger.saveIfDirty();
    }

    private void processClaimDelta(MinecraftServer server, List<ClaimedChunkInfo> current) {
        Map<String, ClaimedChunkInfo> currentByKey = new LinkedHashMap<>();
        for (ClaimedChunkInfo info : current) {
            // Server-owned and ownerless chunks are dropped before comparison, so they are neither
            // charged nor kept in the ledger. When two entries share a key, the later one wins.
            if (info.serverOwned() || info.ownerId() == null) continue;
            currentByKey.put(info.key(), info);
        }

        // Remove claims that disappeared (refund the resell value of what was paid).
        for (ClaimLedgerStore.KnownClaim known : new ArrayList<>(ledger.knownClaims().values())) {
            if (!currentByKey.containsKey(known.key())) {
                handleUnclaim(server, known);
            }
        }

        // Charge for new claims, and react to force-load changes on existing ones.
        for (ClaimedChunkInfo info : currentByKey.values()) {
            ClaimLedgerStore.KnownClaim known = ledger.getKnownClaim(info.key());
            if (known == null) {
                handleNewClaim(server, info);
                continue;
            }
            // A transfer of ownership only moves the record to the new owner. No fee or refund
            // changes hands, and any later refund goes to whoever owns the claim at that point.
            if (!known.getOwner().equals(info.ownerId())) {
                known.setOwner(info.ownerId());
                ledger.markDirty();
            }
            if (known.isForceLoaded() != info.forceLoaded()) {
                if (info.forceLoaded()) {
                    handleForceloadCharge(server, info, known);
                } else {
                    handleForceloadRemoved(server, known);
                }
            }
        }
    }

    // Keys of unpaid claims that could not be reverted and were kept without a
    // fee, so the warning is logged and the claim adopted only once per key.
    private final Set<String> absorbedUnpaid = new HashSet<>();

    private final Map<String, Integer> claimRevertAttempts = new HashMap<>();
    private final Map<String, Integer> forceloadRevertAttempts = new HashMap<>();
    /**
     * Applies separately to each key, and separately to claims and force-loads.
     */
    private static final int MAX_REVERT_ATTEMPTS = 3;

    private void handleNewClaim(MinecraftServer server, ClaimedChunkInfo info) {
        long cost = economy.getConfig().getClaimCost();

        String ownerName = resolveOwnerName(server, info.ownerId());
        if (cost > 0) {
            EconomyService.EconomyResult result = economy.withdraw(info.ownerId(), ownerName, cost);
            if (!result.isSuccess()) {
                // Could not pay: revert the claim. If it cannot be reverted right
                // away, it is retried on following sweeps.
                revertUnpaidClaim(server, info, cost);
                return;
            }
            logClaimPurchase(info, cost, false, ownerName);
            notifyOwner(server, info.ownerId(), ClaimMessages.Severity.RECEIPT,
                    ClaimMessages.claimPurchased(economy, info, cost));
        }
        // The counter is cleared when payment succeeds on a retry, so earlier failed attempts do
        // not count toward a later revert.
        claimRevertAttempts.remove(info.key());

        // The claim is recorded with forceLoaded false and no force-load price. The force-load is
        // then charged as its own step, so failing to pay for it never undoes the claim that was
        // already paid for.
        ClaimLedgerStore.KnownClaim known = ledger.putKnownClaim(
                new ClaimedChunkInfo(info.providerId(), info.ownerId(), info.dimension(), info.chunkX(),
                        info.chunkZ(), false, false), cost, 0L);

        if (info.forceLoaded()) {
            handleForceloadCharge(server, info, known);
        }
    }

    /**
     * Tries to undo a claim the player could not pay for. The revert is retried on
     * later sweeps - up to a cap, after which we stop retrying and keep the claim
     * without charging a fee.
     */
    private void revertUnpaidClaim(MinecraftServer server, ClaimedChunkInfo info, long cost) {
        // The counter is increased before the revert is tried, so the third failed sweep in a row
        // reaches the cap.
        int attempts = claimRevertAttempts.merge(info.key(), 1, Integer::sum);
        boolean reverted = false;

        ClaimProvider provider = providerById(info.providerId());
        if (provider != null) {
            try {
                // The force-load is removed before the claim itself, so no force-loaded chunk is
                // left behind without a claim.
                if (info.forceLoaded()) provider.unforceload(server, info);
                reverted = provider.unclaim(server, info);
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to revert unpaid claim " + info.key() + ": " + t);
            }
        }

        if (reverted) {
            claimRevertAttempts.remove(info.key());
            notifyOwner(server, info.ownerId(), ClaimMessages.Severity.NOTICE,
                    ClaimMessages.claimDenied(economy, info, cost));
        } else if (attempts >= MAX_REVERT_ATTEMPTS && absorbedUnpaid.add(info.key())) {
            System.err.println("[MiguelEconomy] Could not revert unpaid claim " + info.key()
                    + " after " + MAX_REVERT_ATTEMPTS + " attempts; keeping it without charging the fee.");
            claimRevertAttempts.remove(info.key());
            // Track the kept claim with no price on record, so its release refunds nothing.
            ledger.putKnownClaim(info, 0L, 0L);
        }
    }

    private void handleForceloadCharge(MinecraftServer server, ClaimedChunkInfo info, ClaimLedgerStore.KnownClaim known) {
        long cost = economy.getConfig().getClaimForceloadCost();
        // A free force-load is still recorded with a price of 0, so its later removal refunds
        // nothing.
        if (cost <= 0) {
            known.setForceLoaded(true);
            known.setForceloadPricePaid(0L);
            ledger.markDirty();
            return;
        }

        String ownerName = resolveOwnerName(server, info.ownerId());
        EconomyService.EconomyResult result = economy.withdraw(info.ownerId(), ownerName, cost);
        if (result.isSuccess()) {
            forceloadRevertAttempts.remove(known.key());
            known.setForceLoaded(true);
            known.setForceloadPricePaid(cost);
            ledger.markDirty();
            logClaimPurchase(info, cost, true, ownerName);
            notifyOwner(server, info.ownerId(), ClaimMessages.Severity.RECEIPT,
                    ClaimMessages.forceloadPurchased(economy, info, cost));
            return;
        }

        // Could not pay: revert the force-load. Like the claim itself, retry across
        // sweeps in case the revert does not succeed at once.
        int attempts = forceloadRevertAttempts.merge(known.key(), 1, Integer::sum);
        boolean reverted = false;
        ClaimProvider provider = providerById(info.providerId());
        if (provider != null) {
            try {
                reverted = provider.unforceload(server, info);
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to revert unpaid force-load " + info.key() + ": " + t);
            }
        }
        if (reverted) {
            forceloadRevertAttempts.remove(known.key());
            notifyOwner(server, info.ownerId(), ClaimMessages.Severity.NOTICE,
                    ClaimMessages.forceloadDenied(economy, info, cost));
        } else if (attempts >= MAX_REVERT_ATTEMPTS) {
            System.err.println("[MiguelEconomy] Could not revert unpaid force-load " + info.key()
                    + " after " + MAX_REVERT_ATTEMPTS + " attempts; keeping it without charging the fee.");
            forceloadRevertAttempts.remove(known.key());
            // Keep the force-load, charge nothing, and record a zero price so a
            // later removal refunds nothing.
            known.setForceLoaded(true);
            known.setForceloadPricePaid(0L);
            ledger.markDirty();
        }
    }

    private void handleForceloadRemoved(MinecraftServer server, ClaimLedgerStore.KnownClaim known) {
        // The refund is worked out from the recorded price before that price is cleared below.
        long refund = resellValue(known.getForceloadPricePaid());
        int percent = economy.getConfig().getClaimResellPercent();
        known.setForceLoaded(false);
        known.setForceloadPricePaid(0L);
        ledger.markDirty();

        if (refund > 0) {
            ClaimedChunkInfo info = known.toInfo();
            String ownerName = resolveOwnerName(server, known.getOwner());
            economy.deposit(known.getOwner(), ownerName, refund);
            logClaimRefund(info, refund, true, ownerName);
            notifyOwner(server, known.getOwner(), ClaimMessages.Severity.RECEIPT,
                    ClaimMessages.forceloadRefunded(economy, info, refund, percent));
        }
    }

    private void handleUnclaim(MinecraftServer server, ClaimLedgerStore.KnownClaim known) {
        // A release refunds both the claim price and any force-load price in one deposit. For
        // example, with prices of 100 and 50 at 50 percent, the deposit is 75.
        long refund = resellValue(known.getPricePaid() + known.getForceloadPricePaid());
        int percent = economy.getConfig().getClaimResellPercent();

        if (refund > 0) {
            ClaimedChunkInfo info = known.toInfo();
            String ownerName = resolveOwnerName(server, known.getOwner());
            economy.deposit(known.getOwner(), ownerName, refund);
            logClaimRefund(info, refund, known.isForceLoaded(), ownerName);
            notifyOwner(server, known.getOwner(), ClaimMessages.Severity.RECEIPT,
                    ClaimMessages.claimRefunded(economy, info, refund, percent));
        }

        // Retry counters and absorbed marks are cleared so that a later claim of the same chunk
        // starts fresh.
        ledger.removeKnownClaim(known.key());
        claimRevertAttempts.remove(known.key());
        forceloadRevertAttempts.remove(known.key());
        absorbedUnpaid.remove(known.key());
    }

    private long resellValue(long paid) {
        if (paid <= 0) return 0L;
        int percent = economy.getConfig().getClaimResellPercent();
        // The amount is split into hundreds and a remainder, so paid * percent cannot overflow for
        // large prices. The result is still rounded down. For example, paid 250 at 40 percent
        // gives 2*40 + 50*40/100 = 80 + 20 = 100.
        return (paid / 100L) * percent + (paid % 100L) * percent / 100L;
    }

    /** Called after a config reload; records current claims if pricing just turned on. */
    public void onReload(MinecraftServer server, boolean wasEnabled) {
        // Pending ledger changes are written before seeding, which then saves again.
        ledger.saveIfDirty();
        if (!wasEnabled && economy.getConfig().isClaimEnabled() && hasProviders()) {
            seedSnapshot(server);
        }
    }

    /**
     * Records every current claim as known, without charging or refunding, and
     * persists immediately. Used to establish a baseline when claim pricing is
     * enabled, so pre-existing claims stay untouched.
     */
    private void seedSnapshot(MinecraftServer server) {
        // A provider that fails while seeding is skipped. Its existing claims are not in the
        // baseline.
        for (ClaimProvider provider : providers) {
            List<ClaimedChunkInfo> claims;
            try {
                claims = provider.getAllClaims(server);
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Claim provider '" + provider.id()
                        + "' failed to enumerate claims while seeding: " + t);
                continue;
            }
            if (claims == null) continue;
            for (ClaimedChunkInfo info : claims) {
                if (info.serverOwned() || info.ownerId() == null) continue;
                if (ledger.getKnownClaim(info.key()) != null) continue;
                // Seeded claims carry no price, so releasing them refunds nothing.
                ledger.putKnownClaim(info, 0L, 0L);
            }
        }
        ledger.markDirty();
        ledger.saveQuietly();
    }

    // ---- Queries ----

    /**
     * Aggregate claim holdings of one player plus their balance, built from the
     * ledger.
     */
    public ClaimSummary getSummary(UUID owner) {
        EconomyConfig config = economy.getConfig();
        int chunks = 0;
        int forceloaded = 0;
        long totalPaid = 0L;
        for (ClaimLedgerStore.KnownClaim claim : ledger.knownClaims().values()) {
            if (!claim.getOwner().equals(owner)) continue;
            chunks++;
            totalPaid += claim.getPricePaid() + claim.getForceloadPricePaid();
            if (claim.isForceLoaded()) forceloaded++;
        }
        int percent = config.getClaimResellPercent();
        // Uses the same overflow-avoiding rounding as resellValue, applied to the total rather
        // than to each claim. Because of that, it can be a few units higher than the sum of the
        // individual refunds.
        long resell = (totalPaid / 100L) * percent + (totalPaid % 100L) * percent / 100L;
        return new ClaimSummary(chunks, forceloaded, totalPaid, resell, percent,
                economy.getDisplayBalance(owner));
    }

    public record ClaimSummary(int chunks, int forceloaded, long totalPaid, long resellValue,
                               int resellPercent, long balance) {
    }

    /**
     * The claim covering a chunk, or {@code null} when the ledger has none there.
     * This is a lookup of our own ledger, not of the claims mod.
     */
    public ClaimLedgerStore.KnownClaim claimAt(String dimension, int chunkX, int chunkZ) {
        // This is a linear scan of the ledger. If several providers track the same chunk, the
        // first one found is returned.
        for (ClaimLedgerStore.KnownClaim claim : ledger.knownClaims().values()) {
            if (claim.getChunkX() == chunkX && claim.getChunkZ() == chunkZ
                    && claim.getDimension().equals(dimension)) {
                return claim;
            }
        }
        return null;
    }

    public void save() {
        ledger.saveIfDirty();
    }

    // ---- Helpers ----

    private ClaimProvider providerById(String id) {
        for (ClaimProvider provider : providers) {
            if (provider.id().equals(id)) return provider;
        }
        return null;
    }

    private void notifyOwner(MinecraftServer server, UUID owner, ClaimMessages.Severity severity, String text) {
        class_3222 online = server.method_3760().method_14602(owner);
        if (online != null) online.method_64398(ClaimMessages.styled(severity, text));
    }

    private void logClaimPurchase(ClaimedChunkInfo chunk, long cost, boolean forceload, String ownerName) {
        economy.logTransaction(new TransactionRecord(
                null, Instant.now(), TransactionType.CLAIM_PURCHASE,
                chunk.ownerId(), ownerName, null, null,
                -cost, economy.getBalance(chunk.ownerId()),
                null, null, 0, null,
                metadata("provider", chunk.providerId(), "dimension", chunk.dimension(),
                        "chunk", chunk.chunkX() + ", " + chunk.chunkZ(),
                        "forceload", Boolean.toString(forceload))));
    }

    private void logClaimRefund(ClaimedChunkInfo chunk, long refund, boolean forceload, String ownerName) {
        economy.logTransaction(new TransactionRecord(
                null, Instant.now(), TransactionType.CLAIM_REFUND,
                chunk.ownerId(), ownerName, null, null,
                refund, economy.getBalance(chunk.ownerId()),
                null, null, 0, null,
                metadata("provider", chunk.providerId(), "dimension", chunk.dimension(),
                        "chunk", chunk.chunkX() + ", " + chunk.chunkZ(),
                        "percent", Integer.toString(economy.getConfig().getClaimResellPercent()),
                        "forceload", Boolean.toString(forceload))));
    }

    private static String resolveOwnerName(MinecraftServer server, UUID owner) {
        class_3222 online = server.method_3760().method_14602(owner);
        if (online != null) {
            return online.method_5477().getString();
        }
        String cached = ServerCompat.cachedPlayerName(server, owner);
        // Falls back to the UUID text when no name is known, so logs and records always have a
        // non-blank name.
        return cached == null || cached.isBlank() ? owner.toString() : cached;
    }

    private static Map<String, String> metadata(String... values) {
        Map<String, String> metadata = new LinkedHashMap<>();
        // Values are read as key and value pairs. A trailing unpaired key is ignored, and a pair
        // with a null or blank side is skipped.
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] == null || values[i].isBlank() || values[i + 1] == null || values[i + 1].isBlank()) continue;
            metadata.put(values[i], values[i + 1]);
        }
        return metadata;
    }
}
