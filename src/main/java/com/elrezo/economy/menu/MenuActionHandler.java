/*
 * Builds the main menu snapshot for a player and routes a section pick to the matching shop,
 * market or orders screen. The snapshot holds the balance, the currency symbol, the money style
 * and four fixed sections, each with an enabled flag and a note. createSnapshot and handleSelect
 * use the same isShopEnabled, isMarketEnabled and isOrdersEnabled checks, so a section shown as
 * disabled also opens nothing when it is picked. handleSelect ignores every pick while the menu
 * command switch is off.
 */
package com.elrezo.economy.menu;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.shop.ShopNetworkBridge;

import java.util.List;

import net.minecraft.class_3222;

public final class MenuActionHandler {

    /**
     * These ids go into MenuSection.id in the snapshot and are compared again in handleSelect, so
     * both sides depend on these exact values.
     */
    public static final int SECTION_SHOP = 0;
    public static final int SECTION_MARKET = 1;
    public static final int SECTION_ORDERS = 2;
    public static final int SECTION_SOON = 3;

    private MenuActionHandler() {
    }

    public static MenuPackets.MenuSnapshotPayload createSnapshot(class_3222 player) {
        // The list order is the order the sections are encoded in. SOON is always disabled with a
        // fixed note, and handleSelect has no case for it.
        List<MenuPackets.MenuSection> sections = List.of(
                shopSection(),
                marketSection(),
                ordersSection(),
                new MenuPackets.MenuSection(SECTION_SOON, "SOON", false, "Coming soon...")
        );
        long balance = MiguelEconomy.getEconomyService().getBalance(player.method_5667());
        String currencySymbol = MiguelEconomy.getEconomyService().getConfig().getCurrencySymbol();
        return new MenuPackets.MenuSnapshotPayload(
                balance,
                currencySymbol,
                MiguelEconomy.getEconomyService().moneyStyle(),
                sections
        );
    }

    public static void handleSelect(class_3222 player, int sectionId) {
        // The menu switch gates every selection, so while it is off even an enabled section opens
        // nothing.
        if (!MiguelEconomy.getEconomyService().getConfig().isMenuCommandEnabled()) return;

        switch (sectionId) {
            case SECTION_SHOP -> {
                // Each case repeats the check that built its section. Unknown ids, including
                // SECTION_SOON, reach default and are ignored.
                if (isShopEnabled()) {
                    ShopNetworkBridge.openShop(player, MiguelEconomy.getShopActionHandler().createSnapshot(player));
                }
            }
            case SECTION_MARKET -> {
                if (isMarketEnabled()) {
                    MarketNetworkBridge.openMarket(player, MiguelEconomy.getMarketActionHandler().createSnapshot(player));
                }
            }
            case SECTION_ORDERS -> {
                if (isOrdersEnabled()) {
                    OrderNetworkBridge.openOrders(player, MiguelEconomy.getOrderActionHandler().createSnapshot(player));
                }
            }
            default -> {}
        }
    }

    /**
     * A config-off shop reports "Disabled on this server". A shop that is on in config but fails
     * isShopEnabled (not initialized, or no categories) reports "No shops are loaded". Enabled
     * sections get an empty note.
     */
    private static MenuPackets.MenuSection shopSection() {
        if (!MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled()) {
            return new MenuPackets.MenuSection(SECTION_SHOP, "Shop", false, "Disabled on this server");
        }
        boolean enabled = isShopEnabled();
        return new MenuPackets.MenuSection(SECTION_SHOP, "Shop", enabled, enabled ? "" : "No shops are loaded");
    }

    private static MenuPackets.MenuSection marketSection() {
        boolean enabled = isMarketEnabled();
        return new MenuPackets.MenuSection(SECTION_MARKET, "Market", enabled, enabled ? "" : "Disabled on this server");
    }

    private static MenuPackets.MenuSection ordersSection() {
        boolean enabled = isOrdersEnabled();
        return new MenuPackets.MenuSection(SECTION_ORDERS, "Orders", enabled, enabled ? "" : "Disabled on this server");
    }

    /**
     * && short-circuits, so getShopService is only asked for categories once the switch is on and
     * isInitialized is true.
     */
    private static boolean isShopEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isShopCommandEnabled() &&
                MiguelEconomy.isInitialized() &&
                MiguelEconomy.getShopService().hasCategories();
    }

    private static boolean isMarketEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isMarketCommandEnabled();
    }

    /**
     * Orders need both the orders command switch and the orders feature switch.
     */
    private static boolean isOrdersEnabled() {
        return MiguelEconomy.getEconomyService().getConfig().isOrdersCommandEnabled() &&
                MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled();
    }
}
