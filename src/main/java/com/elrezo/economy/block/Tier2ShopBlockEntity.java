package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.TagReader;
import com.elrezo.economy.compat.TagWriter;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopTransactionService;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;

/**
 * In SELL mode, sells like a Tier 1 block. In BUY mode, buys the configured shop entry with its
 * owner's money into its inventory while there is room, for hoppers to take out. Either way one
 * trade is made at most every TRADE_INTERVAL_TICKS ticks.
 */
public class Tier2ShopBlockEntity extends ShopBlockEntityBase {
    private ShopBlockMode mode = ShopBlockMode.SELL;

    public Tier2ShopBlockEntity(class_2338 pos, class_2680 state) {
        super(ShopBlockEntityTypes.tier2(), pos, state);
    }

    public static void tick(class_1937 level, class_2338 pos, class_2680 state, Tier2ShopBlockEntity blockEntity) {
        if (!blockEntity.tradeDue()) {
            return;
        }
        if (blockEntity.mode == ShopBlockMode.SELL) {
            Tier1ShopBlockEntity.sellOneTrade(blockEntity);
            return;
        }
        if (!blockEntity.readyToTrade()) {
            return;
        }
        // A buy the owner cannot pay for, or that does not fit, changes nothing and is tried again later.
        MiguelEconomy.getShopTransactionService().buy(blockEntity.configuredCategoryId, blockEntity.entryKey(), 0L, 1, false,
                blockEntity.ownerUuid, blockEntity.ownerName, new InventoryBuyStorage(blockEntity));
    }

    /**
     * Blank category, item and entry ids clear the selection and keep the mode.
     */
    public void configure(ShopBlockMode mode, String categoryId, String itemId, String entryId) {
        this.mode = mode;
        setSelection(categoryId, itemId, entryId);
    }

    public ShopBlockMode getMode() {
        return mode;
    }

    @Override
    protected void saveData(TagWriter writer) {
        super.saveData(writer);
        writer.putString("Mode", mode.getId());
    }

    @Override
    protected void loadData(TagReader reader) {
        super.loadData(reader);
        mode = ShopBlockMode.fromId(reader.getString("Mode", ShopBlockMode.SELL.getId()));
    }

    /**
     * Items go in only to be sold, and come out only once bought.
     */
    @Override
    public boolean method_5492(int slot, class_1799 stack, class_2350 side) {
        return mode == ShopBlockMode.SELL;
    }

    @Override
    public boolean method_5493(int slot, class_1799 stack, class_2350 side) {
        return mode == ShopBlockMode.BUY;
    }

    /**
     * Buys into a block's inventory. Each empty slot has room for a full template stack and each
     * matching stack for what it lacks; matching stacks are filled first, then empty slots.
     */
    static final class InventoryBuyStorage implements ShopTransactionService.BuyItemStorage {
        private final class_1263 inventory;

        InventoryBuyStorage(class_1263 inventory) {
            this.inventory = inventory;
        }

        @Override
        public long countSpaceFor(ShopEntry entry) {
            class_1799 template = entry.templateStack();
            long freeSpace = 0L;
            for (int i = 0; i < inventory.method_5439(); i++) {
                class_1799 stack = inventory.method_5438(i);
                if (stack.method_7960()) {
                    freeSpace += template.method_7914();
                } else if (InventoryCompat.sameItemAndData(stack, template)) {
                    freeSpace += Math.max(0, stack.method_7914() - stack.method_7947());
                }
            }
            return freeSpace;
        }

        /**
         * All or nothing: nothing is added unless every item fits.
         */
        @Override
        public boolean addItems(ShopEntry entry, int count) {
            if (countSpaceFor(entry) < count) {
                return false;
            }
            class_1799 template = entry.templateStack();
            int remaining = count;
            for (int i = 0; i < inventory.method_5439() && remaining > 0; i++) {
                class_1799 stack = inventory.method_5438(i);
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, template)) {
                    int toAdd = Math.min(Math.max(0, stack.method_7914() - stack.method_7947()), remaining);
                    stack.method_7933(toAdd);
                    remaining -= toAdd;
                }
            }
            for (int i = 0; i < inventory.method_5439() && remaining > 0; i++) {
                if (inventory.method_5438(i).method_7960()) {
                    int toAdd = Math.min(template.method_7914(), remaining);
                    inventory.method_5447(i, entry.templateStack(toAdd));
                    remaining -= toAdd;
                }
            }
            inventory.method_5431();
            return true;
        }
    }
}
