/*
 * Drives the /shop screen by clicking its text targets. It buys and sells from the shop written on
 * first start, and has a buy refused when the balance cannot pay. It then tests a dynamic Iron
 * entry whose price rises with each trade, and which refuses a buy made at a price another player
 * has since moved.
 */
package com.elrezo.economy.client;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.find;
import static com.elrezo.economy.client.Ui.has;
import static org.junit.jupiter.api.Assertions.assertFalse;

import host.Host;
import java.nio.file.Path;
import java.util.regex.Matcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /shop: the starter shop the program writes, and a dynamic entry of a shop file. */
class ShopScreenTest {
    @TempDir
    Path dir;

    @Test
    void starterShopBuysSellsAndRefusesWhatTheBalanceCannotPay() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("Alice /shop");
            has(h.run("screen"), "\"Stone\"", "\"Oak Log\"", "\"$2\"", "\"$8\"", "\"$1,000\"");
            click(h, "All Categories");
            has(h.run("screen"), "\"Select Category\"", "\"Blocks\"");
            h.run("key 256");

            // Buying 64 stone at $2 takes the balance from $1,000 to $998, and selling the same 64
            // back pays $1 and leaves no stone in the inventory.
            has(click(h, "BUY"), "[Alice] Bought 64x Stone for $2.");
            has(h.run("inv Alice"), "64 minecraft:stone");
            has(h.run("screen"), "\"$998\"", "\"Own 64\"");
            has(click(h, "SELL"), "[Alice] Sold 64x Stone for $1.");
            assertFalse(h.run("inv Alice").contains("stone"));

            h.run("/eco set Alice 5");
            // The second BUY target is the $8 entry, which a $5 balance cannot pay, and the
            // refusal leaves the balance at $5.
            has(click(h, "BUY", 1), "[Alice] Insufficient coins. You need $8.");
            has(h.run("Alice /balance"), "Your balance: $5");
        }
    }

    @Test
    void dynamicEntryMovesItsPriceKeepsHistoryAndRefusesAStalePrice() throws Exception {
        Ui.dynamicShop(dir);
        // A prices file with a wrongly typed value is reported, and prices start from the base.
        Ui.dataFile(dir, "shop_prices.json", "{\"items\": {\"ores:iron\": {\"pressure\": \"high\"}}}");
        try (Host h = Host.start(dir)) {
            Ui.run(h, "join Alice", "join Bob", "Alice /shop");
            has(click(h, "BUY"), "[Alice] Bought 1x Iron for $100.");
            // One buy at a 10% change moves Iron from $100 to $110 and its sell price from $50 to
            // $55, counted from the base because the prices file could not be used.
            has(h.run("screen"), "\"$110\"", "\"$55\"");

            // The history badge sits 50 px right of the entry's name.
            Matcher name = find(h, "Iron", 0);
            // Groups 4 and 5 of the found target are its position, so this click lands 56 px right
            // of and 6 px below the name's anchor, on the badge.
            h.run("click " + (Integer.parseInt(name.group(4)) + 56) + " " + (Integer.parseInt(name.group(5)) + 6));
            has(h.run("screen"), "\"Iron Price History\"", "\"Buy $110\"", "\"Sell $55\"", "\"$50\"");
            h.run("key 256");

            Ui.run(h, "local Bob", "Bob /shop");
            has(click(h, "BUY"), "[Bob] Bought 1x Iron for $110.");
            h.run("local Alice");
            // Alice's screen still shows the $110 that Bob's buy made stale, so her BUY is refused
            // and her screen then shows the new $120.
            has(click(h, "BUY"), "[Alice] Shop price changed. Please try again.");
            has(h.run("screen"), "\"$120\"");
        }
    }
}
