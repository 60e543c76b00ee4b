/*
 * Connects the shared economy core to Fabric at mod load. It initializes the core with a config
 * folder and hooks optional claim and placeholder mods when they are present. It registers the
 * money item, the two shop block tiers and their block entities, and gives each network bridge a
 * function that sends payloads to a player. It then registers the client-to-server and
 * server-to-client payload types, plus one receiver per client request that schedules its work
 * through the server before calling the matching handler. Server start, stop, tick, death, damage
 * and entity-use events are routed to the core's services, and the start and stop hooks touch most
 * services only when MiguelEconomy.isInitialized() is true.
 */
package com.elrezo.economy.fabric;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.block.ShopBlockEntityTypes;
import com.elrezo.economy.block.ShopBlocks;
import com.elrezo.economy.block.Tier1ShopBlock;
import com.elrezo.economy.block.Tier1ShopBlockEntity;
import com.elrezo.economy.block.Tier2ShopBlock;
import com.elrezo.economy.block.Tier2ShopBlockEntity;
import com.elrezo.economy.claim.ClaimServerTick;
import com.elrezo.economy.claim.integration.FtbClaimProvider;
import com.elrezo.economy.claim.integration.OpacClaimProvider;
import com.elrezo.economy.command.EconomyCommands;
import com.elrezo.economy.dashboard.ModAssets;
import com.elrezo.economy.fabric.compat.FabricRegistrar;
import com.elrezo.economy.fabric.compat.FabricTextPlaceholderCompat;
import com.elrezo.economy.item.MoneyItem;
import com.elrezo.economy.jobs.JobsEvents;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketNetworkBridge;
import com.elrezo.economy.market.MarketPackets.CreateMarketListingRequestPayload;
import com.elrezo.economy.market.MarketPackets.MarketActionResultPayload;
import com.elrezo.economy.market.MarketPackets.MarketBuyRequestPayload;
import com.elrezo.economy.market.MarketPackets.MarketBuyResultPayload;
import com.elrezo.economy.market.MarketPackets.MarketManageListingRequestPayload;
import com.elrezo.economy.market.MarketPackets.MarketSnapshotPayload;
import com.elrezo.economy.market.MarketPackets.OpenMarketRequestPayload;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuNetworkBridge;
import com.elrezo.economy.menu.MenuPackets.MenuSelectPayload;
import com.elrezo.economy.menu.MenuPackets.MenuSnapshotPayload;
import com.elrezo.economy.npc.NpcBankerHandler;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.npc.NpcNetworkBridge;
import com.elrezo.economy.npc.NpcPackets.NpcBankerDepositAllPayload;
import com.elrezo.economy.npc.NpcPackets.NpcBankerResultPayload;
import com.elrezo.economy.npc.NpcPackets.NpcBankerSnapshotPayload;
import com.elrezo.economy.npc.NpcPackets.NpcBankerWithdrawPayload;
import com.elrezo.economy.npc.NpcPackets.NpcMenuSelectPayload;
import com.elrezo.economy.npc.NpcPackets.NpcMenuSnapshotPayload;
import com.elrezo.economy.npc.NpcServerTick;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderNetworkBridge;
import com.elrezo.economy.order.OrderPackets.CancelOrderRequestPayload;
import com.elrezo.economy.order.OrderPackets.CancelOrderResultPayload;
import com.elrezo.economy.order.OrderPackets.ClaimOrderItemsRequestPayload;
import com.elrezo.economy.order.OrderPackets.ClaimOrderItemsResultPayload;
import com.elrezo.economy.order.OrderPackets.CreateOrderRequestPayload;
import com.elrezo.economy.order.OrderPackets.CreateOrderResultPayload;
import com.elrezo.economy.order.OrderPackets.FulfillOrderRequestPayload;
import com.elrezo.economy.order.OrderPackets.FulfillOrderResultPayload;
import com.elrezo.economy.order.OrderPackets.OpenOrdersRequestPayload;
import com.elrezo.economy.order.OrderPackets.OrdersSnapshotPayload;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.request.PaymentRequestServerTick;
import com.elrezo.economy.shop.ShopNetworkBridge;
import com.elrezo.economy.shop.ShopPackets.PriceHistoryRequestPayload;
import com.elrezo.economy.shop.ShopPackets.PriceHistoryResponsePayload;
import com.elrezo.economy.shop.ShopPackets.ShopActionPayload;
import com.elrezo.economy.shop.ShopPackets.ShopBlockConfigSnapshotPayload;
import com.elrezo.economy.shop.ShopPackets.ShopBlockSelectItemPayload;
import com.elrezo.economy.shop.ShopPackets.ShopSnapshotPayload;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2591;
import net.minecraft.class_3222;

/**
 * Holds no instance state: all setup runs inside onInitialize, and three static helpers handle the
 * optional placeholder mods.
 */
public class MiguelEconomyFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // This must come first, because every MiguelEconomy accessor used below reads from the
        // core set up here. The config goes in a migueleconomymax subfolder of the loader's config
        // directory, and "Fabric" is passed as the second argument.
        MiguelEconomy.init(FabricLoader.getInstance().getConfigDir().resolve("migueleconomymax"), "Fabric");
        // Text Placeholder API placeholders are registered once, at load. TAB placeholders wait
        // for each server start and are removed on each stop.
        registerTextPlaceholderIntegration();
        // Gives the shared ModAssets code the Fabric resolver before any server starts.
        ModAssets.setResolver(new FabricModAssetResolver());

        // The FTB provider needs both ftbchunks and ftbteams. Catching Throwable means that if
        // either mod is present but the provider cannot be created, including on a LinkageError,
        // the error is only printed to stderr. The claim service then runs without this provider
        // and mod loading continues.
        if (FabricLoader.getInstance().isModLoaded("ftbchunks") && FabricLoader.getInstance().isModLoaded("ftbteams")) {
            try {
                MiguelEconomy.getClaimService().registerProvider(FtbClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into FTB Chunks: " + t);
            }
        }

        // This check is independent of the FTB one, so when both claim mods are loaded the claim
        // service receives two providers.
        if (FabricLoader.getInstance().isModLoaded("openpartiesandclaims")) {
            try {
                MiguelEconomy.getClaimService().registerProvider(OpacClaimProvider.create());
            } catch (Throwable t) {
                System.err.println("[MiguelEconomy] Failed to hook into Open Parties and Claims: " + t);
            }
        }

        // The item is stored in the static MoneyItem.INSTANCE so shared code can reach it. It must
        // be set before registerCreativeEntries reads it a few lines down.
        MoneyItem.INSTANCE = FabricRegistrar.registerItem("money", MoneyItem::new);
        // For each tier the block is registered before its block item, because registerBlockItem
        // takes the block as its argument. Both use the same id string.
        class_2248 tier1ShopBlock = FabricRegistrar.registerBlock("shop_block_tier1", Tier1ShopBlock::new, ShopBlocks.tier1Properties());
        class_1792 tier1ShopBlockItem = FabricRegistrar.registerBlockItem("shop_block_tier1", tier1ShopBlock);
        class_2248 tier2ShopBlock = FabricRegistrar.registerBlock("shop_block_tier2", Tier2ShopBlock::new, ShopBlocks.tier2Properties());
        class_1792 tier2ShopBlockItem = FabricRegistrar.registerBlockItem("shop_block_tier2", tier2ShopBlock);
        // The creative entries take the item objects returned above, so they must come after all
        // three item registrations.
        FabricRegistrar.registerCreativeEntries(MoneyItem.INSTANCE, tier1ShopBlockItem, tier2ShopBlockItem);
        // Each block entity type is tied to the block registered for its tier, so it has to come
        // after that block.
        class_2591<Tier1ShopBlockEntity> tier1ShopBlockEntityType = FabricRegistrar.registerBlockEntity(
            "shop_block_tier1",
            Tier1ShopBlockEntity::new,
            tier1ShopBlock
        );
        class_2591<Tier2ShopBlockEntity> tier2ShopBlockEntityType = FabricRegistrar.registerBlockEntity(
            "shop_block_tier2",
            Tier2ShopBlockEntity::new,
            tier2ShopBlock
        );
        // Shared block code gets the block entity types through these suppliers. Each lambda
        // returns the local type registered just above, so this step must follow both block entity
        // registrations.
        ShopBlockEntityTypes.setTier1Supplier(() -> tier1ShopBlockEntityType);
        ShopBlockEntityTypes.setTier2Supplier(() -> tier2ShopBlockEntityType);

        // Each bridge setter stores a callback that shared code calls to reach one player.
        // Snapshot callbacks wrap the snapshot in its payload record. Result, config, NPC and menu
        // callbacks receive a finished payload and send it unchanged. The open and refresh
        // variants are wired to the same send.
        ShopNetworkBridge.setOpenShopFn((player, snapshot) -> ServerPlayNetworking.send(player, new ShopSnapshotPayload(snapshot)));
        ShopNetworkBridge.setRefreshShopFn((player, snapshot) -> ServerPlayNetworking.send(player, new ShopSnapshotPayload(snapshot)));
        ShopNetworkBridge.setOpenShopBlockConfigFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        MarketNetworkBridge.setOpenMarketFn((player, snapshot) -> ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setRefreshMarketFn((player, snapshot) -> ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot)));
        MarketNetworkBridge.setBuyResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setOpenOrdersFn((player, snapshot) -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setRefreshOrdersFn((player, snapshot) -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot)));
        OrderNetworkBridge.setCreateResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setFulfillResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setClaimResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        OrderNetworkBridge.setCancelResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setOpenNpcMenuFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setOpenBankerFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setRefreshBankerFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        NpcNetworkBridge.setBankerResultFn((player, payload) -> ServerPlayNetworking.send(player, payload));
        MenuNetworkBridge.setOpenMenuFn((player, payload) -> ServerPlayNetworking.send(player, payload));

        // Payload types are registered before the receivers below. Fabric requires a type to be in
        // PayloadTypeRegistry before a global receiver is added for it, and before that type can
        // be sent. playC2S covers what clients may send to the server.
        PayloadTypeRegistry.playC2S().register(ShopActionPayload.TYPE, ShopActionPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(PriceHistoryRequestPayload.TYPE, PriceHistoryRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ShopBlockSelectItemPayload.TYPE, ShopBlockSelectItemPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(OpenMarketRequestPayload.TYPE, OpenMarketRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MarketBuyRequestPayload.TYPE, MarketBuyRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CreateMarketListingRequestPayload.TYPE, CreateMarketListingRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MarketManageListingRequestPayload.TYPE, MarketManageListingRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(OpenOrdersRequestPayload.TYPE, OpenOrdersRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CreateOrderRequestPayload.TYPE, CreateOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(FulfillOrderRequestPayload.TYPE, FulfillOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ClaimOrderItemsRequestPayload.TYPE, ClaimOrderItemsRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(CancelOrderRequestPayload.TYPE, CancelOrderRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NpcMenuSelectPayload.TYPE, NpcMenuSelectPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NpcBankerDepositAllPayload.TYPE, NpcBankerDepositAllPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(NpcBankerWithdrawPayload.TYPE, NpcBankerWithdrawPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(MenuSelectPayload.TYPE, MenuSelectPayload.CODEC);
        // playS2C covers what the server sends. Every payload passed to ServerPlayNetworking.send
        // in this method or in the bridge callbacks has its type listed here, including the
        // config, NPC and menu payloads that are sent unwrapped.
        PayloadTypeRegistry.playS2C().register(MenuSnapshotPayload.TYPE, MenuSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NpcMenuSnapshotPayload.TYPE, NpcMenuSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NpcBankerSnapshotPayload.TYPE, NpcBankerSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(NpcBankerResultPayload.TYPE, NpcBankerResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShopSnapshotPayload.TYPE, ShopSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(PriceHistoryResponsePayload.TYPE, PriceHistoryResponsePayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ShopBlockConfigSnapshotPayload.TYPE, ShopBlockConfigSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MarketSnapshotPayload.TYPE, MarketSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MarketBuyResultPayload.TYPE, MarketBuyResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(MarketActionResultPayload.TYPE, MarketActionResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(OrdersSnapshotPayload.TYPE, OrdersSnapshotPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CreateOrderResultPayload.TYPE, CreateOrderResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FulfillOrderResultPayload.TYPE, FulfillOrderResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(ClaimOrderItemsResultPayload.TYPE, ClaimOrderItemsResultPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(CancelOrderResultPayload.TYPE, CancelOrderResultPayload.CODEC);

        // Every receiver hands its body to context.server().execute, which queues it as a task on
        // the server, so the handlers run there rather than directly in the network callback.
        ServerPlayNetworking.registerGlobalReceiver(ShopActionPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            var handler = MiguelEconomy.getShopActionHandler();
            // Captures this player, so whatever snapshot the handler passes back is sent only to
            // the player who made the request.
            Consumer<ShopSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new ShopSnapshotPayload(snapshot));

            // equals is called on the literal, so a null action matches neither branch. Any action
            // other than "buy" or "sell" is ignored without a reply.
            if ("buy".equals(payload.action())) {
                // The price the client displayed and the trade count are passed to the handler
                // unchanged. This receiver checks neither of them.
                handler.handleBuy(player, payload.categoryId(), payload.entryId(), payload.displayedPrice(), payload.tradeCount(), refresh);
            } else if ("sell".equals(payload.action())) {
                handler.handleSell(player, payload.categoryId(), payload.entryId(), payload.displayedPrice(), payload.tradeCount(), refresh);
            }
        }));

        ServerPlayNetworking.registerGlobalReceiver(PriceHistoryRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            var handler = MiguelEconomy.getShopActionHandler();
            // The handler builds the whole response payload from the category and entry ids, and
            // it goes only to the requester.
            ServerPlayNetworking.send(player, handler.createPriceHistoryResponse(payload.categoryId(), payload.entryId()));
        }));

        ServerPlayNetworking.registerGlobalReceiver(ShopBlockSelectItemPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // Unlike the buy and sell path, no callbacks are passed here. The position, ids and
            // mode from the client go straight to the handler.
            MiguelEconomy.getShopActionHandler().handleShopBlockSelection(player, payload.pos(), payload.categoryId(), payload.entryId(), payload.mode());
        }));

        ServerPlayNetworking.registerGlobalReceiver(OpenMarketRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // Opening the market checks no config flag here, unlike opening orders further down. A
            // snapshot is always built and sent.
            MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
            ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot));
        }));

        ServerPlayNetworking.registerGlobalReceiver(MarketBuyRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
            // Market actions get two channels: refresh pushes an updated MarketSnapshot, and
            // result sends the specific buy result payload.
            Consumer<MarketSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot));
            Consumer<MarketBuyResultPayload> result = buyResult -> ServerPlayNetworking.send(player, buyResult);
            handler.handleBuy(player, payload.listingId(), payload.displayedPrice(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(CreateMarketListingRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
            Consumer<MarketSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot));
            Consumer<MarketActionResultPayload> result = actionResult -> ServerPlayNetworking.send(player, actionResult);
            // Slot, quantity and price come from the client and are passed on with no checks in
            // this receiver.
            handler.handleCreateListing(player, payload.inventorySlot(), payload.quantity(), payload.price(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(MarketManageListingRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
            Consumer<MarketSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new MarketSnapshotPayload(snapshot));
            Consumer<MarketActionResultPayload> result = actionResult -> ServerPlayNetworking.send(player, actionResult);
            // The action string and value are interpreted only by handleManageListing. This
            // receiver passes them through as received.
            handler.handleManageListing(player, payload.action(), payload.listingId(), payload.value(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(OpenOrdersRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // Only the open-orders request checks isOrdersEnabled here. The create, fulfill, claim
            // and cancel receivers call their handlers without this check.
            if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
                // When orders are disabled the player gets this literal text through method_43502
                // with false, and no OrdersSnapshotPayload is sent.
                player.method_43502(class_2561.method_43470("Orders are disabled."), false);
                return;
            }
            OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
            ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot));
        }));

        ServerPlayNetworking.registerGlobalReceiver(CreateOrderRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
            Consumer<OrdersSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot));
            Consumer<CreateOrderResultPayload> result = createResult -> ServerPlayNetworking.send(player, createResult);
            // The requested item, quantity and per-item price go to the handler, along with a
            // refresh callback and a result callback that both target this player.
            handler.handleCreateOrder(player, payload.requestedItem(), payload.quantity(), payload.pricePerItem(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(FulfillOrderRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
            Consumer<OrdersSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot));
            Consumer<FulfillOrderResultPayload> result = fulfillResult -> ServerPlayNetworking.send(player, fulfillResult);
            // Both the per-item price the client displayed and the amount to deliver are
            // forwarded, so the handler can compare the price against its own data.
            handler.handleFulfillOrder(player, payload.orderId(), payload.displayedPricePerItem(), payload.amountToDeliver(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(ClaimOrderItemsRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
            Consumer<OrdersSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot));
            Consumer<ClaimOrderItemsResultPayload> result = claimResult -> ServerPlayNetworking.send(player, claimResult);
            // Claiming and cancelling identify the order only by orderId. Everything else comes
            // from the handler's own state.
            handler.handleClaimOrderItems(player, payload.orderId(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(CancelOrderRequestPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
            Consumer<OrdersSnapshot> refresh = snapshot -> ServerPlayNetworking.send(player, new OrdersSnapshotPayload(snapshot));
            Consumer<CancelOrderResultPayload> result = cancelResult -> ServerPlayNetworking.send(player, cancelResult);
            handler.handleCancelOrder(player, payload.orderId(), refresh, result);
        }));

        ServerPlayNetworking.registerGlobalReceiver(NpcMenuSelectPayload.TYPE, (payload, context) -> context.server().execute(() -> {
            var player = context.player();
            // NPC menu choices are resolved by spawn id and index, through a static handler rather
            // than a MiguelEconomy accessor.
            NpcInteractionHandler.handleMenuSelect(player, payload.spawnId(), payload.index());
        }));

        // The deposit-all payload carries no fields that are read here. Only the sending player is
        // passed on.
        ServerPlayNetworking.registerGlobalReceiver(NpcBankerDepositAllPayload.TYPE, (payload, context) -> context.server().execute(() ->
            NpcBankerHandler.handleDepositAll(context.player())));

        ServerPlayNetworking.registerGlobalReceiver(NpcBankerWithdrawPayload.TYPE, (payload, context) -> context.server().execute(() ->
            NpcBankerHandler.handleWithdraw(context.player(), payload.amount())));

        // Menu selection forwards only the section id, which the static MenuActionHandler
        // resolves.
        ServerPlayNetworking.registerGlobalReceiver(MenuSelectPayload.TYPE, (payload, context) -> context.server().execute(() ->
            MenuActionHandler.handleSelect(context.player(), payload.sectionId())));

        // Commands are registered for every environment value. The registry access and environment
        // arguments are ignored.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> EconomyCommands.register(dispatcher));

        // onServerStopping runs before the isInitialized check, so it is called even when the
        // guarded block is skipped. Inside the guard, inline shop contexts are cleared and TAB
        // placeholders removed before the economy service shuts down. The stores are then written
        // one by one, and pending payment requests are cleared rather than saved.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // MiguelEconomy.onServerStopping saves and clears the jobs progress.
            MiguelEconomy.onServerStopping(server);
            if (MiguelEconomy.isInitialized()) {
                MiguelEconomy.getShopActionHandler().clearInlineShopContexts();
                unregisterTabPlaceholderIntegration();
                MiguelEconomy.getEconomyService().shutdown();
                MiguelEconomy.getShopPriceService().saveQuietly();
                // Unlike the price, claim and daily reward stores, the market and order saves take
                // the server as an argument.
                MiguelEconomy.getMarketService().saveQuietly(server);
                MiguelEconomy.getOrderService().saveQuietly(server);
                MiguelEconomy.getClaimService().save();
                MiguelEconomy.getDailyRewardService().save();
                MiguelEconomy.getDashboardService().shutdown();
                MiguelEconomy.getPaymentRequestService().clear();
            }
        });

        // AFTER_DEATH fires for every living entity, but only class_3222 instances are charged.
        // applyDeathPenalty receives the player's method_5667 value and the string of method_5477,
        // and returns the amount taken. For example, a return of 250 is formatted by
        // formatRawBalance and followed by the currency name in the message, while a return of 0
        // sends no message.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof class_3222 player) {
                long penalty = MiguelEconomy.getEconomyService().applyDeathPenalty(player.method_5667(), player.method_5477().getString());
                if (penalty > 0L) {
                    player.method_64398(class_2561.method_43470("You lost " + MiguelEconomy.getEconomyService().formatRawBalance(penalty)
                        + " " + MiguelEconomy.getEconomyService().getConfig().getCurrencyName() + " due to death penalty."));
                }
            }
        });

        // Job XP from block breaks and kills, and the jobs save on disconnect.
        JobsEvents.register();

        // This callback is shared by client and server. When method_8608 is true, or the player is
        // not a class_3222, it returns field_5811 without calling the NPC handler. Otherwise it
        // returns field_5812 only when handleInteract returns true.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (world.method_8608() || !(player instanceof class_3222 serverPlayer)) {
                return class_1269.field_5811;
            }
            return NpcInteractionHandler.handleInteract(serverPlayer, entity) ? class_1269.field_5812 : class_1269.field_5811;
        });

        // An ALLOW_DAMAGE listener that returns false cancels the damage, so tracked NPC entities
        // take none. This listener allows damage to every other entity.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> !NpcInteractionHandler.isTrackedNpcEntity(entity));

        // This uses SERVER_STARTED, so it runs after the server has finished starting, and
        // onServerStarting is called unconditionally. Shop templates and NPC shop templates are
        // resolved before ensureAllSpawned, and TAB placeholders are registered again on each
        // start.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Loads jobs.json and the world's jobs progress.
            MiguelEconomy.onServerStarting(server);
            if (MiguelEconomy.isInitialized()) {
                registerTabPlaceholderIntegration();
                MiguelEconomy.getShopService().resolveTemplates(server);
                MiguelEconomy.getNpcService().resolveShopTemplates(server);
                MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(server);
                MiguelEconomy.getClaimService().onServerStarted(server);
                MiguelEconomy.getDashboardService().onServerStarted();
            }
        });

        // These listeners run at the end of every server tick in the order they are registered.
        // Only the NPC, claim and payment request ticks are passed as method references with the
        // server argument.
        ServerTickEvents.END_SERVER_TICK.register(NpcServerTick::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(ClaimServerTick::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(PaymentRequestServerTick::onServerTick);
        ServerTickEvents.END_SERVER_TICK.register(server -> MiguelEconomy.getShopActionHandler().pruneInlineShopContexts(server));
        ServerTickEvents.END_SERVER_TICK.register(server -> MiguelEconomy.getDashboardService().onServerTick(server));
        // Jobs progress autosave.
        ServerTickEvents.END_SERVER_TICK.register(MiguelEconomy::onServerTick);
    }

    /**
     * The mod id check means FabricTextPlaceholderCompat is touched only when placeholder-api is
     * loaded. Catching LinkageError also covers its classes failing to link. Success and failure
     * both print to stderr.
     */
    private static void registerTextPlaceholderIntegration() {
        if (FabricLoader.getInstance().isModLoaded("placeholder-api")) {
            try {
                FabricTextPlaceholderCompat.register();
                System.err.println("[MiguelEconomy] Registered Text Placeholder API balance placeholders.");
            } catch (RuntimeException | LinkageError t) {
                System.err.println("[MiguelEconomy] Failed to register Text Placeholder API placeholders: " + t);
            }
        }
    }

    /**
     * Called from the server-started hook, so with TAB loaded it runs once per server start.
     * Errors are printed, not rethrown, so startup continues.
     */
    private static void registerTabPlaceholderIntegration() {
        if (FabricLoader.getInstance().isModLoaded("tab")) {
            try {
                FabricTabPlaceholderIntegration.register();
                System.err.println("[MiguelEconomy] Registered TAB balance placeholders.");
            } catch (RuntimeException | LinkageError t) {
                System.err.println("[MiguelEconomy] Failed to register TAB placeholders: " + t);
            }
        }
    }

    /**
     * A false return from unregister only prints the pending message. This method schedules
     * nothing itself and does not throw on failure, so the stopping hook goes on to the saves.
     */
    private static void unregisterTabPlaceholderIntegration() {
        if (FabricLoader.getInstance().isModLoaded("tab")) {
            try {
                if (!FabricTabPlaceholderIntegration.unregister()) {
                    System.err.println("[MiguelEconomy] TAB placeholder cleanup is pending and will be retried.");
                }
            } catch (RuntimeException | LinkageError t) {
                System.err.println("[MiguelEconomy] Failed to unregister TAB placeholders: " + t);
            }
        }
    }
}
