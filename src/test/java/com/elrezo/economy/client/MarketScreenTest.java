/*
 * Drives /market in two ways: through its screens, where Ui.click and Ui.type find widgets by
 * label, and through market packets sent straight from the client. "local <name>" switches which
 * player the one client plays. The first test follows a listing through sale, a reprice that
 * breaks a stale confirmation, cancellation and reclaim. The second checks the limits set in
 * config.toml and the server's refusals of packets its rules forbid. It then makes a listing
 * expire by rewriting its createdAt in the saved listings file between two starts, and config.toml
 * stays in the same directory so the second start keeps those limits.
 */
package com.elrezo.economy.client;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.has;
import static com.elrezo.economy.client.Ui.type;

import com.elrezo.economy.market.MarketPackets;
import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /market: Alice lists, Bob (the local client in turn) buys; listing limits and expiry come from config.toml. */
class MarketScreenTest {
    @TempDir
    Path dir;

    @Test
    void listBuyRepriceCancelAndReclaim() throws Exception {
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "join Bob", "give Alice minecraft:stone 32", "Alice /market");
            click(h, "Create");
            click(h, "Stone");
            type(h, "Number", "16");
            type(h, "Amount", "50");
            // "Number" is the count and "Amount" the whole price, so the total for 16 items is
            // $50.
            has(h.run("screen"), "\"Total: $50\"");
            has(click(h, "List Item"), "[Alice] Listed 16x Stone for $50.");
            has(h.run("screen"), "\"Stone x16\"", "\"$50\"", "\"PRICE\"");
            // Alice still holds the other 16 Stone, and this command lists them for $30.
            has(h.run("Alice /market sell 30"), "[Alice] Listed 16x Stone for $30.");

            Ui.run(h, "local Bob", "Bob /market");
            has(h.run("screen"), "\"Seller: Alice\"", "\"$30\"", "\"$50\"");
            // The first BUY button is for the $30 listing, as the purchase below confirms.
            click(h, "BUY");
            has(click(h, "Confirm"), "[Bob] Bought 16x Stone from Alice for $30.");
            has(h.run("inv Bob"), "16 minecraft:stone");
            // The seller gets the full price: 1,000 + 30 = 1,030.
            has(h.run("Alice /balance"), "Your balance: $1,030");
            // Bob opens the confirmation for the $50 listing and leaves it open.
            click(h, "BUY");

            // Alice reprices while Bob's confirmation still shows $50.
            Ui.run(h, "local Alice", "Alice /market");
            click(h, "My Listings");
            click(h, "PRICE");
            type(h, "Amount", "40");
            has(click(h, "Save"), "[Alice] Repriced Stone to $40.");
            h.run("local Bob");
            // The server compares the price the client confirmed with the listing's current price
            // and refuses when they differ.
            has(click(h, "Confirm"), "[Bob] Market listing price changed. Please try again.");
            has(h.run("screen"), "\"$40\"");

            h.run("local Alice");
            click(h, "CANCEL");
            // Cancelling keeps the items on the server, not in the inventory, until they are
            // reclaimed.
            has(click(h, "Cancel"), "[Alice] Cancelled listing. Reclaim it from Returned Items.");
            click(h, "Returned");
            has(h.run("screen"), "\"Status: Cancelled\"");
            has(click(h, "RECLAIM"), "[Alice] Reclaimed 16x Stone.");
            has(h.run("inv Alice"), "16 minecraft:stone");
        }
    }

    @Test
    void listingLimitAndExpiryDaysFromConfig() throws Exception {
        String config = "market_max_listings_per_player = 1\nmarket_listing_expiration_days = 2\n";
        try (Host h = Ui.start(dir, config)) {
            Ui.run(h, "join Alice", "join Bob", "give Alice minecraft:stone 10");
            has(h.run("Alice /market sell 5 3"), "[Alice] Listed 3x Stone for $5.");
            has(h.run("Alice /market sell 5 3"), "[Alice] You have reached the market listing limit of 1.");
            // Only the first listing took items: 10 - 3 = 7.
            has(h.run("inv Alice"), "7 minecraft:stone");

            // A client can buy, cancel or reclaim only what the rules allow.
            String id = Ui.firstId(dir, "market_listings.json");
            // The client is still Alice's here.
            ClientPlayNetworking.send(new MarketPackets.MarketBuyRequestPayload(id, 5));
            has(h.run("tick"), "[Alice] You cannot buy your own market listing.");
            ClientPlayNetworking.send(new MarketPackets.MarketManageListingRequestPayload("reclaim", id, 0));
            // A listing still on sale cannot be reclaimed.
            has(h.run("tick"), "[Alice] Cancel this listing before reclaiming it.");
            Ui.run(h, "local Bob", "Bob /market");
            ClientPlayNetworking.send(new MarketPackets.MarketManageListingRequestPayload("cancel", id, 0));
            has(h.run("tick"), "[Bob] You can only cancel your own listings.");
        }
        // Three days later the listing has expired, so it no longer counts toward the limit.
        Path file = dir.resolve("config/migueleconomymax/data/market_listings.json");
        Files.writeString(file, Files.readString(file).replaceAll("\"createdAt\": \"[^\"]*\"",
                "\"createdAt\": \"" + Instant.now().minus(3, ChronoUnit.DAYS) + "\""));
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "Alice /market");
            click(h, "Returned");
            has(h.run("screen"), "\"Status: Expired\"");
            has(h.run("give Alice minecraft:stone 3"), "Gave");
            // The limit of 1 still applies, yet a new listing succeeds because the expired one no
            // longer counts. Alice holds 3 Stone, so 3 are listed.
            has(h.run("Alice /market sell 7"), "[Alice] Listed 3x Stone for $7.");
        }
    }
}
