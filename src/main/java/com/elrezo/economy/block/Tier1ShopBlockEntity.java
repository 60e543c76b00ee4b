package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopTransactionService;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

/**
 * Sells the configured shop entry out of its inventory, which hoppers fill from any side, and pays
 * its owner. One trade of the entry's quantity is sold at most every TRADE_INTERVAL_TICKS ticks, at
 * the shop's current sell price.
 */
public class Tier1ShopBlockEntity extends ShopBlockEntityBase {
    public Tier1ShopBlockEntity(class_2338 pos, class_2680 state) {
        super(ShopBlockEntityTypes.tier1(), pos, state);
    }

    public static void tick(class_1937 level, class_2338 pos, class_2680 state, Tier1ShopBlockEntity blockEntity) {
        if (blockEntity.tradeDue()) {
            sellOneTrade(blockEntity);
        }
    }

    /**
     * Nothing is sold while the block has no owner or no configured entry; a failed sale (too few
     * items, entry gone or no longer sellable) changes nothing and is tried again later.
     */
    static void sellOneTrade(ShopBlockEntityBase blockEntity) {
        if (!blockEntity.readyToTrade()) {
            return;
        }
        MiguelEconomy.getShopTransactionService().sell(blockEntity.configuredCategoryId, blockEntity.entryKey(), 0L, 1, false,
                blockEntity.ownerUuid, blockEntity.ownerName, new InventorySellStorage(blockEntity));
    }

    public void configure(String categoryId, String itemId, String entryId) {
        setSelection(categoryId, itemId, entryId);
    }

    @Override
    public boolean method_5492(int slot, class_1799 stack, class_2350 side) {
        return true;
    }

    /**
     * Nothing is taken out: what goes in is there to be sold.
     */
    @Override
    public boolean method_5493(int slot, class_1799 stack, class_2350 side) {
        return false;
    }

    /**
     * Sells out of a block's inventory. Stacks are taken slot by slot; undoing a removal puts every
     * slot back as it was before.
     */
    static final class InventorySellStorage implements ShopTransactionService.SellItemStorage {
        private final class_1263 inventory;

        InventorySellStorage(class_1263 inventory) {
            this.inventory = inventory;
        }

        @Override
        public int countMatchingItems(ShopEntry entry) {
            class_1799 target = entry.templateStack();
            int found = 0;
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                    found += stack.method_7947();
                }
            }
            return found;
        }

        @Override
        public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int count) {
            class_1799[] before = new class_1799[inventory.method_5439()];
            for (int i = 0; i < before.length; i++) {
                before[i] = inventory.method_5438(i).method_7972();
            }
            ShopTransactionService.RemovedItems undo = () -> {
                for (int i = 0; i < before.length; i++) {
                    inventory.method_5447(i, before[i]);
                }
            };
            class_1799 target = entry.templateStack();
            int remaining = count;
            for (int i = 0; i < before.length && remaining > 0; i++) {
                class_1799 stack = inventory.method_5438(i);
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                    int toRemove = Math.min(stack.method_7947(), remaining);
                    stack.method_7934(toRemove);
                    remaining -= toRemove;
                }
            }
            if (remaining > 0) {
                undo.restore();
                return null;
            }
            inventory.method_5431();
            return undo;
        }
    }
}
