/*
 * Registers every economy packet on one Forge SimpleChannel and routes each to its handler, in
 * both directions. register() pairs each payload class with its write/read methods: sb wraps
 * server-bound messages so they run on the server thread with the sending player, and cb wraps
 * client-bound messages so their task runs only on the client dist. Server handlers fetch the
 * matching action handler from MiguelEconomy and pass it callbacks. The callbacks send refreshed
 * snapshots or result payloads back to the same player through sendToPlayer. Message ids come from
 * the shared index counter in call order, so both sides must run register() with the same
 * sequence.
 */
package com.elrezo.economy.forge;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.market.MarketActionHandler;
import com.elrezo.economy.market.MarketPackets;
import com.elrezo.economy.market.MarketSnapshot;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuPackets;
import com.elrezo.economy.npc.NpcBankerHandler;
import com.elrezo.economy.npc.NpcInteractionHandler;
import com.elrezo.economy.npc.NpcPackets;
import com.elrezo.economy.order.OrderActionHandler;
import com.elrezo.economy.order.OrderPackets;
import com.elrezo.economy.order.OrdersSnapshot;
import com.elrezo.economy.shop.ShopActionHandler;
import com.elrezo.economy.shop.ShopPackets;
import com.elrezo.economy.shop.ShopSnapshot;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Static-only holder: the private constructor blocks instances, and all state lives in the static
 * channel and the id counter.
 */
public final class ForgeNetworking {
    /**
     * Both the client-accept and server-accept predicates are PROTOCOL::equals, so a connection is
     * accepted only when the other side reports exactly this string. Change it whenever payload
     * layouts or registration order change, so mismatched builds are refused instead of misreading
     * packets.
     */
    private static final String PROTOCOL = "1";
    /**
     * The channel id is migueleconomy:main; the first supplier advertises PROTOCOL to the peer,
     * and the two predicates check what the peer advertises.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("migueleconomy", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals
    );

    /**
     * Discriminator counter, post-incremented once per sb or cb call, so each registration takes
     * the next id, starting from 0. It is not synchronized and is only touched during register().
     */
    private static int index = 0;

    private ForgeNetworking() {
    }

    /**
     * Runs 31 registrations in a fixed order, giving ids 0 to 30. For example, ShopActionPayload
     * is registered first and gets id 0, NpcBankerWithdrawPayload gets 14, ShopSnapshotPayload
     * gets 15, and the menu pair at the end gets 29 and 30. Inserting a line anywhere shifts every
     * later id, so client and server must be built from the same list.
     */
    public static void register() {
        sb(ShopPackets.ShopActionPayload.class, ShopPackets.ShopActionPayload::write, ShopPackets.ShopActionPayload::read, ForgeNetworking::handleShopAction);
        sb(ShopPackets.PriceHistoryRequestPayload.class, ShopPackets.PriceHistoryRequestPayload::write, ShopPackets.PriceHistoryRequestPayload::read, ForgeNetworking::handlePriceHistoryRequest);
        sb(ShopPackets.ShopBlockSelectItemPayload.class, ShopPackets.ShopBlockSelectItemPayload::write, ShopPackets.ShopBlockSelectItemPayload::read, ForgeNetworking::handleShopBlockSelect);
        sb(MarketPackets.OpenMarketRequestPayload.class, MarketPackets.OpenMarketRequestPayload::write, MarketPackets.OpenMarketRequestPayload::read, ForgeNetworking::handleOpenMarket);
        sb(MarketPackets.MarketBuyRequestPayload.class, MarketPackets.MarketBuyRequestPayload::write, MarketPackets.MarketBuyRequestPayload::read, ForgeNetworking::handleMarketBuy);
        sb(MarketPackets.CreateMarketListingRequestPayload.class, MarketPackets.CreateMarketListingRequestPayload::write, MarketPackets.CreateMarketListingRequestPayload::read, ForgeNetworking::handleCreateMarketListing);
        sb(MarketPackets.MarketManageListingRequestPayload.class, MarketPackets.MarketManageListingRequestPayload::write, MarketPackets.MarketManageListingRequestPayload::read, ForgeNetworking::handleManageMarketListing);
        sb(OrderPackets.OpenOrdersRequestPayload.class, OrderPackets.OpenOrdersRequestPayload::write, OrderPackets.OpenOrdersRequestPayload::read, ForgeNetworking::handleOpenOrders);
        sb(OrderPackets.CreateOrderRequestPayload.class, OrderPackets.CreateOrderRequestPayload::write, OrderPackets.CreateOrderRequestPayload::read, ForgeNetworking::handleCreateOrder);
        sb(OrderPackets.FulfillOrderRequestPayload.class, OrderPackets.FulfillOrderRequestPayload::write, OrderPackets.FulfillOrderRequestPayload::read, ForgeNetworking::handleFulfillOrder);
        sb(OrderPackets.ClaimOrderItemsRequestPayload.class, OrderPackets.ClaimOrderItemsRequestPayload::write, OrderPackets.ClaimOrderItemsRequestPayload::read, ForgeNetworking::handleClaimOrderItems);
        sb(OrderPackets.CancelOrderRequestPayload.class, OrderPackets.CancelOrderRequestPayload::write, OrderPackets.CancelOrderRequestPayload::read, ForgeNetworking::handleCancelOrder);
        sb(NpcPackets.NpcMenuSelectPayload.class, NpcPackets.NpcMenuSelectPayload::write, NpcPackets.NpcMenuSelectPayload::read, ForgeNetworking::handleNpcMenuSelect);
        sb(NpcPackets.NpcBankerDepositAllPayload.class, NpcPackets.NpcBankerDepositAllPayload::write, NpcPackets.NpcBankerDepositAllPayload::read, ForgeNetworking::handleNpcBankerDepositAll);
        sb(NpcPackets.NpcBankerWithdrawPayload.class, NpcPackets.NpcBankerWithdrawPayload::write, NpcPackets.NpcBankerWithdrawPayload::read, ForgeNetworking::handleNpcBankerWithdraw);

        // Each client task is built as msg -> () -> ..., a Runnable that references
        // MiguelEconomyForgeClient only inside its body. That class is touched only when cb's dist
        // check actually runs the task on the client.
        cb(ShopPackets.ShopSnapshotPayload.class, ShopPackets.ShopSnapshotPayload::write, ShopPackets.ShopSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleShopSnapshot(msg));
        cb(ShopPackets.PriceHistoryResponsePayload.class, ShopPackets.PriceHistoryResponsePayload::write, ShopPackets.PriceHistoryResponsePayload::read, msg -> () -> MiguelEconomyForgeClient.handlePriceHistoryResponse(msg));
        cb(ShopPackets.ShopBlockConfigSnapshotPayload.class, ShopPackets.ShopBlockConfigSnapshotPayload::write, ShopPackets.ShopBlockConfigSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleShopBlockConfigSnapshot(msg));
        cb(MarketPackets.MarketSnapshotPayload.class, MarketPackets.MarketSnapshotPayload::write, MarketPackets.MarketSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleMarketSnapshot(msg));
        cb(MarketPackets.MarketBuyResultPayload.class, MarketPackets.MarketBuyResultPayload::write, MarketPackets.MarketBuyResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleMarketBuyResult(msg));
        cb(MarketPackets.MarketActionResultPayload.class, MarketPackets.MarketActionResultPayload::write, MarketPackets.MarketActionResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleMarketActionResult(msg));
        cb(OrderPackets.OrdersSnapshotPayload.class, OrderPackets.OrdersSnapshotPayload::write, OrderPackets.OrdersSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleOrdersSnapshot(msg));
        cb(OrderPackets.CreateOrderResultPayload.class, OrderPackets.CreateOrderResultPayload::write, OrderPackets.CreateOrderResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleCreateOrderResult(msg));
        cb(OrderPackets.FulfillOrderResultPayload.class, OrderPackets.FulfillOrderResultPayload::write, OrderPackets.FulfillOrderResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleFulfillOrderResult(msg));
        cb(OrderPackets.ClaimOrderItemsResultPayload.class, OrderPackets.ClaimOrderItemsResultPayload::write, OrderPackets.ClaimOrderItemsResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleClaimOrderItemsResult(msg));
        cb(OrderPackets.CancelOrderResultPayload.class, OrderPackets.CancelOrderResultPayload::write, OrderPackets.CancelOrderResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleCancelOrderResult(msg));
        cb(NpcPackets.NpcMenuSnapshotPayload.class, NpcPackets.NpcMenuSnapshotPayload::write, NpcPackets.NpcMenuSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleNpcMenuSnapshot(msg));
        cb(NpcPackets.NpcBankerSnapshotPayload.class, NpcPackets.NpcBankerSnapshotPayload::write, NpcPackets.NpcBankerSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleNpcBankerSnapshot(msg));
        cb(NpcPackets.NpcBankerResultPayload.class, NpcPackets.NpcBankerResultPayload::write, NpcPackets.NpcBankerResultPayload::read, msg -> () -> MiguelEconomyForgeClient.handleNpcBankerResult(msg));
        // The menu select/snapshot pair is registered after all the others and gets ids 29 and 30.
        // New entries placed above it move these ids as well.
        sb(MenuPackets.MenuSelectPayload.class, MenuPackets.MenuSelectPayload::write, MenuPackets.MenuSelectPayload::read, ForgeNetworking::handleMenuSelect);
        cb(MenuPackets.MenuSnapshotPayload.class, MenuPackets.MenuSnapshotPayload::write, MenuPackets.MenuSnapshotPayload::read, msg -> () -> MiguelEconomyForgeClient.handleMenuSnapshot(msg));
    }

    /**
     * Client-side send: the channel encodes the payload with the encoder registered for its class.
     */
    public static void sendToServer(Object payload) {
        CHANNEL.sendToServer(payload);
    }

    /**
     * Server-side send to one player; PacketDistributor.PLAYER takes a supplier, so the lambda
     * just returns the given player.
     */
    public static void sendToPlayer(ServerPlayer player, Object payload) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), payload);
    }

    // "sb" = register message that can be sent from the client to the server
    private static <T> void sb(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, BiConsumer<T, ServerPlayer> handler) {
        // Registers a server-bound message whose handler is restricted to PLAY_TO_SERVER by the
        // Optional direction argument.
        CHANNEL.registerMessage(
                index++,
                type,
                encoder,
                decoder,
            (msg, ctx) -> {
                // ctx is a Supplier of the NetworkEvent.Context; the context provides both the
                // sender and the work queue.
                NetworkEvent.Context context = ctx.get();
                // The packet handler runs on the network thread, so the real handler is deferred
                // to the server's main thread. There it can touch players, inventories and economy
                // state without racing the game tick.
                context.enqueueWork(() -> {
                    // The sender is resolved inside the queued task, and a null sender makes the
                    // message a silent no-op rather than calling the handler with no player.
                    ServerPlayer player = context.getSender();
                    if (player != null) {
                        handler.accept(msg, player);
                    }
                });
                // Marks the packet handled right away, before the queued work runs, so Forge does
                // not report it as unhandled.
                context.setPacketHandled(true);
            },
                Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );
    }

    // "cb" = register message sent from the server to the client; its task only runs on the client
    private static <T> void cb(Class<T> type, BiConsumer<T, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, T> decoder, Function<T, Runnable> clientTask) {
        // Registers a client-bound message limited to PLAY_TO_CLIENT; clientTask maps a decoded
        // payload to the Runnable to execute.
        CHANNEL.registerMessage(
                index++,
                type,
                encoder,
                decoder,
            (msg, ctx) -> {
                NetworkEvent.Context context = ctx.get();
                // The work is still queued onto the main thread, then DistExecutor.unsafeRunWhenOn
                // runs the task only on the client dist and does nothing on a dedicated server.
                // The double supplier delays applying clientTask until that dist check passes.
                context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> clientTask.apply(msg).run()));
                // Handled is set unconditionally, including on a dist where the task was skipped.
                context.setPacketHandled(true);
            },
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    /**
     * Dispatches on the action string: "buy" and "sell" go to the shop handler, and any other
     * value, including null, falls through with no reply. The literal is on the left so a null
     * action cannot throw.
     */
    private static void handleShopAction(ShopPackets.ShopActionPayload payload, ServerPlayer player) {
        ShopActionHandler handler = MiguelEconomy.getShopActionHandler();

        // Refresh callback handed to the shop handler: each snapshot it receives is wrapped and
        // sent back to this player only.
        Consumer<ShopSnapshot> refresh = snapshot ->
            sendToPlayer(player, new ShopPackets.ShopSnapshotPayload(snapshot));

        if ("buy".equals(payload.action())) {
            handler.handleBuy(player, payload.categoryId(), payload.itemId(),
                payload.displayedPrice(), payload.tradeCount(), refresh);
        } else if ("sell".equals(payload.action())) {
            handler.handleSell(player, payload.categoryId(), payload.itemId(),
                payload.displayedPrice(), payload.tradeCount(), refresh);
        }
    }

    /**
     * The shop handler builds the whole response payload, and it is forwarded unchanged to the
     * requesting player.
     */
    private static void handlePriceHistoryRequest(ShopPackets.PriceHistoryRequestPayload payload, ServerPlayer player) {
        ShopActionHandler handler = MiguelEconomy.getShopActionHandler();
        sendToPlayer(player, handler.createPriceHistoryResponse(payload.categoryId(), payload.itemId()));
    }

    /**
     * Selection is delegated with the block position, category, item and mode taken straight from
     * the payload, and this method sends no reply itself.
     */
    private static void handleShopBlockSelect(ShopPackets.ShopBlockSelectItemPayload payload, ServerPlayer player) {
        MiguelEconomy.getShopActionHandler().handleShopBlockSelection(player, payload.pos(), payload.categoryId(), payload.itemId(), payload.mode());
    }

    /**
     * The request payload carries no fields that are read here. A fresh snapshot is built for this
     * player and sent back directly.
     */
    private static void handleOpenMarket(MarketPackets.OpenMarketRequestPayload payload, ServerPlayer player) {
        MarketSnapshot snapshot = MiguelEconomy.getMarketActionHandler().createSnapshot(player);
        sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
    }

    /**
     * The market handler gets two callbacks bound to this player: refresh wraps a MarketSnapshot
     * into a snapshot payload, and result forwards the buy result as-is. The client's
     * displayedPrice is passed along for the handler to check against.
     */
    private static void handleMarketBuy(MarketPackets.MarketBuyRequestPayload payload, ServerPlayer player) {
        MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
        Consumer<MarketSnapshot> refresh = snapshot -> sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
        Consumer<MarketPackets.MarketBuyResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleBuy(player, payload.listingId(), payload.displayedPrice(), refresh, result);
    }

    /**
     * Same callback pattern as a market buy, passing the chosen inventory slot, quantity and price
     * to the listing creation.
     */
    private static void handleCreateMarketListing(MarketPackets.CreateMarketListingRequestPayload payload, ServerPlayer player) {
        MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
        Consumer<MarketSnapshot> refresh = snapshot -> sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
        Consumer<MarketPackets.MarketActionResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleCreateListing(player, payload.inventorySlot(), payload.quantity(), payload.price(), refresh, result);
    }

    /**
     * The action, listing id and value are passed through unparsed, so the market handler alone
     * decides what each action means.
     */
    private static void handleManageMarketListing(MarketPackets.MarketManageListingRequestPayload payload, ServerPlayer player) {
        MarketActionHandler handler = MiguelEconomy.getMarketActionHandler();
        Consumer<MarketSnapshot> refresh = snapshot -> sendToPlayer(player, new MarketPackets.MarketSnapshotPayload(snapshot));
        Consumer<MarketPackets.MarketActionResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleManageListing(player, payload.action(), payload.listingId(), payload.value(), refresh, result);
    }

    private static void handleOpenOrders(OrderPackets.OpenOrdersRequestPayload payload, ServerPlayer player) {
        // Only this open request reads the orders-enabled flag. When it is off, the player gets a
        // plain chat message and no orders snapshot is sent.
        if (!MiguelEconomy.getEconomyService().getConfig().isOrdersEnabled()) {
            player.m_240418_(
                Component.m_237113_("Orders are disabled."),
                false
            );
            return;
        }
        // Orders are on, so a snapshot is built for this player and sent back.
        OrdersSnapshot snapshot = MiguelEconomy.getOrderActionHandler().createSnapshot(player);
        sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
    }

    /**
     * Order creation follows the same two-callback pattern: refresh wraps an OrdersSnapshot, and
     * result forwards the typed result payload unchanged.
     */
    private static void handleCreateOrder(OrderPackets.CreateOrderRequestPayload payload, ServerPlayer player) {
        OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
        Consumer<OrdersSnapshot> refresh = snapshot -> sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
        Consumer<OrderPackets.CreateOrderResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleCreateOrder(player, payload.requestedItem(), payload.quantity(), payload.pricePerItem(), refresh, result);
    }

    /**
     * The client's displayedPricePerItem goes to the handler along with the amount to deliver, so
     * the handler can compare against the current order price.
     */
    private static void handleFulfillOrder(OrderPackets.FulfillOrderRequestPayload payload, ServerPlayer player) {
        OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
        Consumer<OrdersSnapshot> refresh = snapshot -> sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
        Consumer<OrderPackets.FulfillOrderResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleFulfillOrder(player, payload.orderId(), payload.displayedPricePerItem(), payload.amountToDeliver(), refresh, result);
    }

    /**
     * Claiming needs only the order id; the same refresh and result wiring carries the outcome
     * back to this player.
     */
    private static void handleClaimOrderItems(OrderPackets.ClaimOrderItemsRequestPayload payload, ServerPlayer player) {
        OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
        Consumer<OrdersSnapshot> refresh = snapshot -> sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
        Consumer<OrderPackets.ClaimOrderItemsResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleClaimOrderItems(player, payload.orderId(), refresh, result);
    }

    /**
     * Cancellation mirrors claiming: the order id plus callbacks that answer only this player.
     */
    private static void handleCancelOrder(OrderPackets.CancelOrderRequestPayload payload, ServerPlayer player) {
        OrderActionHandler handler = MiguelEconomy.getOrderActionHandler();
        Consumer<OrdersSnapshot> refresh = snapshot -> sendToPlayer(player, new OrderPackets.OrdersSnapshotPayload(snapshot));
        Consumer<OrderPackets.CancelOrderResultPayload> result = r -> sendToPlayer(player, r);
        handler.handleCancelOrder(player, payload.orderId(), refresh, result);
    }

    /**
     * The NPC spawn id and menu index go to a static handler, and any reply is left to that
     * handler.
     */
    private static void handleNpcMenuSelect(NpcPackets.NpcMenuSelectPayload payload, ServerPlayer player) {
        NpcInteractionHandler.handleMenuSelect(player, payload.spawnId(), payload.index());
    }

    /**
     * Forwards only the section id to the static menu handler.
     */
    private static void handleMenuSelect(MenuPackets.MenuSelectPayload payload, ServerPlayer player) {
        MenuActionHandler.handleSelect(player, payload.sectionId());
    }

    /**
     * Deposit-all needs no payload fields; only the player is passed on.
     */
    private static void handleNpcBankerDepositAll(NpcPackets.NpcBankerDepositAllPayload payload, ServerPlayer player) {
        NpcBankerHandler.handleDepositAll(player);
    }

    /**
     * Passes the requested withdraw amount from the payload unchanged to the static banker
     * handler.
     */
    private static void handleNpcBankerWithdraw(NpcPackets.NpcBankerWithdrawPayload payload, ServerPlayer player) {
        NpcBankerHandler.handleWithdraw(player, payload.amount());
    }
}
