/*
 * Tests the economy, daily reward and config services directly, without the host. It covers money
 * parsing, transfer limits, streak arithmetic, and how damaged data or config files are handled.
 * Each test builds its services on a fresh temporary folder, so the starting balance of 1,000 and
 * the default config come from initialize.
 */
package com.elrezo.economy.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrezo.economy.daily.DailyClaimStore;
import com.elrezo.economy.daily.DailyRewardService;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the economy jobs rest on, on the services themselves. */
class EconomyRulesTest {
    @TempDir
    Path dir;

    /**
     * After initialize, config.toml exists in dir (the config test reads it back), so services are
     * built through here before balances or config are used.
     */
    private EconomyService economy() throws IOException {
        EconomyService economy = new EconomyService();
        economy.initialize(dir);
        return economy;
    }

    @Test
    void truncatedDailyClaimsFileLoadsAsEmpty() throws IOException {
        UUID id = UUID.randomUUID();
        Path file = dir.resolve("daily_claims.json");
        // The JSON ends right after the first entry's comma, so it cannot parse.
        Files.writeString(file, "{\"claims\":{\"" + id + "\":{\"last_claim_day\":\"" + LocalDate.now() + "\",\"streak\":3},");
        DailyClaimStore store = new DailyClaimStore();
        store.setClaimsFile(file);
        store.load();
        // A file that fails to parse leaves the store with no entries, not with the part read
        // before the break.
        assertEquals(null, store.get(id));
    }

    @Test
    void moneyFormatParsing() {
        // The k and M suffixes scale the number, and commas are taken as grouping; 1.5k scales to
        // a whole 1,500 and is accepted, while bare 1.5 is refused as NOT_WHOLE.
        assertEquals(new MoneyFormat.ParseResult.Ok(1_500L), MoneyFormat.parse("1.5k"));
        assertEquals(new MoneyFormat.ParseResult.Ok(2_000_000L), MoneyFormat.parse("2M"));
        assertEquals(new MoneyFormat.ParseResult.Ok(1_000L), MoneyFormat.parse("1,000"));
        assertEquals(MoneyFormat.Error.NOT_WHOLE, ((MoneyFormat.ParseResult.Err) MoneyFormat.parse("1.5")).error());
        assertEquals(MoneyFormat.Error.MALFORMED, ((MoneyFormat.ParseResult.Err) MoneyFormat.parse("5x")).error());
        // This is Long.MAX_VALUE + 1, one past what a long holds.
        assertEquals(MoneyFormat.Error.OUT_OF_RANGE, ((MoneyFormat.ParseResult.Err) MoneyFormat.parse("9223372036854775808")).error());
    }

    @Test
    void transferLimitsAndOverflowLeaveBalancesUntouched() throws IOException {
        EconomyService economy = economy();
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // A zero amount is refused with the minimum-amount message.
        assertEquals("Amount must be at least 1.", economy.pay(a, "A", b, "B", 0).getMessage());
        // Setting B to Long.MAX_VALUE makes any further credit to B overflow.
        economy.set(a, "admin", b, "B", Long.MAX_VALUE);
        // Paying 1 would overflow B, so the pay is refused and A keeps its starting 1,000.
        assertEquals("Target balance would overflow.", economy.pay(a, "A", b, "B", 1).getMessage());
        assertFalse(economy.give(a, "admin", b, "B", 1).isSuccess());
        assertEquals(1_000L, economy.getBalance(a));
        assertEquals(Long.MAX_VALUE, economy.getBalance(b));
    }

    @Test
    void dailyStreakGrowsOnConsecutiveDaysUpToTheCap() throws IOException {
        UUID next = UUID.randomUUID();
        UUID gap = UUID.randomUUID();
        UUID capped = UUID.randomUUID();
        LocalDate today = LocalDate.now();
        Files.createDirectories(dir.resolve("data"));
        // Three players: one who claimed yesterday at streak 3, one whose last claim was two days
        // ago at streak 5, and one who claimed yesterday at streak 20.
        Files.writeString(dir.resolve("data/daily_claims.json"), "{\"version\":1,\"claims\":{"
                + row(next, today.minusDays(1), 3) + "," + row(gap, today.minusDays(2), 5) + "," + row(capped, today.minusDays(1), 20) + "}}");
        EconomyService economy = economy();
        DailyRewardService daily = new DailyRewardService();
        daily.initialize(dir, economy);

        DailyRewardService.ClaimResult result = daily.claim(next, "N");
        // A claim on the day after the last one extends the streak from 3 to 4 and pays 130, which
        // is the default 100 reward plus 30.
        assertEquals(4, result.streak());
        assertEquals(130L, result.total());
        // A missed day resets the streak to 1.
        assertEquals(1, daily.claim(gap, "G").streak());
        // Streak 21 pays only 160, so the streak part of the reward has a ceiling.
        assertEquals(160L, daily.claim(capped, "C").total());
        // The 130 is credited on top of the starting 1,000.
        assertEquals(1_130L, economy.getBalance(next));
    }

    private static String row(UUID id, LocalDate day, int streak) {
        return "\"" + id + "\":{\"last_claim_day\":\"" + day + "\",\"streak\":" + streak + "}";
    }

    @Test
    void configDefaultsAndReloadInPlace() throws IOException {
        EconomyService economy = economy();
        EconomyConfig config = economy.getConfig();
        assertEquals(1_000L, config.getStartingBalance());
        assertEquals(7, config.getMarketListingExpirationDays());
        assertFalse(config.isNpcCommandsEnabled());
        assertEquals(0, config.getDeathPenalty());

        Path file = dir.resolve("config.toml");
        String defaults = Files.readString(file);
        // Changing one line and reloading updates the same config object in place, so references
        // taken before the reload see the new value.
        Files.writeString(file, defaults.replace("daily_reward = 100", "daily_reward = 250"));
        economy.reload();
        assertSame(config, economy.getConfig());
        assertEquals(250L, config.getDailyReward());

        // A wrongly typed value makes reload throw and apply nothing, not even the valid
        // daily_reward line before it.
        Files.writeString(file, "daily_reward = 5\nrequest_timeout_seconds = \"soon\"\n");
        assertThrows(IOException.class, economy::reload);
        assertEquals(250L, config.getDailyReward());
        // 120 is the default timeout, which the failed reload leaves untouched.
        assertEquals(120, config.getRequestTimeoutSeconds());
    }
}
