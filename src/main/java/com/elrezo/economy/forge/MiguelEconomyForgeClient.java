/*
 * Client-side receivers for the server's payloads, each turning one payload into a change to the
 * screen on display. Snapshot handlers update the matching screen in place when it is already the
 * value of f_91080_. Otherwise they build a new screen through m_91152_, with callbacks that send
 * each user action back through ForgeNetworking.sendToServer. Result handlers act only when the
 * matching screen is open and drop the payload otherwise. The NPC menu and main menu snapshots
 * always open a fresh screen.
 */
package com.elrezo.economy.forge;

import com.elrezo.economy.client.market.MarketScreen;
import com.elrezo.economy.client.menu.MenuScreen;
import com.elrezo.economy.client.npc.BankerScreen;
import com.elrezo.economy.client.npc.NpcMenuScreen;
import com.elrezo.economy.client.order.OrdersScreen;
import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.shop.ShopPackets;

import net.minecraft.client.Minecraft;

public final class MiguelEconomyForgeClient {

    /**
     * Static handlers only, so the private constructor prevents instances.
     */
    private MiguelEconomyForgeClient() {}

    public static void handleShopSnapshot(ShopPackets.ShopSnapshotPayload payload) {
        // Updating in place keeps the open ShopScreen and its state instead of replacing it on
        // every refresh.
        if (Minecraft.m_91087_().f_91080_ instanceof ShopScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            // The first callback sends shop actions and the second sends price history requests to
            // the server.
            Minecraft.m_91087_().m_91152_(new ShopScreen(payload.snapshot(),
                    action -> ForgeNetworking.sendToServer(action),
                    request -> ForgeNetworking.sendToServer(request)));
        }
    }

    public static void handlePriceHistoryResponse(ShopPackets.PriceHistoryResponsePayload payload) {
        // A price history response that arrives after the shop screen has closed is ignored.
        if (Minecraft.m_91087_().f_91080_ instanceof ShopScreen screen) {
            screen.updatePriceHistory(payload);
        }
    }

    public static void handleShopBlockConfigSnapshot(ShopPackets.ShopBlockConfigSnapshotPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof ShopBlockConfigScreen screen) {
            screen.updateSnapshot(payload);
        } else {
            Minecraft.m_91087_().m_91152_(new ShopBlockConfigScreen(payload,
                    select -> ForgeNetworking.sendToServer(select)));
        }
    }

    public static void handleMarketSnapshot(MarketPackets.MarketSnapshotPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof MarketScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            // The four callbacks carry buy, request, create and manage packets, in that order, as
            // the MarketScreen constructor receives them.
            Minecraft.m_91087_().m_91152_(new MarketScreen(payload.snapshot(),
                    buy -> ForgeNetworking.sendToServer(buy),
                    request -> ForgeNetworking.sendToServer(request),
                    create -> ForgeNetworking.sendToServer(create),
                    manage -> ForgeNetworking.sendToServer(manage)));
        }
    }

    public static void handleMarketBuyResult(MarketPackets.MarketBuyResultPayload payload) {
        // A buy result is handled only while a MarketScreen is shown, so a result for a closed
        // market is dropped.
        if (Minecraft.m_91087_().f_91080_ instanceof MarketScreen screen) {
            screen.handleBuyResult(payload);
        }
    }

    public static void handleMarketActionResult(MarketPackets.MarketActionResultPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof MarketScreen screen) {
            screen.handleActionResult(payload);
        }
    }

    public static void handleOrdersSnapshot(OrderPackets.OrdersSnapshotPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof OrdersScreen screen) {
            screen.updateSnapshot(payload.snapshot());
        } else {
            // The callbacks are passed in the order request, create, fulfill, claim, cancel, each
            // sending its packet unchanged to the server.
            Minecraft.m_91087_().m_91152_(new OrdersScreen(payload.snapshot(),
                    request -> ForgeNetworking.sendToServer(request),
                    create -> ForgeNetworking.sendToServer(create),
                    fulfill -> ForgeNetworking.sendToServer(fulfill),
                    claim -> ForgeNetworking.sendToServer(claim),
                    cancel -> ForgeNetworking.sendToServer(cancel)));
        }
    }

    public static void handleCreateOrderResult(OrderPackets.CreateOrderResultPayload payload) {
        // Each order result handler below checks for OrdersScreen, so results only reach an open
        // orders view.
        if (Minecraft.m_91087_().f_91080_ instanceof OrdersScreen screen) {
            screen.handleCreateResult(payload);
        }
    }

    public static void handleFulfillOrderResult(OrderPackets.FulfillOrderResultPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof OrdersScreen screen) {
            screen.handleFulfillResult(payload);
        }
    }

    public static void handleClaimOrderItemsResult(OrderPackets.ClaimOrderItemsResultPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof OrdersScreen screen) {
            screen.handleClaimResult(payload);
        }
    }

    public static void handleCancelOrderResult(OrderPackets.CancelOrderResultPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof OrdersScreen screen) {
            screen.handleCancelResult(payload);
        }
    }

    public static void handleNpcMenuSnapshot(NpcPackets.NpcMenuSnapshotPayload payload) {
        // No screen check is made, so any open screen is replaced by a new NpcMenuScreen each
        // time.
        Minecraft.m_91087_().m_91152_(new NpcMenuScreen(payload, select -> ForgeNetworking.sendToServer(select)));
    }

    public static void handleNpcBankerSnapshot(NpcPackets.NpcBankerSnapshotPayload payload) {
        // A banker snapshot refreshes an open BankerScreen. Otherwise it opens one wired to
        // deposit-all and withdraw packets.
        if (Minecraft.m_91087_().f_91080_ instanceof BankerScreen bankerScreen) {
            bankerScreen.updateSnapshot(payload);
        } else {
            Minecraft.m_91087_().m_91152_(new BankerScreen(payload,
                    depositAll -> ForgeNetworking.sendToServer(depositAll),
                    withdraw -> ForgeNetworking.sendToServer(withdraw)));
        }
    }

    public static void handleNpcBankerResult(NpcPackets.NpcBankerResultPayload payload) {
        if (Minecraft.m_91087_().f_91080_ instanceof BankerScreen bankerScreen) {
            // Only the success flag and the message of the result reach the screen.
            bankerScreen.showResult(payload.success(), payload.message());
        }
    }

    public static void handleMenuSnapshot(MenuPackets.MenuSnapshotPayload payload) {
        // Like the NPC menu, this always replaces the current screen, even when a MenuScreen is
        // already open.
        Minecraft.m_91087_().m_91152_(new MenuScreen(payload,
                select -> ForgeNetworking.sendToServer(select)));
    }
}
