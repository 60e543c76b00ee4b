/*
 * Serves the server side of the shop screens. It builds per-player snapshots of categories with
 * current prices, balance and held item counts, and runs buy and sell requests by passing the
 * resolved entry and a player-inventory adapter to ShopTransactionService. After each request it
 * sends a chat message and a refreshed snapshot through the caller's callback. It also keeps one
 * inline shop session per player UUID, whose entries exist only in that map and are addressed by a
 * category id carrying a session suffix; building any regular snapshot drops the session. Shop
 * block configuration requests pass distance and ownership checks before a Tier1 or Tier2 block
 * entity is configured, and the public entry points synchronize on the handler, which guards the
 * shared session map.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.block.ShopBlockMode;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.util.InventoryTx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class ShopActionHandler {
    /**
     * Every inline session trades under this id, while the client sees it with ":" and a session
     * id appended, for example "migueleconomy:npc_shop:" followed by a random UUID string.
     */
    public static final String INLINE_CATEGORY_ID = "migueleconomy:npc_shop";
    private static final String INLINE_CATEGORY_PREFIX = INLINE_CATEGORY_ID + ":";

    private final ShopService shopService;
    private final ShopPriceService shopPriceService;
    private final EconomyService economyService;
    private final ShopTransactionService shopTransactionService;
    /**
     * Holds at most one inline session per player UUID, and a new inline snapshot replaces the
     * earlier one. Regular snapshot builders, expiry in resolveActionEntry,
     * clearInlineShopContexts and pruneInlineShopContexts remove entries.
     */
    private final Map<UUID, InlineShopContext> inlineShopContexts = new HashMap<>();

    public ShopActionHandler(ShopService shopService, ShopPriceService shopPriceService, EconomyService economyService, ShopTransactionService shopTransactionService) {
        this.shopService = shopService;
        this.shopPriceService = shopPriceService;
        this.economyService = economyService;
        this.shopTransactionService = shopTransactionService;
    }

    /**
     * Removing the inline session first means a later buy or sell still aimed at the old inline
     * category id resolves to no entry.
     */
    public synchronized ShopSnapshot createSnapshot(class_3222 player) {
        inlineShopContexts.remove(player.method_5667());
        List<ShopCategory> playerCategories = new ArrayList<>();
        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> playerEntries = new ArrayList<>();
            for (ShopEntry entry : category.getItems()) {
                // Unavailable entries are left out entirely. A category whose entries are all
                // unavailable is still sent, with an empty list.
                if (!entry.isAvailable()) {
                    continue;
                }
                // Prices come from ShopPriceService per category and entry, so dynamic entries
                // show their current values rather than the configured base prices.
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                // The last argument is how many matching items the player holds in the main
                // inventory, counted at the moment the snapshot is built.
                playerEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        entry.isCanBuy(),
                        entry.isCanSell(),
                        countMatchingItems(player, entry)));
            }
            playerCategories.add(new ShopCategory(category.getId(), category.getName(), category.getIconId(), category.getIcon(), playerEntries));
        }
        return new ShopSnapshot(playerCategories, economyService.getBalance(player.method_5667()), economyService.getConfig().getCurrencySymbol(), economyService.getConfig().getCurrencyName(), economyService.moneyStyle());
    }

    /**
     * Entries are read from the passed category object, not looked up again in ShopService, and
     * the result holds only that one category.
     */
    public synchronized ShopSnapshot createSnapshotForCategory(class_3222 player, ShopCategory category) {
        inlineShopContexts.remove(player.method_5667());
        List<ShopEntry> playerEntries = new ArrayList<>();
        for (ShopEntry entry : category.getItems()) {
            if (!entry.isAvailable()) {
                continue;
            }
            ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
            playerEntries.add(entry.forSnapshot(
                    prices.buyPrice(),
                    prices.sellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)));
        }
        ShopCategory playerCategory = new ShopCategory(
                category.getId(),
                category.getName(),
                category.getIconId(),
                category.getIcon(),
                playerEntries);
        return new ShopSnapshot(List.of(playerCategory), economyService.getBalance(player.method_5667()), economyService.getConfig().getCurrencySymbol(), economyService.getConfig().getCurrencyName(), economyService.moneyStyle());
    }

    /**
     * Each call starts a new session with a fresh random id at the player's current dimension and
     * position. Any category id from an earlier session no longer matches after this.
     */
    public synchronized ShopSnapshot createInlineSnapshot(class_3222 player, String shopName, List<ShopEntry> items) {
        return storeInlineSnapshot(
                player,
                UUID.randomUUID().toString(),
                player.method_37908().method_27983().method_29177().toString(),
                player.method_23317(),
                player.method_23318(),
                player.method_23321(),
                shopName,
                items);
    }

    /**
     * New sessions and refreshes both use this method. A refresh passes the stored id and origin,
     * so the session keeps its identity and its expiry point instead of following the player.
     */
    private ShopSnapshot storeInlineSnapshot(class_3222 player, String sessionId, String dimension, double x, double y, double z, String shopName, List<ShopEntry> items) {
        Map<String, ShopEntry> serverEntries = new HashMap<>();
        List<ShopEntry> playerEntries = new ArrayList<>();
        for (ShopEntry entry : items) {
            if (!entry.isAvailable()) {
                continue;
            }
            // Only available entries are tradeable through the session. If two available entries
            // share an effectiveEntryKey, the later one overwrites the earlier in this map.
            serverEntries.put(entry.effectiveEntryKey(), entry);
            playerEntries.add(entry.forSnapshot(
                    entry.getBuyPrice(),
                    entry.getSellPrice(),
                    entry.isCanBuy(),
                    entry.isCanSell(),
                    countMatchingItems(player, entry)));
        }

        // The full items list is stored, unavailable entries included, so a refresh rebuilds from
        // the same input. Only serverEntries limits what can be traded.
        inlineShopContexts.put(player.method_5667(), new InlineShopContext(sessionId, player, dimension, x, y, z, shopName, items, serverEntries));
        // Every inline category uses the vanilla emerald item as its icon.
        class_2960 iconId = InventoryCompat.vanillaId("emerald");
        class_1792 icon = RegistryCompat.itemById(iconId);
        ShopCategory inlineCategory = new ShopCategory(INLINE_CATEGORY_PREFIX + sessionId, shopName, iconId.toString(), icon, playerEntries);
        return new ShopSnapshot(List.of(inlineCategory), economyService.getBalance(player.method_5667()), economyService.getConfig().getCurrencySymbol(), economyService.getConfig().getCurrencyName(), economyService.moneyStyle());
    }

    /**
     * A Tier 1 block is always presented as tier 1 in SELL mode, so only sellable entries are
     * offered to it.
     */
    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(class_2338 pos, Tier1ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                selectedEntryKeyForBlock(blockEntity.getConfiguredCategoryId(), blockEntity.getConfiguredEntryId(), blockEntity.getConfiguredItemId()),
                blockEntity.getOwnerName(),
                1,
                ShopBlockMode.SELL);
    }

    /**
     * A Tier 2 block passes its stored mode, so the offered list follows its current BUY or SELL
     * setting.
     */
    public synchronized ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(class_2338 pos, Tier2ShopBlockEntity blockEntity) {
        return createShopBlockConfigSnapshot(
                pos,
                blockEntity.getConfiguredCategoryId(),
                selectedEntryKeyForBlock(blockEntity.getConfiguredCategoryId(), blockEntity.getConfiguredEntryId(), blockEntity.getConfiguredItemId()),
                blockEntity.getOwnerName(),
                2,
                blockEntity.getMode());
    }

    /**
     * A stored entry id wins. A block configured only by item id gets the key of the entry found
     * by findEntryByLegacyItemId, or "" when nothing matches, which sends an empty selection.
     */
    private String selectedEntryKeyForBlock(String categoryId, String configuredEntryId, String configuredItemId) {
        if (configuredEntryId != null && !configuredEntryId.isBlank()) {
            return configuredEntryId;
        }
        ShopEntry legacy = shopService.findEntryByLegacyItemId(categoryId, configuredItemId);
        return legacy == null ? "" : legacy.effectiveEntryKey();
    }

    /**
     * The buy and sell flags are replaced by the mode, so each offered entry shows exactly one
     * action. Held counts are 0 and the balance 0L, since this view carries no player inventory or
     * wallet data.
     */
    private ShopPackets.ShopBlockConfigSnapshotPayload createShopBlockConfigSnapshot(class_2338 pos, String selectedCategoryId, String selectedEntryId, String ownerName, int blockTier, ShopBlockMode mode) {
        List<ShopCategory> selectableCategories = new ArrayList<>();
        for (ShopCategory category : shopService.getCategories()) {
            List<ShopEntry> selectableEntries = new ArrayList<>();
            for (ShopEntry entry : category.getItems()) {
                if (!entry.isAvailable() || !isSelectableForMode(entry, mode)) {
                    continue;
                }
                ShopPriceService.DynamicPrices prices = shopPriceService.getPrices(category.getId(), entry);
                selectableEntries.add(entry.forSnapshot(
                        prices.buyPrice(),
                        prices.sellPrice(),
                        mode == ShopBlockMode.BUY,
                        mode == ShopBlockMode.SELL,
                        0));
            }
            selectableCategories.add(new ShopCategory(category.getId(), category.getName(), category.getIconId(), category.getIcon(), selectableEntries));
        }
        return new ShopPackets.ShopBlockConfigSnapshotPayload(
                pos,
                new ShopSnapshot(selectableCategories, 0L, economyService.getConfig().getCurrencySymbol(), economyService.getConfig().getCurrencyName(), economyService.moneyStyle()),
                selectedCategoryId,
                selectedEntryId,
                ownerName,
                blockTier,
                mode.getId());
    }

    public synchronized void handleShopBlockSelection(class_3222 player, class_2338 pos, String categoryId, String entryKey, String modeId) {
        // The request is rejected when the method_5649 value to the block centre (each coordinate
        // plus 0.5) exceeds 64.0. This happens before the block entity is read.
        if (player.method_5649(pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5) > 64.0) {
            player.method_43502(class_2561.method_43470("That shop block is too far away."), false);
            return;
        }
        // The request is dispatched on the block entity's type, and each branch checks ownership
        // before configuring. Any other block entity, or none, gets the not-found message.
        class_2586 blockEntity = player.method_37908().method_8321(pos);
        if (blockEntity instanceof Tier1ShopBlockEntity tier1BlockEntity) {
            if (!canConfigure(player, tier1BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier1BlockEntity.getOwnerName());
                return;
            }
            handleTier1ShopBlockSelection(player, pos, tier1BlockEntity, categoryId, entryKey);
            return;
        }
        if (blockEntity instanceof Tier2ShopBlockEntity tier2BlockEntity) {
            if (!canConfigure(player, tier2BlockEntity.getOwnerUuid())) {
                sendNotOwner(player, tier2BlockEntity.getOwnerName());
                return;
            }
            // Only Tier 2 uses the mode string, converted by ShopBlockMode.fromId. Tier 1 ignores
            // modeId.
            handleTier2ShopBlockSelection(player, pos, tier2BlockEntity, categoryId, entryKey, ShopBlockMode.fromId(modeId));
            return;
        }
        player.method_43502(class_2561.method_43470("Shop Block not found."), false);
    }

    private void handleTier1ShopBlockSelection(class_3222 player, class_2338 pos, Tier1ShopBlockEntity blockEntity, String categoryId, String entryKey) {
        ShopEntry entry = shopService.findEntryByKey(categoryId, entryKey);
        // Tier 1 accepts only entries that can be sold. On rejection the config screen is reopened
        // showing the block's unchanged configuration.
        if (entry == null || !entry.isCanSell()) {
            player.method_43502(class_2561.method_43470("That item cannot be selected for automated selling."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }
        // A null entry id is stored as "". For such a block, selectedEntryKeyForBlock later falls
        // back to the legacy item-id lookup.
        String configuredEntryId = entry.getEntryId() == null ? "" : entry.getEntryId();
        blockEntity.configure(categoryId, entry.getItemId(), configuredEntryId);
        player.method_43502(class_2561.method_43470("Tier 1 Shop Block configured to sell " + entry.getDisplayName() + "."), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    private void handleTier2ShopBlockSelection(class_3222 player, class_2338 pos, Tier2ShopBlockEntity blockEntity, String categoryId, String entryKey, ShopBlockMode mode) {
        // Ownership is claimed before the selection is validated, so a mode-only or rejected
        // request can still set the owner of an unowned block.
        blockEntity.claimOwnerIfMissing(player);
        // A blank category or key stores the mode with an empty item selection. This lets the
        // client switch mode first and pick an item afterwards.
        if (categoryId == null || categoryId.isBlank() || entryKey == null || entryKey.isBlank()) {
            blockEntity.configure(mode, "", "", "");
            player.method_43502(class_2561.method_43470("Tier 2 Shop Block set to " + mode.getDisplayName() + " Mode. Select a shop item."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }
        ShopEntry entry = shopService.findEntryByKey(categoryId, entryKey);
        if (entry == null || !isSelectableForMode(entry, mode)) {
            // The verb is the mode's display name lowercased plus "ing". A display name of "Sell",
            // for example, would read "automated selling".
            player.method_43502(class_2561.method_43470("That item cannot be selected for automated " + mode.getDisplayName().toLowerCase() + "ing."), false);
            ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
            return;
        }
        String configuredEntryId = entry.getEntryId() == null ? "" : entry.getEntryId();
        blockEntity.configure(mode, categoryId, entry.getItemId(), configuredEntryId);
        player.method_43502(class_2561.method_43470("Tier 2 Shop Block configured to " + mode.getDisplayName().toLowerCase() + " " + entry.getDisplayName() + "."), false);
        ShopNetworkBridge.openShopBlockConfig(player, createShopBlockConfigSnapshot(pos, blockEntity));
    }

    public synchronized void handleBuy(
            class_3222 player,
            String categoryId,
            String entryKey,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback) {
        // The result is null for an unknown key or for a stale, mismatched or expired inline
        // session, and that null is handed to buyEntry unchanged.
        ShopEntry entry = resolveActionEntry(player, categoryId, entryKey);
        ShopTransactionService.BuyResult result = shopTransactionService.buyEntry(
                entry,
                transactionCategoryId(categoryId),
                displayedPrice,
                tradeCount,
                true,
                player.method_5667(),
                player.method_5477().getString(),
                new PlayerBuyItemStorage(player));
        // On failure the message is always shown. The refresh is skipped only for ITEM_NOT_FOUND
        // on a regular category, so inline failures always refresh. Example: an expired session is
        // removed in resolveActionEntry, buyEntry fails, and refreshSnapshotAfterAction finds no
        // session and falls back to the full shop.
        if (!result.success()) {
            player.method_43502(class_2561.method_43470(result.message()), false);
            if (result.failure() == ShopTransactionService.BuyFailure.ITEM_NOT_FOUND && !isInlineCategory(categoryId)) {
                return;
            }
            refreshCallback.accept(refreshSnapshotAfterAction(player, categoryId));
            return;
        }
        // Jobs are notified only after a successful purchase, with the template stack of the entry
        // returned in the result.
        com.elrezo.economy.jobs.JobsService.handleTraderItemAction(player, com.elrezo.economy.jobs.JobActionType.SHOP_BUY, result.entry().templateStack());
        // With tradeCount 1 and totalItemCount 16 this reads "Bought 16x" plus the name, the
        // formatted price, and a dynamic price note when one applies.
        player.method_43502(class_2561.method_43470("Bought "
                + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                + " for " + economyService.formatCurrencyBalance(result.price())
                + formatDynamicPriceNote(result.entry(), result.prices()) + "."), false);
        refreshCallback.accept(refreshSnapshotAfterAction(player, categoryId));
    }

    public synchronized void handleSell(
            class_3222 player,
            String categoryId,
            String entryKey,
            long displayedPrice,
            int tradeCount,
            Consumer<ShopSnapshot> refreshCallback) {
        // This resolves the same way as in handleBuy, and a null entry is likewise passed on to
        // sellEntry.
        ShopEntry entry = resolveActionEntry(player, categoryId, entryKey);
        ShopTransactionService.SellResult result = shopTransactionService.sellEntry(
                entry,
                transactionCategoryId(categoryId),
                displayedPrice,
                tradeCount,
                true,
                player.method_5667(),
                player.method_5477().getString(),
                new PlayerSellItemStorage(player));
        // This follows handleBuy's rule: a regular category with SellFailure.ITEM_NOT_FOUND gets
        // only the message, and every other failure also triggers a refresh.
        if (!result.success()) {
            player.method_43502(class_2561.method_43470(result.message()), false);
            if (result.failure() == ShopTransactionService.SellFailure.ITEM_NOT_FOUND && !isInlineCategory(categoryId)) {
                return;
            }
            refreshCallback.accept(refreshSnapshotAfterAction(player, categoryId));
            return;
        }
        // Jobs are notified only after a successful sale, using the result entry's template stack.
        com.elrezo.economy.jobs.JobsService.handleTraderItemAction(player, com.elrezo.economy.jobs.JobActionType.SHOP_SELL, result.entry().templateStack());
        player.method_43502(class_2561.method_43470("Sold "
                + formatTradeQuantity(result.entry(), tradeCount, result.totalItemCount())
                + " for " + economyService.formatCurrencyBalance(result.price())
                + formatDynamicPriceNote(result.entry(), result.prices()) + "."), false);
        refreshCallback.accept(refreshSnapshotAfterAction(player, categoryId));
    }

    public synchronized ShopPackets.PriceHistoryResponsePayload createPriceHistoryResponse(String categoryId, String entryKey) {
        // History is looked up only through ShopService by category and key, not through the
        // inline session map.
        ShopEntry entry = shopService.findEntryByKey(categoryId, entryKey);
        // Unknown or non-dynamic entries get both flags false, zero prices and an empty sample
        // list.
        if (entry == null || !entry.isDynamic()) {
            return new ShopPackets.PriceHistoryResponsePayload(categoryId, entryKey, false, false, 0L, 0L, List.of());
        }
        ShopPriceService.PriceHistory history = shopPriceService.getPriceHistory(categoryId, entry);
        return new ShopPackets.PriceHistoryResponsePayload(
                categoryId,
                entryKey,
                history.canBuy(),
                history.canSell(),
                history.currentBuyPrice(),
                history.currentSellPrice(),
                history.samples());
    }

    /**
     * A block with a null owner can be configured by anyone. Otherwise only the owner, or a player
     * for whom method_64475(2) holds, may configure it.
     */
    public static boolean canConfigure(class_3222 player, UUID ownerUuid) {
        return ownerUuid == null || ownerUuid.equals(player.method_5667()) || player.method_64475(2);
    }

    public static void sendNotOwner(class_3222 player, String ownerName) {
        // A null or blank owner name is shown as "someone else".
        player.method_43502(class_2561.method_43470("This Shop Block belongs to " + (ownerName == null || ownerName.isBlank() ? "someone else" : ownerName) + "."), false);
    }

    /**
     * BUY checks canBuy, and every other mode checks canSell.
     */
    private static boolean isSelectableForMode(ShopEntry entry, ShopBlockMode mode) {
        return mode == ShopBlockMode.BUY ? entry.isCanBuy() : entry.isCanSell();
    }

    private ShopEntry resolveActionEntry(class_3222 player, String categoryId, String entryKey) {
        // An inline entry resolves only when a session exists, it was stored for this same player
        // object, and the category id carries this session's id.
        if (isInlineCategory(categoryId)) {
            InlineShopContext context = inlineShopContexts.get(player.method_5667());
            if (context == null || context.player() != player || !categoryId.equals(INLINE_CATEGORY_PREFIX + context.sessionId())) {
                return null;
            }
            // The inline shop expires once the player changes dimension or walks away from where it was opened.
            if (!context.dimension().equals(player.method_37908().method_27983().method_29177().toString())
                    || player.method_5649(context.x(), context.y(), context.z()) > 64.0) {
                inlineShopContexts.remove(player.method_5667());
                return null;
            }
            // Keys outside serverEntries, including those of unavailable entries, return null.
            return context.entries().get(entryKey);
        }
        return shopService.findEntryByKey(categoryId, entryKey);
    }

    public synchronized void clearInlineShopContexts() {
        inlineShopContexts.clear();
    }

    public synchronized void pruneInlineShopContexts(MinecraftServer server) {
        // Removes each session whose stored player object is not the one the server's
        // method_3760().method_14602 returns for that UUID, including the case where that lookup
        // gives a different object or null.
        inlineShopContexts.entrySet().removeIf(entry -> server.method_3760().method_14602(entry.getKey()) != entry.getValue().player());
    }

    /**
     * After a trade in a regular category, the whole shop is rebuilt even if the player opened
     * only one category through createSnapshotForCategory.
     */
    private ShopSnapshot refreshSnapshotAfterAction(class_3222 player, String categoryId) {
        if (!isInlineCategory(categoryId)) {
            return createSnapshot(player);
        }
        InlineShopContext context = inlineShopContexts.get(player.method_5667());
        if (context == null) {
            return createSnapshot(player);
        }
        // The session's original id, origin and item list are reused, while held counts are
        // recomputed from the player's current inventory.
        return storeInlineSnapshot(
                player,
                context.sessionId(),
                context.dimension(),
                context.x(),
                context.y(),
                context.z(),
                context.shopName(),
                context.items());
    }

    private static boolean isInlineCategory(String categoryId) {
        return categoryId != null && categoryId.startsWith(INLINE_CATEGORY_PREFIX);
    }

    /**
     * Every inline session shares one transaction category id. The session suffix is used only for
     * resolving entries.
     */
    private static String transactionCategoryId(String categoryId) {
        return isInlineCategory(categoryId) ? INLINE_CATEGORY_ID : categoryId;
    }

    /**
     * A snapshot of one inline session. The compact constructor copies the list and map, so later
     * changes to the caller's collections do not reach a stored session.
     */
    private record InlineShopContext(
            String sessionId,
            class_3222 player,
            String dimension,
            double x,
            double y,
            double z,
            String shopName,
            List<ShopEntry> items,
            Map<String, ShopEntry> entries) {
        private InlineShopContext {
            items = List.copyOf(items);
            entries = Map.copyOf(entries);
        }
    }

    /**
     * Each empty main slot adds the template's stack limit, and each matching partial stack adds
     * its remaining room. Example with limit 64: two empty slots and a matching stack of 40 give
     * 64 + 64 + 24 = 152.
     */
    private static long countInventorySpace(class_3222 player, ShopEntry entry) {
        class_1799 template = entry.templateStack();
        long freeSpace = 0L;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (stack.method_7960()) {
                freeSpace += template.method_7914();
                continue;
            }
            if (InventoryCompat.sameItemAndData(stack, template)) {
                freeSpace += Math.max(0, stack.method_7914() - stack.method_7947());
            }
        }
        return freeSpace;
    }

    /**
     * Items are placed in two passes: matching stacks are topped up first, then empty slots are
     * filled. If anything is left over, the inventory is restored from the snapshot and false is
     * returned, so a partial add never remains.
     */
    private static boolean addItems(class_3222 player, ShopEntry entry, long totalCount) {
        class_1799 template = entry.templateStack();
        class_1799[] before = InventoryTx.snapshot(player);
        long remaining = totalCount;

        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            class_1799 stack = InventoryCompat.mainItems(player).get(i);
            if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, template)) {
                // The cast cannot overflow, because the value is capped by a stack's free room,
                // which is itself an int.
                int toAdd = (int) Math.min(Math.max(0, stack.method_7914() - stack.method_7947()), remaining);
                if (toAdd > 0) {
                    stack.method_7933(toAdd);
                    remaining -= toAdd;
                }
            }
        }

        for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
            class_1799 stack = InventoryCompat.mainItems(player).get(i);
            if (stack.method_7960()) {
                // Example: 100 items with limit 64 and no matching stacks fill the first empty
                // slot with 64 and the next with 36.
                int toAdd = (int) Math.min(template.method_7914(), remaining);
                InventoryCompat.mainItems(player).set(i, entry.templateStack(toAdd));
                remaining -= toAdd;
            }
        }

        if (remaining > 0) {
            InventoryTx.restore(player, before);
            return false;
        }
        // Reached only when everything fits. The inventory change call runs after the inventory
        // has been modified.
        player.method_31548().method_5431();
        return true;
    }

    /**
     * Example: tradeCount 3 with quantity 16 gives "3 x 16 (48 items)" plus the name, while
     * tradeCount 1 with 16 items gives "16x" plus the name.
     */
    private static String formatTradeQuantity(ShopEntry entry, int tradeCount, long totalItemCount) {
        if (tradeCount <= 1) {
            return totalItemCount + "x " + entry.getDisplayName();
        }
        return tradeCount + " x " + entry.getQuantity() + " (" + totalItemCount + " items) " + entry.getDisplayName();
    }

    /**
     * The note is empty unless the entry is dynamic and the first and last stepped prices differ.
     */
    private String formatDynamicPriceNote(ShopEntry entry, ShopPriceService.TransactionPrices prices) {
        if (!entry.isDynamic() || prices.firstPrice() == prices.lastPrice()) {
            return "";
        }
        return " (dynamic prices stepped from "
                + economyService.formatCurrencyBalance(prices.firstPrice())
                + " to "
                + economyService.formatCurrencyBalance(prices.lastPrice())
                + ")";
    }

    /**
     * Sums the counts of all non-empty main-inventory stacks that match the template's item and
     * data.
     */
    private static int countMatchingItems(class_3222 player, ShopEntry entry) {
        class_1799 target = entry.templateStack();
        int found = 0;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                found += stack.method_7947();
            }
        }
        return found;
    }

    /**
     * Each removed amount goes back to its original slot. An empty slot gets a new stack, and a
     * matching stack is grown. Otherwise method_7394 tries to insert the stack, and if that
     * returns false, method_7328 is called with it.
     */
    private static void restoreRemovedItems(class_3222 player, ShopEntry entry, List<RemovedItem> removedItems) {
        for (RemovedItem removedItem : removedItems) {
            class_1799 restored = entry.templateStack(removedItem.count());
            class_1799 stack = InventoryCompat.mainItems(player).get(removedItem.slot());
            if (stack.method_7960()) {
                InventoryCompat.mainItems(player).set(removedItem.slot(), restored);
            } else if (InventoryCompat.sameItemAndData(stack, restored)) {
                stack.method_7933(removedItem.count());
            } else if (!player.method_31548().method_7394(restored)) {
                player.method_7328(restored, false);
            }
        }
        player.method_31548().method_5431();
    }

    /**
     * Adapter that lets ShopTransactionService check room for, and add, purchased items in this
     * player's main inventory.
     */
    private static class PlayerBuyItemStorage implements ShopTransactionService.BuyItemStorage {
        private final class_3222 player;

        private PlayerBuyItemStorage(class_3222 player) {
            this.player = player;
        }

        @Override
        public long countSpaceFor(ShopEntry entry) {
            return countInventorySpace(player, entry);
        }

        @Override
        public boolean addItems(ShopEntry entry, int count) {
            // The int count is widened to long for the static helper, which restores the inventory
            // itself on failure.
            return ShopActionHandler.addItems(player, entry, count);
        }
    }

    /**
     * Adapter that lets ShopTransactionService count and take sold items from this player's main
     * inventory.
     */
    private static class PlayerSellItemStorage implements ShopTransactionService.SellItemStorage {
        private final class_3222 player;

        private PlayerSellItemStorage(class_3222 player) {
            this.player = player;
        }

        @Override
        public int countMatchingItems(ShopEntry entry) {
            return ShopActionHandler.countMatchingItems(player, entry);
        }

        @Override
        public ShopTransactionService.RemovedItems removeMatchingItems(ShopEntry entry, int count) {
            // Matching stacks are drained in slot order, and each slot and amount taken is
            // recorded so it can be put back.
            int remaining = count;
            List<RemovedItem> removedItems = new ArrayList<>();
            class_1799 target = entry.templateStack();
            for (int i = 0; i < InventoryCompat.mainItems(player).size() && remaining > 0; i++) {
                class_1799 stack = InventoryCompat.mainItems(player).get(i);
                if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                    int toRemove = Math.min(stack.method_7947(), remaining);
                    stack.method_7934(toRemove);
                    removedItems.add(new RemovedItem(i, toRemove));
                    remaining -= toRemove;
                }
            }
            // The inventory change call runs before the shortfall check, so it also covers
            // removals that are about to be undone.
            player.method_31548().method_5431();
            // If the inventory held fewer items than needed, everything taken is returned and null
            // reports the failure.
            if (remaining > 0) {
                ShopActionHandler.restoreRemovedItems(player, entry, removedItems);
                return null;
            }
            // On success the returned RemovedItems is a lambda that puts the same amounts back
            // into the same slots through restoreRemovedItems.
            return () -> ShopActionHandler.restoreRemovedItems(player, entry, removedItems);
        }
    }

    /**
     * slot is an index into the main inventory list, and count is how many items were taken from
     * it.
     */
    private record RemovedItem(int slot, int count) {
    }
}
