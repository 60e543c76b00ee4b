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
 * Sells the configured shop entry out of its inventory, which hoppers fill from any side, and pays
 * its owner. One trade of the entry's quantity is sold at most every TRADE_INTERVAL_TICKS ticks, at
 * the shop's current sell price.
 */
public class Tier1ShopBlockEntity extends CompatBlockEntity implements class_1278 {
    static final int TRADE_INTERVAL_TICKS = 20;
    static final int SIZE = 9;
    static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private final class_2371<class_1799> items = class_2371.method_10213(SIZE, class_1799.field_8037);
    private UUID ownerUuid;
    private String ownerName = "";
    private String configuredCategoryId = "";
    private String configuredItemId = "";
    private String configuredEntryId = "";
    private int ticksSinceTrade;

    public Tier1ShopBlockEntity(class_2338 pos, class_2680 state) {
        super(ShopBlockEntityTypes.tier1(), pos, state);
    }

    public static void tick(class_1937 level, class_2338 pos, class_2680 state, Tier1ShopBlockEntity blockEntity) {
        if (++blockEntity.ticksSinceTrade < TRADE_INTERVAL_TICKS) {
            return;
        }
        blockEntity.ticksSinceTrade = 0;
        sellOneTrade(blockEntity, blockEntity.ownerUuid, blockEntity.ownerName, blockEntity.configuredCategoryId, entryKey(blockEntity.configuredEntryId, blockEntity.configuredItemId));
    }

    /**
     * Nothing is sold while the block has no owner or no configured entry; a failed sale (too few
     * items, entry gone or no longer sellable) changes nothing and is tried again later.
     */
    static void sellOneTrade(class_1263 inventory, UUID ownerUuid, String ownerName, String categoryId, String entryKey) {
        if (ownerUuid == null || categoryId.isBlank() || entryKey.isBlank()) {
            return;
        }
        MiguelEconomy.getShopTransactionService().sell(categoryId, entryKey, 0L, 1, false, ownerUuid, ownerName, new InventorySellStorage(inventory));
    }

    /**
     * The stored entry id is blank for entries without one; their key is the item id.
     */
    static String entryKey(String entryId, String itemId) {
        return entryId.isBlank() ? itemId : entryId;
    }

    public void configure(String categoryId, String itemId, String entryId) {
        configuredCategoryId = categoryId;
        configuredItemId = itemId;
        configuredEntryId = entryId;
        method_5431();
    }

    /**
     * Called when the block is placed, so the placer owns it.
     */
    public void claimOwnerIfMissing(class_3222 player) {
        if (ownerUuid == null) {
            ownerUuid = player.method_5667();
            ownerName = player.method_5477().getString();
            method_5431();
        }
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
        writer.putString("CategoryId", configuredCategoryId);
        writer.putString("ItemId", configuredItemId);
        writer.putString("EntryId", configuredEntryId);
        writer.saveItems(items);
    }

    @Override
    protected void loadData(TagReader reader) {
        ownerUuid = reader.getUuid("Owner");
        ownerName = reader.getString("OwnerName", "");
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
        return SLOTS;
    }

    @Override
    public boolean method_5492(int slot, class_1799 stack, class_2350 side) {
        return true;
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
