package com.elrezo.economy.block;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.CompatBlockEntity;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.TagReader;
import com.elrezo.economy.compat.TagWriter;
import com.elrezo.economy.shop.ShopEntry;
import com.elrezo.economy.shop.ShopTransactionService;

import java.util.UUID;

import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1278;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

/**
 * In SELL mode, sells like a Tier 1 block. In BUY mode, buys the configured shop entry with its
 * owner's money into its inventory while there is room. Either way one trade is made at most
 * every Tier1ShopBlockEntity.TRADE_INTERVAL_TICKS ticks.
 */
public class Tier2ShopBlockEntity extends CompatBlockEntity implements class_1278 {
    private final class_2371<class_1799> items = class_2371.method_10213(Tier1ShopBlockEntity.SIZE, class_1799.field_8037);
    private UUID ownerUuid;
    private String ownerName = "";
    private ShopBlockMode mode = ShopBlockMode.SELL;
    private String configuredCategoryId = "";
    private String configuredItemId = "";
    private String configuredEntryId = "";
    private int ticksSinceTrade;

    public Tier2ShopBlockEntity(class_2338 pos, class_2680 state) {
        super(ShopBlockEntityTypes.tier2(), pos, state);
    }

    public static void tick(class_1937 level, class_2338 pos, class_2680 state, Tier2ShopBlockEntity blockEntity) {
        if (++blockEntity.ticksSinceTrade < Tier1ShopBlockEntity.TRADE_INTERVAL_TICKS) {
            return;
        }
        blockEntity.ticksSinceTrade = 0;
        String entryKey = Tier1ShopBlockEntity.entryKey(blockEntity.configuredEntryId, blockEntity.configuredItemId);
        if (blockEntity.mode == ShopBlockMode.SELL) {
            Tier1ShopBlockEntity.sellOneTrade(blockEntity, blockEntity.ownerUuid, blockEntity.ownerName, blockEntity.configuredCategoryId, entryKey);
            return;
        }
        if (blockEntity.ownerUuid == null || blockEntity.configuredCategoryId.isBlank() || entryKey.isBlank()) {
            return;
        }
        // A buy the owner cannot pay for, or that does not fit, changes nothing and is tried again later.
        MiguelEconomy.getShopTransactionService().buy(blockEntity.configuredCategoryId, entryKey, 0L, 1, false, blockEntity.ownerUuid, blockEntity.ownerName, new InventoryBuyStorage(blockEntity));
    }

    /**
     * Blank category, item and entry ids clear the selection and keep the mode.
     */
    public void configure(ShopBlockMode mode, String categoryId, String itemId, String entryId) {
        this.mode = mode;
        configuredCategoryId = categoryId;
        configuredItemId = itemId;
        configuredEntryId = entryId;
        method_5431();
    }

    public void claimOwnerIfMissing(class_3222 player) {
        if (ownerUuid == null) {
            ownerUuid = player.method_5667();
            ownerName = player.method_5477().getString();
            method_5431();
        }
    }

    public ShopBlockMode getMode() {
        return mode;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getConfiguredCategoryId() {
        return configuredCategoryId;
    }

    public String getConfiguredItemId() {
        return configuredItemId;
    }

    public String getConfiguredEntryId() {
        return configuredEntryId;
    }

    @Override
    protected void saveData(TagWriter writer) {
        if (ownerUuid != null) {
            writer.putUuid("Owner", ownerUuid);
        }
        writer.putString("OwnerName", ownerName);
        writer.putString("Mode", mode.getId());
        writer.putString("CategoryId", configuredCategoryId);
        writer.putString("ItemId", configuredItemId);
        writer.putString("EntryId", configuredEntryId);
        writer.saveItems(items);
    }

    @Override
    protected void loadData(TagReader reader) {
        ownerUuid = reader.getUuid("Owner");
        ownerName = reader.getString("OwnerName", "");
        mode = ShopBlockMode.fromId(reader.getString("Mode", ShopBlockMode.SELL.getId()));
        configuredCategoryId = reader.getString("CategoryId", "");
        configuredItemId = reader.getString("ItemId", "");
        configuredEntryId = reader.getString("EntryId", "");
        reader.loadItems(items);
    }

    @Override
    protected void handleRemoval(class_1937 level, class_2338 pos) {
        class_1264.method_5451(level, pos, this);
    }

    @Override
    public int[] method_5494(class_2350 side) {
        return Tier1ShopBlockEntity.SLOTS;
    }

    /**
     * Items go in only to be sold.
     */
    @Override
    public boolean method_5492(int slot, class_1799 stack, class_2350 side) {
        return mode == ShopBlockMode.SELL;
    }

    @Override
    public int method_5439() {
        return items.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return items.get(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items.set(slot, stack);
        method_5431();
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
