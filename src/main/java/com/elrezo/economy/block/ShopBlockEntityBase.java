package com.elrezo.economy.block;

import com.elrezo.economy.compat.CompatBlockEntity;
import com.elrezo.economy.compat.TagReader;
import com.elrezo.economy.compat.TagWriter;

import java.util.UUID;

import net.minecraft.class_1264;
import net.minecraft.class_1278;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3222;

/**
 * What both shop block entities hold: the owner, the configured shop entry and a 9-slot inventory
 * that hoppers reach from any side. Tier 2 is not a Tier 1 block, so each tier extends this alone.
 */
abstract class ShopBlockEntityBase extends CompatBlockEntity implements class_1278 {
    static final int TRADE_INTERVAL_TICKS = 20;
    static final int[] SLOTS = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    private final class_2371<class_1799> items = class_2371.method_10213(SLOTS.length, class_1799.field_8037);
    protected UUID ownerUuid;
    protected String ownerName = "";
    protected String configuredCategoryId = "";
    protected String configuredItemId = "";
    protected String configuredEntryId = "";
    private int ticksSinceTrade;

    ShopBlockEntityBase(class_2591<?> type, class_2338 pos, class_2680 state) {
        super(type, pos, state);
    }

    /**
     * Counts the entity's ticks; true once every TRADE_INTERVAL_TICKS, when it may make one trade.
     */
    boolean tradeDue() {
        if (++ticksSinceTrade < TRADE_INTERVAL_TICKS) {
            return false;
        }
        ticksSinceTrade = 0;
        return true;
    }

    /**
     * The stored entry id is blank for entries without one; their key is the item id.
     */
    String entryKey() {
        return configuredEntryId.isBlank() ? configuredItemId : configuredEntryId;
    }

    /**
     * Nothing is traded while the block has no owner or no configured entry.
     */
    boolean readyToTrade() {
        return ownerUuid != null && !configuredCategoryId.isBlank() && !entryKey().isBlank();
    }

    void setSelection(String categoryId, String itemId, String entryId) {
        configuredCategoryId = categoryId;
        configuredItemId = itemId;
        configuredEntryId = entryId;
        method_5431();
    }

    /**
     * Tier 1 calls this when the block is placed, so the placer owns it; Tier 2 when it is first
     * configured.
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
    public int method_5439() {
        return items.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : items) {
            if (!stack.method_7960()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return items.get(slot);
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 taken = items.get(slot).method_7971(amount);
        method_5431();
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) {
        return items.set(slot, class_1799.field_8037);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        items.set(slot, stack);
        method_5431();
    }
}
