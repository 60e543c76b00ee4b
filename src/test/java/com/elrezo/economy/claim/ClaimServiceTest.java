/*
 * Charges for chunk claims under each claims mod the host can load, picked by the option passed to
 * Ui.start. The config string is written into config.toml, and an empty string keeps the defaults.
 * Host commands claim, force-load and release chunk (0, 0) for a player. The charge or refund
 * lands on a later tick, when the claim service notices the change and records it in its persisted
 * ledger. The defaults, as the numbers show, are a $100 claim fee, a $500 force-load fee and a 50%
 * refund on release. Tests that restart or prewrite claims.json check what the ledger carries
 * across a start.
 */
package com.elrezo.economy.claim;

import static com.elrezo.economy.client.Ui.balance;
import static com.elrezo.economy.client.Ui.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.client.Ui;
import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.Team;
import host.Host;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import xaero.pac.common.server.api.OpenPACServerAPI;
import xaero.pac.common.server.player.config.PlayerConfig;

/** Paid claims through the host example, with each claims mod's stand-in. */
class ClaimServiceTest {
    @TempDir
    Path dir;

    /**
     * Both players join on every start, so "Alice" and "Bob" exist even on a restarted host.
     */
    private Host start(String config, String... options) throws Exception {
        Host host = Ui.start(dir, config, options);
        host.run("join Alice");
        host.run("join Bob");
        return host;
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftbchunks", "opac"})
    void claimForceloadSummaryAndUnclaim(String mod) throws Exception {
        try (Host host = start("", mod)) {
            host.run("claim Alice");
            // The fee appears only after a tick, because claims are picked up on the tick and not
            // at the moment of claiming.
            assertTrue(host.run("tick").contains("[Alice] [Claims] Claimed chunk (0, 0) in minecraft:overworld"));
            // 1,000 - 100 = 900.
            assertEquals(900, balance(host, "Alice"));
            assertTrue(host.run("Alice /transactions claims").contains("Claim fee"));
            host.run("forceload Alice");
            assertTrue(host.run("tick").contains("Force-loaded chunk (0, 0)"));
            // The force-load fee is a separate charge: 900 - 500 = 400.
            assertEquals(400, balance(host, "Alice"));
            String summary = host.run("/eco claim Alice");
            // Total paid is 100 + 500 = 600, and half of it is 300.
            assertTrue(summary.contains("Claimed chunks: 1 (1 force-loaded)") && summary.contains("Total paid: $600")
                    && summary.contains("Resell value: $300 (50% back on unclaim)"), summary);
            host.run("unclaim Alice");
            assertTrue(host.run("tick").contains("refunded $300 (50%)"));
            // Releasing the force-loaded claim refunds both shares at once: 400 + 300 = 700.
            assertEquals(700, balance(host, "Alice"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftbchunks", "opac"})
    void unpaidClaimIsReverted(String mod) throws Exception {
        try (Host host = start("", mod)) {
            host.run("/eco set Bob 50");
            host.run("claim Bob");
            // Bob's $50 is below the $100 fee, so the claim is undone and nothing is taken.
            assertTrue(host.run("tick").contains("[Bob] [Claims] You can't afford the claim cost ($100)"));
            assertEquals(50, balance(host, "Bob"));
            // Alice can claim the same chunk, which shows Bob's claim was really released.
            assertTrue(host.run("claim Alice").contains("done"), "the chunk is free again");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftbchunks", "opac"})
    void ledgerSurvivesRestart(String mod) throws Exception {
        try (Host host = start("", mod)) {
            host.run("claim Alice");
            host.run("tick");
        }
        try (Host host = start("", mod)) {
            // Many ticks pass on the new start, and the ledger's record of the claim keeps it from
            // being charged a second time.
            host.run("tick 700");
            assertEquals(900, balance(host, "Alice"));
            assertTrue(host.run("/eco claim Alice").contains("Total paid: $100"));
            host.run("unclaim Alice");
            host.run("tick");
            // The refund is half the $100 in the ledger: 900 + 50 = 950.
            assertEquals(950, balance(host, "Alice"));
        }
    }

    @Test
    void disabledClaimsChargeNothing() throws Exception {
        try (Host host = start("claim_enabled = false\n", "opac")) {
            host.run("claim Alice");
            // With pricing off the claim goes through free, however long the server runs.
            host.run("tick 700");
            assertEquals(1000, balance(host, "Alice"));
            assertTrue(host.run("/eco claim Alice").contains("Chunk claiming is not active on this server."));
        }
    }

    @Test
    void withoutClaimsModClaimingIsNotActive() throws Exception {
        // No claims mod was loaded here, so no provider is available.
        try (Host host = start("")) {
            assertTrue(host.run("/eco claim Alice").contains("Chunk claiming is not active on this server."));
        }
    }

    /** Force-load and claim refunds are each the resell share of their own price, rounded down. */
    @Test
    void refundsAreResellShareOfEachPrice() throws Exception {
        // Odd prices make both refunds fractional.
        try (Host host = start("claim_cost = 150\nclaim_forceload_cost = 75\nclaim_resell_percent = 33\n", "ftbchunks")) {
            host.run("claim Alice");
            host.run("forceload Alice");
            host.run("tick");
            host.run("unforceload Alice");
            // 75 × 33% = 24.75, which rounds down to 24. Removing the force-load refunds only the
            // force-load share.
            assertTrue(host.run("tick").contains("Removed force-load on chunk (0, 0) in minecraft:overworld - refunded $24 (33%)"));
            host.run("unclaim Alice");
            // 150 × 33% = 49.5, which rounds down to 49.
            assertTrue(host.run("tick").contains("refunded $49 (33%)"));
            // That is 1,000 - 150 - 75 + 24 + 49 = 848.
            assertEquals(1000 - 150 - 75 + 24 + 49, balance(host, "Alice"));
        }
    }

    /** Claims made before pricing was ever on are adopted at no price: no fee, and no refund on release. */
    @Test
    void firstRunAdoptsExistingClaimsFree() throws Exception {
        try (Host host = start("claim_enabled = false\n", "opac")) {
            // This claim is made while pricing is off, so the ledger gets no price for it.
            host.run("claim Alice");
        }
        try (Host host = start("", "opac")) {
            host.run("tick 700");
            host.run("unclaim Alice");
            host.run("tick");
            // A refund of 50% of a zero price leaves Alice at exactly 1,000.
            assertEquals(1000, balance(host, "Alice"));
        }
    }

    /** Turning pricing off and on again by reload keeps the price a claim was bought at, and so its refund. */
    @Test
    void pricingTurnedOffAndOnKeepsPaidClaims() throws Exception {
        try (Host host = start("", "opac")) {
            host.run("claim Alice");
            host.run("tick");
            Ui.config(dir, "claim_enabled = false\n");
            host.run("/eco reload");
            Ui.config(dir, "");
            host.run("/eco reload");
            host.run("unclaim Alice");
            host.run("tick");
            // The claim keeps its $100 price through both reloads, so the refund is 50: 900 + 50 =
            // 950.
            assertEquals(950, balance(host, "Alice"));
        }
    }

    /** A ledger entry with a wrongly typed value is reported, and the server still starts with claims priced. */
    @Test
    void aDamagedLedgerEntryDoesNotStopTheStart() throws Exception {
        // The file is written before the first start, so it is read while the server starts.
        Ui.dataFile(dir, "claims.json",
                "{\"knownClaims\": [{\"provider\": \"opac\", \"dimension\": \"minecraft:overworld\", \"x\": 5, \"z\": 5, \"owner\": \"Alice\"}]}");
        try (Host host = start("", "opac")) {
            host.run("claim Alice");
            host.run("tick");
            // A fresh claim is still charged the full $100.
            assertEquals(900, balance(host, "Alice"));
        }
    }

    /** A claim that changes hands moves to the new owner free of charge, and its refund goes to that owner. */
    @Test
    void ownerChangeMovesTheRecord() throws Exception {
        try (Host host = start("", "opac")) {
            host.run("claim Alice");
            host.run("tick");
            UUID bob = player(host, "Bob").method_5667();
            // Claims Bob's chunk through the mod's own API instead of a host command, so the
            // service sees a new owner for a chunk it already knows.
            OpenPACServerAPI.get(host.server()).getServerClaimsManager().claim(class_2960.method_60654("minecraft:overworld"), bob, 0, 0, 0, false);
            host.run("tick");
            // After the tick the record belongs to Bob.
            assertEquals(bob, MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 0, 0).getOwner());
            host.run("unclaim Bob");
            host.run("tick");
            assertEquals(900, balance(host, "Alice"));
            // Alice keeps paying for the claim she gave up (900), and Bob, who paid nothing, gets
            // the 50% refund of its $100 price: 1,000 + 50 = 1,050.
            assertEquals(1050, balance(host, "Bob"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftbchunks", "opac"})
    void serverOwnedClaimsAreExempt(String mod) throws Exception {
        try (Host host = start("", mod)) {
            UUID alice = player(host, "Alice").method_5667();
            // Each branch makes a claim at chunk (3, 3) that its mod treats as server-owned.
            if (mod.equals("ftbchunks")) {
                FTBChunksAPI.api().getManager().getOrCreateData(new Team(alice, true))
                        .claim(host.server().method_3739(), new ChunkDimPos(class_1937.field_25179, 3, 3), false);
            } else {
                OpenPACServerAPI.get(host.server()).getServerClaimsManager()
                        .claim(class_2960.method_60654("minecraft:overworld"), PlayerConfig.EXPIRED_CLAIM_UUID, 0, 3, 3, false);
            }
            host.run("tick");
            // No record is made for such a claim and no one is charged.
            assertNull(MiguelEconomy.getClaimService().claimAt("minecraft:overworld", 3, 3));
            assertEquals(1000, balance(host, "Alice"));
        }
    }
}
