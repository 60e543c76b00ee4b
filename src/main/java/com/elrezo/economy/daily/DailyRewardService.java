package com.elrezo.economy.daily;

import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Owns the daily-reward "can they claim right now?" decision and, on a successful claim, the
 * payout through {@link EconomyService}.
 *
 * <p>Claim model: a player may collect once per {@linkplain ZoneId system-local} calendar day.
 * The streak advances when they collect on the day immediately after their last collection and
 * resets to 1 once they miss a day. The {@link #nextStreak} and {@link #streakBonus} helpers
 * carry the streak rules.
 */
public class DailyRewardService {

    /** Outcome classified for the command layer. */
    public enum Status {
        SUCCESS, DISABLED, ALREADY_CLAIMED, FAILED
    }

    /**
     * Result of {@link #claim}. On {@link Status#SUCCESS}, {@link #total} is what was paid,
     * {@link #base} + {@link #bonus} is its breakdown, and {@link #streak} is the new consecutive
     * day count. On {@link Status#ALREADY_CLAIMED}, {@link #secondsUntilReset} counts to the next
     * local midnight. On {@link Status#FAILED}, {@link #message} explains the problem.
     */
    public record ClaimResult(Status status, long total, long base, long bonus, int streak,
                              long secondsUntilReset, String message) {
        public boolean isSuccess() {
            return status == Status.SUCCESS;
        }
    }

    /**
     * A defensive cap so a hand-edited, absurdly long claims file can't overflow the streak
     * counter. ~2700 years of consecutive daily logins is plenty.
     */
    private static final int MAX_TRACKED_STREAK = 1_000_000;

    private final DailyClaimStore store = new DailyClaimStore();

    private EconomyService economyService;

    /** Loads persisted claim state. A corrupt file is tolerated (see {@link DailyClaimStore}). */
    public void initialize(Path modConfigDir, EconomyService economyService) {
        this.economyService = economyService;

        Path dataDir = modConfigDir.resolve("data");
        store.setClaimsFile(dataDir.resolve("daily_claims.json"));

        try {
            store.load();
        } catch (IOException e) {
            // Non-fatal by design: a lost claims file at worst lets someone claim once today that
            // they already had today. A corrupt JSON parse is also swallowed inside load().
            System.err.println("[MiguelEconomy] Failed to load daily claims: " + e.getMessage());
        }
    }

    public void save() {
        store.saveQuietly();
    }

    /**
     * Attempts the player's daily claim. On success the claim is recorded and the (base + bonus)
     * total is credited; on {@link Status#ALREADY_CLAIMED} nothing is paid and the result carries
     * the seconds until the next claim window opens.
     */
    public ClaimResult claim(UUID playerId, String playerName) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isDailyEnabled()) {
            return new ClaimResult(Status.DISABLED, 0, 0, 0, 0, 0, "Daily rewards are disabled on this server.");
        }

        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        DailyClaimStore.ClaimState previous = store.get(playerId);

        // Blocks any claim on the same day or on an earlier day, so a clock moved backwards cannot
        // pay twice.
        if (previous != null && !today.isAfter(previous.lastClaimDay())) {
            return new ClaimResult(Status.ALREADY_CLAIMED, 0, 0, 0, previous.streak(),
                    secondsUntilNextDay(zone), "You already claimed your daily reward today.");
        }

        // The streak is computed before the payout checks, so a refused payout never alters the
        // stored streak.
        int streak = nextStreak(config, previous, today);
        long base = config.getDailyReward();
        long bonus = streakBonus(config, streak);

        // Guard against a misconfigured oversized reward overflowing the payout and granting a
        // negative amount.
        if (bonus < 0 || base > Long.MAX_VALUE - bonus) {
            return new ClaimResult(Status.FAILED, 0, 0, 0, 0, 0,
                    "This server's daily reward is configured too large to pay out. Ask an administrator to lower daily_reward or daily_streak_bonus.");
        }
        long total = base + bonus;
        // A zero or negative configured base with no bonus is reported as disabled rather than
        // paying nothing.
        if (total < 1) {
            return new ClaimResult(Status.DISABLED, 0, 0, 0, 0, 0, "This server's daily reward is set to 0.");
        }

        // Record and persist the claim before crediting the balance, so a repeated claim can't
        // re-pay the same day.
        store.put(playerId, today, streak);
        try {
            store.save();
        } catch (IOException e) {
            // Roll the record back so an unpaid claim does not lock the player out, then DO NOT
            // credit (never grant value we could not durably record). Nothing was paid.
            store.restore(playerId, previous);
            System.err.println("[MiguelEconomy] Failed to save daily claims: " + e.getMessage());
            return new ClaimResult(Status.FAILED, 0, 0, 0, 0, 0, "Failed to record your daily reward. Try again.");
        }

        EconomyService.EconomyResult result = economyService.deposit(playerId, playerName, total);
        if (!result.isSuccess()) {
            // The deposit was refused: undo the unpaid claim so the player is not locked out of
            // today's reward. Nothing was paid; persist the revert.
            store.restore(playerId, previous);
            // Only a quiet save is possible here; if it fails, memory is reverted but the file may
            // still show today's claim until the next successful save.
            store.saveQuietly();
            return new ClaimResult(Status.FAILED, 0, 0, 0, 0, 0, result.getMessage());
        }

        economyService.logTransaction(new TransactionRecord(
                null, Instant.now(), TransactionType.DAILY_REWARD,
                playerId, playerName, null, null,
                total, economyService.getBalance(playerId), null,
                null, 0, null, metadata(streak, base, bonus)));

        return new ClaimResult(Status.SUCCESS, total, base, bonus, streak, 0, null);
    }

    /**
     * Streak rule. With the streak feature off, or no prior claim, the streak is 1. Collecting on
     * {@code last_claim_day + 1} extends the run (capped at {@link #MAX_TRACKED_STREAK}); any
     * other day resets it to 1.
     */
    private static int nextStreak(EconomyConfig config, DailyClaimStore.ClaimState previous, LocalDate today) {
        if (!config.isDailyStreakEnabled() || previous == null) {
            return 1;
        }
        // Only exactly the next day extends the run; a gap of two or more days resets it to 1.
        if (previous.lastClaimDay().plusDays(1).equals(today)) {
            return Math.min(previous.streak() + 1, MAX_TRACKED_STREAK);
        }
        return 1;
    }

    /**
     * Bonus for the streak. The day-1 collection pays only the base reward, so the bonus grows by
     * the configured per-day streak bonus for each consecutive day while the feature is on. When
     * the configured max days is positive the gain tops out at that many days.
     * {@code streak == 1} always yields 0.
     *
     * <p>Returns {@code -1} on {@link ArithmeticException} (overflow) so the caller can refuse the
     * operation instead of paying a wrapped, negative amount.
     */
    private static long streakBonus(EconomyConfig config, int streak) {
        if (!config.isDailyStreakEnabled()) {
            return 0;
        }
        long perDay = config.getDailyStreakBonus();
        if (perDay <= 0) {
            return 0;
        }
        int maxDays = config.getDailyStreakMaxDays();
        // Example: perDay 10, maxDays 7, streak 9 counts 7 days, minus day one gives 6 bonus days
        // and a bonus of 60. With maxDays 0 or less there is no cap.
        int countedDays = maxDays > 0 ? Math.min(streak, maxDays) : streak;
        // The floor of 0 keeps the bonus from going negative for a streak below 1.
        long bonusDays = Math.max(0, countedDays - 1);
        try {
            return Math.multiplyExact(perDay, bonusDays);
        } catch (ArithmeticException e) {
            return -1;
        }
    }

    /** Seconds from now until the next local midnight in {@code zone} (never negative). */
    private static long secondsUntilNextDay(ZoneId zone) {
        LocalDateTime now = LocalDateTime.now(zone);
        LocalDateTime nextMidnight = now.toLocalDate().plusDays(1).atStartOfDay();
        // The floor covers an edge where now is taken after midnight has already passed.
        return Math.max(0, Duration.between(now, nextMidnight).getSeconds());
    }

    private static Map<String, String> metadata(int streak, long base, long bonus) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("streak", Integer.toString(streak));
        metadata.put("base", Long.toString(base));
        // A zero bonus is left out of the metadata rather than written as "0".
        if (bonus > 0) {
            metadata.put("bonus", Long.toString(bonus));
        }
        return metadata;
    }
}
