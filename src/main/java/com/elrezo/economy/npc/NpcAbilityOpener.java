/*
 * Turns an openable NPC ability into a screen for a player. For each ability it builds a snapshot
 * from the relevant handler and sends it through the network bridge for that feature. open and
 * menuLabel both switch on the record type, and dialogue and commands abilities reach default in
 * each: open does nothing for them, and menuLabel returns "Unknown".
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.shop.ShopCategory;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopSnapshot;

import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class NpcAbilityOpener {

    private NpcAbilityOpener() {
    }

    public static void open(class_3222 player, NpcAbility ability) {
        // Dialogue and commands abilities land in default and open nothing here.
        switch (ability) {
            case NpcAbility.ShopAbility shop -> openShop(player, shop);
            case NpcAbility.BankerAbility banker -> openBanker(player);
            case NpcAbility.MarketAbility market -> openMarket(player);
            case NpcAbility.OrdersAbility orders -> openOrders(player);
            default -> {
            }
        }
    }

    private static void openShop(class_3222 player, NpcAbility.ShopAbility shop) {
        ShopSnapshot snapshot;
        // An inline shop builds its snapshot from the ability's own name and items. A category
        // shop is looked up by id each time it is opened, so a category that is gone sends a chat
        // message instead of a screen.
        if (shop.isInline()) {
            snapshot = MiguelEconomy.getShopActionHandler()
                    .createInlineSnapshot(player, shop.shopName(), shop.items());
        } else {
            ShopCategory category = MiguelEconomy.getShopService().getCategory(shop.categoryId());
            if (category == null) {
                player.method_64398(class_2561.method_43470("This shop is not available right now."));
                return;
            }
            snapshot = MiguelEconomy.getShopActionHandler().createSnapshotForCategory(player, category);
        }
        ShopNetworkBridge.openShop(player, snapshot);
    }

    private static void openBanker(class_3222 player) {
        NpcNetworkBridge.openBanker(player, NpcBankerHandler.createSnapshot(player));
    }

    private static void openMarket(class_3222 player) {
        MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
        MarketNetworkBridge.openMarket(player, snapshot);
    }

    private static void openOrders(class_3222 player) {
        // Only the orders feature switch is checked here; the menu path in MenuActionHandler also
        // requires the orders command switch.
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            player.method_64398(class_2561.method_43470("Orders are disabled."));
            return;
        }
        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        OrderNetworkBridge.openOrders(player, snapshot);
    }

    /**
     * Every category shop is labelled "Shop", while an inline shop uses its own shopName.
     */
    static String menuLabel(NpcAbility ability) {
        return switch (ability) {
            case NpcAbility.ShopAbility shop -> shop.isInline() ? shop.shopName() : "Shop";
            case NpcAbility.BankerAbility banker -> "Banker";
            case NpcAbility.MarketAbility market -> "Market";
            case NpcAbility.OrdersAbility orders -> "Orders";
            default -> "Unknown";
        };
    }
}
