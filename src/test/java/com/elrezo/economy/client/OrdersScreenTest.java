/*
 * Drives /orders, where a buyer reserves money for the items they want and other players fill
 * orders from their inventories. The first test covers the creation tax, a partial fill,
 * cancelling with a refund that depends on whether anything was filled, and claiming the delivered
 * items. The second checks the quantity, price and concurrent-order limits read from config.toml.
 * Ui.createOrder fills and submits the create form, and balances start at $1,000.
 */
package com.elrezo.economy.client;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.createOrder;
import static com.elrezo.economy.client.Ui.has;
import static com.elrezo.economy.client.Ui.type;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /orders: Alice orders Stone, Bob (the local client in turn) fills part; the 5% creation tax is on from the first order. */
class OrdersScreenTest {
    @TempDir
    Path dir;

    @Test
    void createFulfilClaimAndCancel() throws Exception {
        // A tax-free allowance of 0 makes even the first order pay tax.
        try (Host h = Ui.start(dir, "orders_tax_enabled = true\norders_tax_free_listing = 0\n")) {
            Ui.run(h, "join Alice", "join Bob", "Alice /orders");
            // 10 × $5 = $50 is reserved, and 5% of it is 2.5, which rounds down to $2.
            has(createOrder(h, "Stone", 10, "5"), "[Alice] Created order for 10x Stone at $5 each. Reserved $50 plus $2 tax.");
            // 4 × $10 = $40 is reserved, plus 5% of it, $2.
            has(createOrder(h, "Stone", 4, "10"), "Reserved $40 plus $2 tax.");
            // 1,000 - 52 - 42 = 906.
            has(h.run("Alice /balance"), "Your balance: $906");

            Ui.run(h, "local Bob", "give Bob minecraft:stone 4", "Bob /orders");
            has(h.run("screen"), "\"Buyer: Alice\"", "\"0/10\"", "\"$5/u\"");
            // Index 1 picks the second FILL button, the $5 order, as the result shows.
            click(h, "FILL", 1);
            has(click(h, "Confirm"), "[Bob] Fulfilled 4x Stone for $20.");
            // 4 × $5 = $20 is paid at once: 1,000 + 20 = 1,020.
            has(h.run("Bob /balance"), "Your balance: $1,020");

            Ui.run(h, "local Alice", "Alice /orders");
            click(h, "My Orders");
            has(h.run("screen"), "\"Ready: 4 | Needed: 6\"");
            click(h, "CANCEL", 1);
            // Only the 6 unfilled units are refunded, 6 × $5 = $30. The tax stays paid because
            // part of the order was filled.
            has(click(h, "Cancel"), "[Alice] Cancelled order and refunded $30. Creation tax was not refunded because the order was already fulfilled.");
            String cancelled = h.run("screen");
            has(cancelled, "\"Ready: 4 | Needed: 0\"");
            // Checks the colour of the Cancelled status label.
            assertTrue(cancelled.matches("(?s).*text \"Cancelled\" @\\d+,\\d+ \\d+x9 #C9A77A\n.*"), cancelled);
            has(click(h, "CLAIM"), "[Alice] Claimed 4x Stone.");
            has(h.run("inv Alice"), "4 minecraft:stone");
            // The order left in the file is the untouched $10 one. Its whole $40 reservation comes
            // back with the $2 tax.
            has(h.run("Alice /order cancel " + Ui.firstId(dir, "player_orders.json")), "[Alice] Cancelled untouched order and refunded $42 including $2 tax.");
            // 906 + 30 + 42 = 978.
            has(h.run("Alice /balance"), "Your balance: $978");
        }
    }

    @Test
    void quantityPriceAndOrderLimitsFromConfig() throws Exception {
        String config = "orders_max_quantity_per_order = 5\norders_max_price_per_item = 100\norders_max_concurrent_orders_per_player = 1\n";
        try (Host h = Ui.start(dir, config)) {
            Ui.run(h, "join Alice", "Alice /orders");
            // 6 is above the configured maximum of 5.
            has(createOrder(h, "Stone", 6, "5"), "[Alice] Quantity cannot exceed 5.");
            type(h, "Quantity", "5");
            type(h, "Price", "101");
            click(h, "Create");
            h.run("key 256");
            // 101 is above the configured maximum price of 100.
            has(h.run("screen"), "\"101\" is out of range. Price per item must be between $1");
            // The reservation is 5 × $100 = $500. No tax is added because this config does not
            // enable it.
            has(createOrder(h, "Stone", 5, "100"), "[Alice] Created order for 5x Stone at $100 each. Reserved $500.");
            has(createOrder(h, "Stone", 1, "1"), "[Alice] You have reached the active order limit of 1.");
            // 1,000 - 500 = 500.
            has(h.run("Alice /balance"), "Your balance: $500");
        }
    }
}
