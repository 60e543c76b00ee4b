/*
 * Runs shop blocks through host commands. "place" and "use" open a block's screen, Ui.click
 * presses its buttons, "insert" and "extract" move items as a hopper would, "tick" advances the
 * server and "contents" lists the filled slots. A tier 1 block sells what enters it on each
 * 20-tick cycle and pays its owner. A tier 2 block in buy mode spends its owner's money to buy
 * whole stacks of Stone into its nine slots, and those stacks can then be extracted. Ownership,
 * mode, selection and stored items are all checked across a restart.
 */
package com.elrezo.economy.block;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.has;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import host.Host;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The shop block jobs through the stand-in host; the default shop sells 64 Stone for $1 and buys it for $2. */
class ShopBlockTest {
    @TempDir
    Path dir;

    /** Alice (the local player) places a tier 2 block at 3 64 3 and sets it to buy Stone. */
    private static void tier2BuyingStone(Host h) {
        h.run("join Alice");
        h.run("place Alice 3 64 3 migueleconomy:shop_block_tier2");
        h.run("use Alice 3 64 3");
        // The mode button shows the current mode, so clicking SELL switches the block to buying,
        // and clicking BUY later switches it back.
        has(click(h, "SELL"), "[Alice] Tier 2 Shop Block set to Buy Mode.");
        // SELECT picks the first listed item, Stone, and this first configuration also makes Alice
        // the owner.
        has(click(h, "SELECT"), "[Alice] Tier 2 Shop Block configured to buy Stone.");
    }

    @Test
    void tier1SellsWhatEntersItAndPaysItsOwner() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("place Alice 1 64 1 migueleconomy:shop_block_tier1");
            h.run("use Alice 1 64 1");
            // Screen output quotes each text it draws, which is why the expected strings carry
            // quotes.
            has(h.run("screen"), "\"Tier 1 Shop Block\"", "\"Owner: Alice\"", "\"Stone\"", "\"Oak Log\"");
            has(click(h, "SELECT"), "[Alice] Tier 1 Shop Block configured to sell Stone.");
            has(h.run("insert 1 64 1 minecraft:stone 64"), "Inserted 64 of 64");
            // A block that sells lets nothing be extracted.
            has(h.run("extract 1 64 1 64"), "Nothing can be taken out");
            // After 19 ticks the stack is still there. The 20th tick completes the cycle and sells
            // it.
            h.run("tick 19");
            has(h.run("contents 1 64 1"), "slot 0: 64 minecraft:stone");
            h.run("tick");
            assertFalse(h.run("contents 1 64 1").contains("slot"));
            // One stack of 64 sells for $1: 1,000 + 1 = 1,001.
            has(h.run("Alice /balance"), "Your balance: $1,001");
            has(h.run("Alice /transactions"), "Sold 64x Stone");
        }
    }

    @Test
    void tier2BuysWhileTheOwnersMoneyAndItsRoomLast() throws Exception {
        try (Host h = Host.start(dir)) {
            tier2BuyingStone(h);
            h.run("/eco set Alice 5");
            // Each buy costs $2 for 64 Stone. From $5 two stacks are bought, into slots 0 and 1 (5
            // → 3 → 1). The remaining $1 is less than a stack costs, so slot 2 stays empty even
            // though 100 ticks give five cycles.
            h.run("tick 100");
            has(h.run("contents 3 64 3"), "slot 1: 64 minecraft:stone");
            assertFalse(h.run("contents 3 64 3").contains("slot 2"));
            has(h.run("Alice /balance"), "Your balance: $1");
            // A block in buy mode accepts nothing by insertion.
            has(h.run("insert 3 64 3 minecraft:stone 5"), "Inserted 0 of 5");

            h.run("/eco set Alice 100");
            // 400 ticks give 20 cycles, but only slots 2 to 8 are left, so room limits it to 7
            // stacks: 100 - 7 × 2 = 86.
            h.run("tick 400");
            has(h.run("contents 3 64 3"), "slot 8: 64 minecraft:stone");
            has(h.run("Alice /balance"), "Your balance: $86");

            // What it bought goes out through a hopper under it, and it buys again into the room left.
            has(h.run("extract 3 64 3 100"), "Extracted 64 minecraft:stone, 36 minecraft:stone");
            has(h.run("contents 3 64 3"), "slot 1: 28 minecraft:stone");
            assertFalse(h.run("contents 3 64 3").contains("slot 0"));
            h.run("tick 40");
            // Only one stack is bought. It first tops up slot 1 from 28 to 64 (36 items), and the
            // other 28 go into the empty slot 0. Slot 0 then has room for only 36, which is less
            // than a whole stack, so the second cycle buys nothing.
            has(h.run("contents 3 64 3"), "slot 0: 28 minecraft:stone", "slot 1: 64 minecraft:stone");
            // One stack bought: 86 - 2 = 84.
            has(h.run("Alice /balance"), "Your balance: $84");
            h.run("use Alice 3 64 3");
            has(click(h, "BUY"), "[Alice] Tier 2 Shop Block set to Sell Mode.");
            // Back in sell mode, extraction is refused again.
            has(h.run("extract 3 64 3 64"), "Nothing can be taken out");
        }
    }

    @Test
    void onlyTheOwnerConfiguresABlock() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Bob");
            h.run("join Alice");
            h.run("place Alice 1 64 1 migueleconomy:shop_block_tier1");
            // A tier 1 block belongs to whoever placed it from the moment it is placed.
            has(h.run("use Bob 1 64 1"), "[Bob] This Shop Block belongs to Alice.");
            // A tier 2 block belongs to no one until its first configuration claims it.
            h.run("place Alice 3 64 3 migueleconomy:shop_block_tier2");
            assertFalse(h.run("use Alice 3 64 3").contains("belongs"));
            h.run("use Bob 3 64 3");
            // Bob's first configuration claims Alice's unclaimed tier 2 block.
            has(click(h, "SELECT"), "[Bob] Tier 2 Shop Block configured to sell Stone.");
            has(h.run("use Alice 3 64 3"), "[Alice] This Shop Block belongs to Bob.");
        }
    }

    @Test
    void anUnconfiguredBlockSellsNothingAndDropsItsItemsWhenBroken() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            h.run("place Alice 1 64 1 migueleconomy:shop_block_tier1");
            h.run("insert 1 64 1 minecraft:stone 64");
            h.run("tick 100");
            // With no item selected, 100 ticks sell nothing and the stack stays.
            has(h.run("contents 1 64 1"), "slot 0: 64 minecraft:stone");
            has(h.run("Alice /balance"), "Your balance: $1,000");
            // Breaking the block drops its stored items at its own position.
            has(h.run("break Alice 1 64 1"), "Lying at [1, 64, 1]: 64 minecraft:stone");
            has(h.run("contents 1 64 1"), "No inventory");
        }
    }

    @Test
    void configurationAndItemsSurviveARestart() throws Exception {
        try (Host h = Host.start(dir)) {
            tier2BuyingStone(h);
            // One cycle buys one stack into slot 0 before the host stops.
            h.run("tick 20");
            h.run("stop");
        }
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            has(h.run("contents 3 64 3"), "slot 0: 64 minecraft:stone");
            h.run("use Alice 3 64 3");
            // After the restart the screen still shows the owner, buy mode and the selected Stone.
            has(h.run("screen"), "\"Owner: Alice\"", "\"BUY\"", "\"SELECTED\"");
        }
    }

    @Test
    void onlyBuyParsesAsBuying() {
        assertEquals(ShopBlockMode.BUY, ShopBlockMode.fromId("BUY"));
        // A null id falls back to SELL.
        assertEquals(ShopBlockMode.SELL, ShopBlockMode.fromId(null));
    }
}
