/*
 * Checks that shop prices, market listings, orders and balances carry over between two host starts
 * on the same run folder. It also checks that listings and orders files that fail to parse are
 * left exactly as written. Each test gets a fresh temporary folder: the first run acts as a
 * player, and the second reopens the screens and reads them.
 */
package com.elrezo.economy.client;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.has;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the shop, market and orders screens show comes back after a stop and a restart. */
class ScreensRestartTest {
    @TempDir
    Path dir;

    @Test
    void pricesListingsOrdersAndBalancesSurviveARestart() throws Exception {
        Ui.dynamicShop(dir);
        // The first run creates one of each kind of saved state: a listing of the 8 stone at $10,
        // one Iron bought at the base $100, and an order for 3 stone at $2.
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "give Alice minecraft:stone 8", "Alice /market sell 10", "Alice /shop");
            has(click(h, "BUY"), "Bought 1x Iron for $100.");
            h.run("Alice /orders");
            has(Ui.createOrder(h, "Stone", 3, "2"), "Created order for 3x Stone at $2 each.");
        }
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "Alice /shop");
            // $894 is the starting $1,000 less the $100 Iron and less $6 for the 3 x $2 order;
            // $110 is the Iron price after that one buy.
            has(h.run("screen"), "\"$110\"", "\"$894\"");
            h.run("Alice /market");
            click(h, "My Listings");
            has(h.run("screen"), "\"Stone x8\"", "\"$10\"");
            h.run("Alice /orders");
            click(h, "My Orders");
            has(h.run("screen"), "\"0/3\"", "\"$2/u\"");
        }
    }

    @Test
    void aDamagedListingsOrOrdersFileIsNeverSavedOver() throws Exception {
        // Both files stop partway through their array, so neither can parse.
        Path listings = Ui.dataFile(dir, "market_listings.json", "{\"listings\": [");
        Path orders = Ui.dataFile(dir, "player_orders.json", "{\"orders\": [");
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "give Alice minecraft:stone 8", "Alice /market sell 10", "Alice /orders");
            has(h.run("Alice /market sell 10"), "Failed to save market listing: Invalid market_listings.json");
            has(h.run("Alice /orders"), "Failed to load player orders: Invalid player_orders.json");
        }
        // After the host has stopped, both files still hold exactly the damaged text, so neither
        // the failed sell nor the shutdown wrote over them.
        assertEquals("{\"listings\": [", Files.readString(listings));
        assertEquals("{\"orders\": [", Files.readString(orders));
    }
}
