/*
 * Exercises the dashboard link, sync and draft commands through the host, and checks what the
 * dashboard side records: icons, transactions, acknowledged drafts and pending drafts. Replies
 * arrive on another thread, so each check polls through until rather than reading one output.
 * Until a link is made, status and sync refuse. The two tests that link start the host with the
 * "dashboard" option.
 */
package com.elrezo.economy.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dashboard jobs, run through the stand-in host beside the stand-in dashboard server. */
class DashboardTest {
    @TempDir
    Path dir;

    /** Runs the poll line until the output holds the expected text; the dashboard answers on another thread. */
    private static String until(Host h, String poll, String expected) throws InterruptedException {
        // Because out starts empty, the first poll always runs unless expected is itself empty.
        String out = "";
        // There are at most 500 polls 20 ms apart, so a reply that never comes fails the test
        // after roughly ten seconds plus the time the polls take.
        for (int i = 0; i < 500 && !out.contains(expected); i++) {
            Thread.sleep(20);
            out = h.run(poll);
        }
        // The assertion's message lambda needs an effectively final copy of out.
        String seen = out;
        assertTrue(out.contains(expected), () -> "missing '" + expected + "' in:\n" + seen);
        return out;
    }

    private static void link(Host h) throws InterruptedException {
        h.run("/eco dashboard link");
        // The poll line is empty; until passes once the output carries the link message naming the
        // dashboard URL and server-1.
        until(h, "", "Linked to the dashboard at " + h.dashboard().url() + " as server server-1.");
    }

    private Map<String, String> files(Path folder) throws Exception {
        // A TreeMap keyed by the path relative to folder, so two snapshots are equal only when the
        // same files hold the same text.
        Map<String, String> contents = new TreeMap<>();
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path p : paths.filter(Files::isRegularFile).toList()) {
                contents.put(folder.relativize(p).toString(), Files.readString(p));
            }
        }
        return contents;
    }

    @Test
    void unlinkedStatusSyncAndReload() throws Exception {
        try (Host h = Host.start(dir)) {
            String notLinked = "This server is not linked to a dashboard. Run /eco dashboard link first.";
            assertTrue(h.run("/eco dashboard status").contains(notLinked));
            assertTrue(h.run("/eco dashboard sync").contains(notLinked));
            String reload = h.run("/eco reload");
            assertTrue(reload.contains("MiguelEconomy configuration, shops, market, and orders reloaded."), reload);
            assertFalse(reload.contains("dashboard"), reload);
        }
    }

    @Test
    void linkThenIconsAndTransactionsAreSentOnce() throws Exception {
        try (Host h = Host.start(dir, "dashboard")) {
            link(h);
            // Right after linking, no sync has happened yet.
            assertTrue(h.run("/eco dashboard status").contains("as server server-1. Last sync: never."));
            h.run("join Alice");
            h.run("/eco give Alice 100");
            // After a tick, the dashboard has received three icons and the one transaction from
            // the $100 give.
            h.run("tick");
            until(h, "dashboard", "icons (3): migueleconomy:money, migueleconomy:shop_block_tier1, migueleconomy:shop_block_tier2");
            until(h, "dashboard", "transactions: 1\n");

            h.run("/eco give Alice 50");
            // A manual sync with no drafts waiting reports none; the second give's transaction
            // reaches the dashboard only after the next tick.
            h.run("/eco dashboard sync");
            until(h, "", "No new dashboard drafts.");
            h.run("tick");
            until(h, "dashboard", "transactions: 2\n");
            // Waiting past the successful poll and still seeing 2 shows that the first transaction
            // was not sent a second time.
            Thread.sleep(200);
            assertTrue(h.run("dashboard").contains("transactions: 2\n"));
            assertFalse(h.run("/eco dashboard status").contains("Last sync: never"));
        }
    }

    @Test
    void shopDraftIsAppliedAndAcknowledgedAndAnInvalidOneRefused() throws Exception {
        try (Host h = Host.start(dir, "dashboard")) {
            link(h);
            Path draft = dir.resolve("gems.json");
            Files.writeString(draft, "{\"categories\":[{\"id\":\"gems\",\"name\":\"Gems\",\"icon\":\"minecraft:diamond\",\"items\":"
                    + "[{\"item\":\"minecraft:diamond\",\"displayName\":\"Diamond\",\"buyPrice\":100,\"sellPrice\":50,"
                    + "\"quantity\":1,\"canBuy\":true,\"canSell\":true}]}]}");
            h.run("draft shop " + draft);
            h.run("/eco dashboard sync");
            until(h, "", "Dashboard draft applied and MiguelEconomy reloaded.");
            assertNotNull(MiguelEconomy.getShopService().getCategory("gems"));
            until(h, "dashboard", "acknowledged: shop@");
            // An empty pending list after the acknowledgement means the applied draft is no longer
            // waiting.
            assertTrue(h.run("dashboard").endsWith("pending drafts:\n"));

            Path config = dir.resolve("config/migueleconomymax");
            // Snapshot of every file under the config folder, to show the refused draft changes
            // none of them.
            Map<String, String> before = files(config);
            Files.writeString(draft, "{\"categories\":[]}");
            h.run("draft shop " + draft);
            h.run("/eco dashboard sync");
            until(h, "", "Dashboard shop draft refused: Shop draft must include at least one category");
            assertEquals(before, files(config));
            // The refused draft stays pending on the dashboard side.
            assertTrue(h.run("dashboard").contains("pending drafts: shop@"));
        }
    }
}
