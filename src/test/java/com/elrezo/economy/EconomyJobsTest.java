/*
 * Starts a Host on each test's own temporary directory and drives it with text commands: "join",
 * player-prefixed slash commands, console commands and "tick". Ui.has then expects each given text
 * somewhere in the printed output. config() and setConfig edit the config.toml that the first
 * start writes, and an edit takes effect only after "/eco reload" or a new start. The restart test
 * opens a second Host on the same directory, so it sees only what the first one persisted. Every
 * player starts at $1,000, and the balance arithmetic below builds on that.
 */
package com.elrezo.economy;

import static com.elrezo.economy.client.Ui.has;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The economy jobs of the core, each run through the stand-in host as a player or the console would. */
class EconomyJobsTest {
    @TempDir
    Path dir;

    private Path config() {
        // The first Host.start writes this file, so setConfig can only run once a host has
        // started.
        return dir.resolve("config/migueleconomymax/config.toml");
    }

    private void setConfig(String key, String value) throws Exception {
        String text = Files.readString(config());
        // With (?m), ^ and $ match at each line, so only a line that begins with exactly "key = "
        // is rewritten, and a key with no such line leaves the text unchanged. For example,
        // setConfig("request_timeout_seconds", "1") rewrites that whole line to
        // "request_timeout_seconds = 1".
        Files.writeString(config(), text.replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
    }

    @Test
    void firstStartWritesConfigAndReloadAppliesIt() throws Exception {
        try (Host h = Host.start(dir)) {
            // The defaults include the dollar symbol, and the first /balance below shows it.
            assertTrue(Files.readString(config()).contains("currency_symbol = \"$\""));
            h.run("join Alice");
            has(h.run("Alice /balance"), "[Alice] Your balance: $1,000");
            // The value keeps its quotes because it is a TOML string.
            setConfig("currency_symbol", "\"€\"");
            has(h.run("/eco reload"), "MiguelEconomy configuration, shops, market, and orders reloaded.");
            // Only the symbol changes after the reload, and the amount stays 1,000.
            has(h.run("Alice /balance"), "Your balance: €1,000");
        }
    }

    @Test
    void payBaltopAdminMoneyAndHistory() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("join Bob");
            // One command prints a line for each side, and each line is tagged with the player who
            // sees it.
            has(h.run("Alice /pay Bob 250"), "[Alice] Sent $250 to Bob.", "[Bob] Received $250 from Alice.");
            has(h.run("Alice /pay Alice 5"), "You cannot pay yourself.");
            // After the first payment Alice has 1,000 - 250 = 750, so "1k" (1,000) is more than
            // she holds.
            has(h.run("Alice /pay Bob 1k"), "You do not have enough coins.");
            has(h.run("Alice /pay Bob 0"), "Amount must be at least 1.");
            // The list runs from the highest balance down: Bob has 1,000 + 250 = 1,250 and Alice
            // 750.
            has(h.run("/baltop"), "1. Bob - $1,250", "2. Alice - $750");

            // "1.5k" gives 1,500, which takes Alice from 750 to 2,250.
            has(h.run("/eco give Alice 1.5k"), "Gave $1,500 to Alice.", "[Alice] You received $1,500 from an administrator.");
            has(h.run("/eco take Alice 50"), "Took $50 from Alice.");
            // Alice holds 2,250 - 50 = 2,200, and "1m" is more than that, so the take is refused
            // and her balance is untouched.
            has(h.run("/eco take Alice 1m"), "Alice does not have enough coins.");
            has(h.run("/eco set Bob 10"), "Set Bob's balance to $10.");
            // A reset restores the $1,000 starting balance, not zero.
            has(h.run("/eco reset Bob"), "Reset Bob's balance to $1,000.");
            // These three small grants add three more admin entries to Alice's history, and they
            // push the payment back to page 2.
            for (int i = 0; i < 3; i++) {
                h.run("/eco give Alice 1");
            }
            // 2,200 + 3 × 1 = 2,203.
            has(h.run("Alice /balance"), "Your balance: $2,203");
            // The "pay" filter leaves only the single payment, so that view has one page.
            has(h.run("Alice /transactions pay"), "Pay transactions 1/1", "PAY -$250 To Bob");
            String page2 = h.run("Alice /transactions page 2");
            // The unfiltered list puts the payment on page 2 and no admin entry with it, which
            // shows the list runs newest first.
            has(page2, "Recent transactions 2/2", "PAY -$250 To Bob");
            assertFalse(page2.contains("Admin"));
        }
    }

    @Test
    void dailyRewardOncePerDay() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // The first claim pays $100 and starts the streak at 1.
            has(h.run("Alice /daily"), "Daily reward claimed: $100 (day 1 streak)");
            has(h.run("Alice /daily"), "You already claimed your daily reward. Next reward in ");
            // 1,000 + 100 from the one claim that went through.
            has(h.run("Alice /balance"), "$1,100");
        }
    }

    @Test
    void requestsAreAcceptedDeniedOrExpire() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("join Bob");
            h.run("join Carol");
            String asked = h.run("Alice /request Bob 100 lunch");
            // With the default timeout the expiry is shown as 2m.
            has(asked, "[Alice] Requested $100 from Bob. It expires in 2m.",
                    "[Bob] Alice is requesting $100 from you.", "[Bob] Reason: lunch");
            // The accept command comes from Bob's chat button in the request output and moves $100
            // from Bob to Alice.
            has(h.run("Bob " + button(asked, "accept")), "[Bob] Paid $100 to Alice.",
                    "[Alice] Bob accepted your payment request and paid $100.");
            // A denial moves no money.
            has(h.run("Carol " + button(h.run("Alice /request Carol 30"), "deny")), "[Carol] Denied Alice's request for $30.");
            has(h.run("Alice /request Alice 5"), "You cannot request money from yourself.");

            // This request is made while the default timeout is still in force.
            h.run("Carol /request Bob 40");
            setConfig("request_timeout_seconds", "1");
            h.run("/eco reload");
            // Expiry is judged on wall-clock time, so the test really waits past the new
            // one-second timeout. The request made before the reload still expires, so the
            // reloaded timeout applies to it.
            Thread.sleep(1_100);
            // The ticks give the server the chance to sweep out the expired request, and both
            // sides get a message.
            has(h.run("tick 20"), "[Carol] Your payment request to Bob for $40 expired.", "[Bob] Carol's payment request for $40 expired.");
            // Alice has 1,000 + 100 from the accepted request. The denied and expired requests
            // changed nothing.
            has(h.run("Alice /balance"), "$1,100");
            has(h.run("Bob /balance"), "$900");
        }
    }

    @Test
    void addonsAndMoneyItems() throws Exception {
        try (Host h = Host.start(dir)) {
            // The host loads no addon mods.
            has(h.run("/eco addons"), "No addons detected.");
            h.run("join Alice");
            // The last two arguments are the value of each item and the count.
            has(h.run("/eco moneyitem Alice 500 2"), "Gave 2x Money Item ($500 each) to Alice.");
            has(h.run("tooltip Alice"), "Value: $500");
            has(h.run("use Alice"), "[Alice] Redeemed $500.");
            h.run("use Alice");
            // Two redeemed items: 1,000 + 500 + 500 = 2,000.
            has(h.run("Alice /balance"), "$2,000");
            // A plain money item given directly carries no value, so using it is refused.
            h.run("give Alice migueleconomy:money");
            has(h.run("use Alice"), "This money item has no value.");
            has(h.run("creative"), "migueleconomy:money", "migueleconomy:shop_block_tier1", "migueleconomy:shop_block_tier2");
        }
    }

    @Test
    void deathPenaltyTakesItsShare() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // A penalty of 10 on a $1,000 balance costs 100 coins, which is a 10% share.
            setConfig("death_penalty", "10");
            h.run("/eco reload");
            has(h.run("die Alice"), "[Alice] You lost 100 coins due to death penalty.");
            setConfig("death_penalty", "0");
            h.run("/eco reload");
            // A penalty of 0 takes nothing and prints no loss message.
            assertFalse(h.run("die Alice").contains("You lost"));
            // Only the first death cost anything: 1,000 - 100 = 900.
            has(h.run("Alice /balance"), "$900");
        }
    }

    @Test
    void balancesHistoryAndDailyClaimsSurviveARestart() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // Together with the daily reward this gives 1,000 + 234 + 100 = 1,334 before the host
            // closes.
            h.run("/eco give Alice 234");
            h.run("Alice /daily");
        }
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            // A new host on the same directory reads back the balance saved by the first one.
            has(h.run("Alice /balance"), "$1,334");
            has(h.run("Alice /transactions"), "Daily reward (day 1 streak)", "Admin added funds");
            // The claim time saved by the first run still blocks a second claim.
            has(h.run("Alice /daily"), "You already claimed your daily reward.");
        }
    }

    /** The command a request's chat button runs, printed after it as "[Accept] (/request accept <id>)". */
    private static String button(String out, String action) {
        // Captures the command inside the parentheses. \S+ backtracks so that the closing
        // parenthesis stays outside group 1.
        Matcher m = Pattern.compile("\\((/request " + action + " \\S+)\\)").matcher(out);
        // The whole output is the failure message, so a missing button shows what was printed
        // instead.
        assertTrue(m.find(), out);
        return m.group(1);
    }
}
