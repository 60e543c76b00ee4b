/*
 * Wires up the client side of the economy features: at startup it pairs the two job menus with
 * their screens and registers one receiver per server payload. Snapshot payloads either refresh a
 * matching screen already held in field_1755, or open a new one through method_1507. Each new
 * screen gets callbacks that pass every user action straight back to the server with
 * ClientPlayNetworking.send. Result payloads reach only a screen of the matching type and are
 * dropped when another screen, or none, is open. Every handler runs its work through the client's
 * execute, so screens are read and changed on the client thread.
 */
package com.elrezo.economy.fabric;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.client.market.MarketScreen;
import com.elrezo.economy.client.menu.MenuScreen;
import com.elrezo.economy.client.npc.BankerScreen;
import com.elrezo.economy.client.npc.NpcMenuScreen;
import com.elrezo.economy.client.order.OrdersScreen;
import com.elrezo.economy.client.shop.ShopBlockConfigScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.jobs.JobMainScreen;
import com.elrezo.economy.jobs.JobProgressScreen;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.shop.ShopPackets;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3929;
import net.minecraft.class_437;

public class MiguelEconomyFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // The job menus are server-filled containers, each shown by its screen.
        class_3929.method_17542(MiguelEconomy.JOB_MAIN_MENU, JobMainScreen::new);
        class_3929.method_17542(MiguelEconomy.JOB_PROGRESS_MENU, JobProgressScreen::new);

        // Reusing an open ShopScreen means a fresh snapshot does not replace it with a new
        // instance. Otherwise a new screen is opened with two send callbacks, one for action
        // payloads and one for request payloads.
        ClientPlayNetworking.registerGlobalReceiver(ShopPackets.ShopSnapshotPayload.TYPE, (payload, context) ->
                context.client().execute(() -> {
                    // field_1755 is read inside the queued task, not when the packet arrives, so
                    // the type check sees the screen that is current when the update actually
                    // runs.
                    class_437 current = context.client().field_1755;
                    if (current instanceof ShopScreen shopScreen) {
                        shopScreen.updateSnapshot(payload.snapshot());
                    } else {
                        context.client().method_1507(new ShopScreen(
                                payload.snapshot(), action -> ClientPlayNetworking.send(action),
                                request -> ClientPlayNetworking.send(request)));
                    }
                }));
        // Unlike the snapshot, price history never opens a screen: with no ShopScreen current, the
        // payload is discarded.
        ClientPlayNetworking.registerGlobalReceiver(
                ShopPackets.PriceHistoryResponsePayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof ShopScreen shopScreen) {
                                shopScreen.updatePriceHistory(payload);
                            }
                        }));
        // Shop block configuration follows the same update-or-open rule, with a single callback
        // that sends the selection payload.
        ClientPlayNetworking.registerGlobalReceiver(
                ShopPackets.ShopBlockConfigSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof ShopBlockConfigScreen configScreen) {
                                configScreen.updateSnapshot(payload);
                            } else {
                                context.client().method_1507(new ShopBlockConfigScreen(
                                        payload, select -> ClientPlayNetworking.send(select)));
                            }
                        }));

        // The market screen takes four separate send callbacks, for buy, request, create and
        // manage payloads, and each one only forwards its payload.
        ClientPlayNetworking.registerGlobalReceiver(
                MarketPackets.MarketSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof MarketScreen marketScreen) {
                                marketScreen.updateSnapshot(payload.snapshot());
                            } else {
                                context.client().method_1507(new MarketScreen(payload.snapshot(),
                                        buy -> ClientPlayNetworking.send(buy),
                                        request -> ClientPlayNetworking.send(request),
                                        create -> ClientPlayNetworking.send(create),
                                        manage -> ClientPlayNetworking.send(manage)));
                            }
                        }));
        // Buy results go to handleBuyResult only while a MarketScreen is current; a result that
        // arrives after the player has left the market is ignored.
        ClientPlayNetworking.registerGlobalReceiver(
                MarketPackets.MarketBuyResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof MarketScreen marketScreen) {
                                marketScreen.handleBuyResult(payload);
                            }
                        }));
        // Action results are routed the same way, to handleActionResult, and are dropped without a
        // MarketScreen.
        ClientPlayNetworking.registerGlobalReceiver(
                MarketPackets.MarketActionResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof MarketScreen marketScreen) {
                                marketScreen.handleActionResult(payload);
                            }
                        }));

        // Orders use the update-or-open pattern with five callbacks, forwarding request, create,
        // fulfill, claim and cancel payloads respectively.
        ClientPlayNetworking.registerGlobalReceiver(
                OrderPackets.OrdersSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof OrdersScreen ordersScreen) {
                                ordersScreen.updateSnapshot(payload.snapshot());
                            } else {
                                context.client().method_1507(new OrdersScreen(
                                        payload.snapshot(),
                                        request -> ClientPlayNetworking.send(request),
                                        create -> ClientPlayNetworking.send(create),
                                        fulfill -> ClientPlayNetworking.send(fulfill),
                                        claim -> ClientPlayNetworking.send(claim),
                                        cancel -> ClientPlayNetworking.send(cancel)));
                            }
                        }));
        // Each of the four order result payloads goes to its own handler on an open OrdersScreen
        // and is dropped otherwise.
        ClientPlayNetworking.registerGlobalReceiver(
                OrderPackets.CreateOrderResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof OrdersScreen ordersScreen) {
                                ordersScreen.handleCreateResult(payload);
                            }
                        }));
        ClientPlayNetworking.registerGlobalReceiver(
                OrderPackets.FulfillOrderResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof OrdersScreen ordersScreen) {
                                ordersScreen.handleFulfillResult(payload);
                            }
                        }));
        ClientPlayNetworking.registerGlobalReceiver(
                OrderPackets.ClaimOrderItemsResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof OrdersScreen ordersScreen) {
                                ordersScreen.handleClaimResult(payload);
                            }
                        }));
        ClientPlayNetworking.registerGlobalReceiver(
                OrderPackets.CancelOrderResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof OrdersScreen ordersScreen) {
                                ordersScreen.handleCancelResult(payload);
                            }
                        }));

        // The NPC menu is always opened fresh through method_1507, replacing whatever screen is
        // current, including an earlier NpcMenuScreen; it has no in-place update.
        ClientPlayNetworking.registerGlobalReceiver(
                NpcPackets.NpcMenuSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> context.client().method_1507(
                                new NpcMenuScreen(payload, select -> ClientPlayNetworking.send(select)))));
        // Banker snapshots update an open BankerScreen without reopening it, or else open one with
        // a deposit-all callback and a withdraw callback.
        ClientPlayNetworking.registerGlobalReceiver(
                NpcPackets.NpcBankerSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof BankerScreen banker) {
                                banker.updateSnapshot(payload);
                            } else {
                                context.client().method_1507(new BankerScreen(payload,
                                        depositAll -> ClientPlayNetworking.send(depositAll),
                                        withdraw -> ClientPlayNetworking.send(withdraw)));
                            }
                        }));
        // showResult receives only the success flag and the message; without an open BankerScreen
        // the outcome is not shown.
        ClientPlayNetworking.registerGlobalReceiver(
                NpcPackets.NpcBankerResultPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> {
                            class_437 current = context.client().field_1755;
                            if (current instanceof BankerScreen banker) {
                                banker.showResult(payload.success(), payload.message());
                            }
                        }));
        // Like the NPC menu, every MenuSnapshotPayload opens a new MenuScreen and discards the
        // current screen instead of updating it.
        ClientPlayNetworking.registerGlobalReceiver(
                MenuPackets.MenuSnapshotPayload.TYPE, (payload, context) ->
                        context.client().execute(() -> context.client().method_1507(
                                new MenuScreen(payload, select -> ClientPlayNetworking.send(select)))));
    }
}
