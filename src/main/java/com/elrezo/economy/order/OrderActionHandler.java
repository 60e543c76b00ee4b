/*
 * Handles the four player actions on a buy-order board (create, fulfill, claim and cancel). Each
 * request is checked against EconomyConfig, currency moves through EconomyService, items move
 * through the inventory compat helpers, and PlayerOrder state is persisted through OrderService.
 * Each public handler is synchronized on this instance, so two actions sent through the same
 * handler never interleave their checks and changes. A handler reports its outcome by messaging
 * the player, passing a result payload to resultCallback and then a fresh OrdersSnapshot from
 * createSnapshot to refreshCallback. When a later step fails after money or items have already
 * moved, the earlier steps are undone with compensate or restoreItems.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyConfig;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.InventoryTx;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Keeps no order or balance state of its own. Orders live in OrderService and balances in
 * EconomyService, so the synchronized handlers only serialize calls that come through this
 * instance.
 */
public class OrderActionHandler {
    private final OrderService orderService;
    private final EconomyService economyService;

    public OrderActionHandler(OrderService orderService, EconomyService economyService) {
        this.orderService = orderService;
        this.economyService = economyService;
    }

    /**
     * Builds the view sent to the client: the player's orders as returned by getOrdersForSnapshot,
     * the player's and the server's active-order counts, the current balance and every
     * order-related config limit. If loading throws IOException, the player is told and a snapshot
     * is still returned. It holds the listings added before the failure, and the counts stay 0
     * unless the buyer count loaded before the total failed.
     */
    public OrdersSnapshot createSnapshot(class_3222 player) {
        List<OrderListingSnapshot> snapshots = new ArrayList<>();
        MinecraftServer server = ServerCompat.server(player);
        int playerActiveOrders = 0;
        int totalActiveOrders = 0;
        try {
            for (PlayerOrder order : orderService.getOrdersForSnapshot(server, player.method_5667())) {
                snapshots.add(OrderListingSnapshot.fromOrder(order));
            }
            playerActiveOrders = orderService.countActiveOrdersForBuyer(server, player.method_5667());
            totalActiveOrders = orderService.countActiveOrders(server);
        } catch (IOException e) {
            player.method_43502(class_2561.method_43470("Failed to load player orders: " + e.getMessage()), false);
        }

        EconomyConfig config = economyService.getConfig();
        return new OrdersSnapshot(
                snapshots,
                economyService.getBalance(player.method_5667()),
                config.getCurrencySymbol(),
                config.getCurrencyName(),
                economyService.moneyStyle(),
                config.isOrdersEnabled(),
                config.isOrdersTaxEnabled(),
                config.getOrdersTaxFreeListing(),
                config.getOrdersCreationTaxPercent(),
                config.getOrdersMaxQuantityPerOrder(),
                config.getOrdersMinPricePerItem(),
                config.getOrdersMaxPricePerItem(),
                config.getOrdersMaxConcurrentOrdersPerPlayer(),
                playerActiveOrders,
                config.getOrdersMaxTotalActiveOrders(),
                totalActiveOrders
        );
    }

    /**
     * Validates in a fixed order: feature flag, item, quantity range, price range, overflow of
     * quantity × price, per-player and global active limits, then balance. Only then is reserve
     * plus tax withdrawn and the order added. Withdrawing first means the order is never stored
     * unpaid. Example: 10 items at 25 reserve 250; with a 5% tax that applies, the tax is 12 and
     * 262 is withdrawn.
     */
    public synchronized void handleCreateOrder(
            class_3222 buyer,
            class_1799 requestedItem,
            int quantity,
            long pricePerItem,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.CreateOrderResultPayload> resultCallback) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isOrdersEnabled()) {
            sendCreateFailure(buyer, "Orders are disabled.", refreshCallback, resultCallback);
            return;
        }

        // sanitizeTemplate returns null for anything unusable (null, method_7960 true,
        // unregistered, or minecraft:air), and this maps every such case to a single message.
        class_1799 template = sanitizeTemplate(requestedItem);
        if (template == null) {
            sendCreateFailure(buyer, "Select a valid item for the order.", refreshCallback, resultCallback);
            return;
        }
        // Zero and negative quantities are both refused here, so later arithmetic only sees
        // positive quantities.
        if (quantity <= 0) {
            sendCreateFailure(buyer, "Quantity must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        if (quantity > config.getOrdersMaxQuantityPerOrder()) {
            sendCreateFailure(buyer, "Quantity cannot exceed " + config.getOrdersMaxQuantityPerOrder() + ".", refreshCallback, resultCallback);
            return;
        }
        if (pricePerItem < config.getOrdersMinPricePerItem()) {
            sendCreateFailure(buyer, "Price per item must be at least " + format(config.getOrdersMinPricePerItem()) + ".", refreshCallback, resultCallback);
            return;
        }
        if (pricePerItem > config.getOrdersMaxPricePerItem()) {
            sendCreateFailure(buyer, "Price per item cannot exceed " + format(config.getOrdersMaxPricePerItem()) + ".", refreshCallback, resultCallback);
            return;
        }

        long reserveCost;
        try {
            // The quantity is widened to long and multiplied with multiplyExact. A quantity near
            // the int limit at a very large price then fails with a message instead of wrapping to
            // a negative or small reserve that would pass the balance check.
            reserveCost = Math.multiplyExact((long) quantity, pricePerItem);
        } catch (ArithmeticException e) {
            sendCreateFailure(buyer, "Total order cost is too large.", refreshCallback, resultCallback);
            return;
        }

        MinecraftServer server = ServerCompat.server(buyer);
        int playerActiveOrders;
        try {
            // The buyer's count is kept outside the try because calculateCreationTax uses it to
            // decide whether this listing still falls inside the tax-free allowance.
            playerActiveOrders = orderService.countActiveOrdersForBuyer(server, buyer.method_5667());
            // The check uses >= because the new order adds one. With a limit of 5 and 5 active
            // orders, creation is refused.
            if (playerActiveOrders >= config.getOrdersMaxConcurrentOrdersPerPlayer()) {
                sendCreateFailure(buyer, "You have reached the active order limit of " + config.getOrdersMaxConcurrentOrdersPerPlayer() + ".", refreshCallback, resultCallback);
                return;
            }
            if (orderService.countActiveOrders(server) >= config.getOrdersMaxTotalActiveOrders()) {
                sendCreateFailure(buyer, "The orders board is full. Try again later.", refreshCallback, resultCallback);
                return;
            }
        } catch (IOException e) {
            sendCreateFailure(buyer, "Failed to load player orders: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // The tax is computed on the reserve alone. Reserve and tax are then added with addExact,
        // because a reserve near Long.MAX_VALUE plus any tax could otherwise wrap.
        long creationTaxAmount = calculateCreationTax(reserveCost, config, playerActiveOrders);
        long totalCharge;
        try {
            totalCharge = Math.addExact(reserveCost, creationTaxAmount);
        } catch (ArithmeticException e) {
            sendCreateFailure(buyer, "Total order charge is too large.", refreshCallback, resultCallback);
            return;
        }
        // The balance is checked first so that a plain shortfall gets a message naming the exact
        // total. The result of withdraw is still checked in case the withdrawal itself is refused.
        if (economyService.getBalance(buyer.method_5667()) < totalCharge) {
            sendCreateFailure(buyer, "Insufficient " + config.getCurrencyName() + ". You need " + format(totalCharge) + ".", refreshCallback, resultCallback);
            return;
        }

        EconomyService.EconomyResult withdraw = economyService.withdraw(buyer.method_5667(), buyer.method_5477().getString(), totalCharge);
        if (!withdraw.isSuccess()) {
            sendCreateFailure(buyer, withdraw.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // A random UUID string serves as the order id that fulfill, claim and cancel later look up
        // through getOrder.
        String orderId = UUID.randomUUID().toString();
        // The tax amount is stored on the order because handleCancelOrder refunds
        // getCreationTaxAmount when isUntouched reports true.
        PlayerOrder order = new PlayerOrder(
                orderId,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                template,
                pricePerItem,
                quantity,
                quantity,
                0,
                creationTaxAmount,
                Instant.now(),
                false
        );

        // addOrder is given both limits again, so the limit check is repeated at insert time.
        OrderService.AddOrderResult addResult = orderService.addOrder(
                server,
                order,
                config.getOrdersMaxConcurrentOrdersPerPlayer(),
                config.getOrdersMaxTotalActiveOrders()
        );
        // By this point the full charge has been withdrawn, so all of totalCharge is handed back
        // with compensate before the refusal message from addOrder is reported.
        if (!addResult.successful()) {
            economyService.compensate(buyer.method_5667(), buyer.method_5477().getString(), totalCharge, true, "an order that could not be created");
            sendCreateFailure(buyer, addResult.message(), refreshCallback, resultCallback);
            return;
        }
        // Logging happens only after the order is stored, so the logs never record an order that
        // was compensated away.
        logOrderCreatedAndReserved(buyer, order, reserveCost);
        // The tax gets its own record, and only when it is positive. The reserve records below
        // therefore carry the reserve alone.
        if (creationTaxAmount > 0L) {
            economyService.logOrderCreationTax(buyer.method_5667(), buyer.method_5477().getString(), order.getId(), order.getItemId(),
                    order.getItemName(), quantity, pricePerItem, config.getOrdersCreationTaxPercent(), creationTaxAmount);
        }

        String message = "Created order for " + quantity + "x " + order.getItemName()
                + " at " + format(pricePerItem) + " each. Reserved " + format(reserveCost);
        if (creationTaxAmount > 0L) {
            message += " plus " + format(creationTaxAmount) + " tax";
        }
        message += ".";
        buyer.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.CreateOrderResultPayload(true, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * Lets a player other than the buyer deliver up to the remaining quantity from the main
     * inventory for amountToDeliver × price. The deposit does not touch the buyer's balance,
     * because that money was withdrawn when the order was created. The steps run as validate,
     * count, check overflow, take items, deposit, then update and save, and each failure after
     * items are taken rolls back the steps before it.
     */
    public synchronized void handleFulfillOrder(
            class_3222 fulfiller,
            String orderId,
            long displayedPricePerItem,
            int amountToDeliver,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.FulfillOrderResultPayload> resultCallback) {
        EconomyConfig config = economyService.getConfig();
        if (!config.isOrdersEnabled()) {
            sendFulfillFailure(fulfiller, "Orders are disabled.", refreshCallback, resultCallback);
            return;
        }

        PlayerOrder order;
        try {
            order = orderService.getOrder(ServerCompat.server(fulfiller), orderId);
        } catch (IOException e) {
            sendFulfillFailure(fulfiller, "Failed to load player orders: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        if (order == null) {
            sendFulfillFailure(fulfiller, "That order no longer exists.", refreshCallback, resultCallback);
            return;
        }
        // The check uses <= 0 rather than == 0, so any order at or below zero remaining is treated
        // as filled. This covers cancelled orders, which handleCancelOrder sets to remaining 0.
        if (order.getRemainingQuantity() <= 0) {
            sendFulfillFailure(fulfiller, "That order is already filled.", refreshCallback, resultCallback);
            return;
        }
        if (fulfiller.method_5667().equals(order.getBuyerUuid())) {
            sendFulfillFailure(fulfiller, "You cannot fulfill your own order.", refreshCallback, resultCallback);
            return;
        }
        // displayedPricePerItem is the price the client showed. A mismatch means the listing the
        // player acted on is stale, so nothing is delivered at a price the player did not see.
        if (displayedPricePerItem != order.getPricePerItem()) {
            sendFulfillFailure(fulfiller, "Order price changed. Please try again.", refreshCallback, resultCallback);
            return;
        }
        if (amountToDeliver <= 0) {
            sendFulfillFailure(fulfiller, "Amount to deliver must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        // Example: with 6 remaining, delivering 7 is refused with "only needs 6", while 6 is
        // accepted and completes the order.
        if (amountToDeliver > order.getRemainingQuantity()) {
            sendFulfillFailure(fulfiller, "That order only needs " + order.getRemainingQuantity() + " more items.", refreshCallback, resultCallback);
            return;
        }

        // Only InventoryCompat.mainItems is searched, and stacks must pass sameItemAndData against
        // the template. Items elsewhere, or matching items with different data, are not counted.
        int available = countMatchingItems(fulfiller, order);
        if (available < amountToDeliver) {
            sendFulfillFailure(fulfiller, "You need " + amountToDeliver + "x " + order.getItemName() + " to fulfill this order. You have " + available + ".", refreshCallback, resultCallback);
            return;
        }

        long payout;
        try {
            payout = Math.multiplyExact((long) amountToDeliver, order.getPricePerItem());
            // Make sure the payout cannot overflow the fulfiller's balance.
            Math.addExact(economyService.getBalance(fulfiller.method_5667()), payout);
        } catch (ArithmeticException e) {
            sendFulfillFailure(fulfiller, "Payout is too large.", refreshCallback, resultCallback);
            return;
        }

        // The items are taken before the deposit, so a fulfiller can never be paid for items that
        // were not removed.
        List<class_1799> removedItems = removeMatchingItems(fulfiller, order, amountToDeliver);
        // Since available was already checked, the removal is expected to total amountToDeliver.
        // If the recorded stacks sum to anything else, whatever was taken goes back and nothing is
        // paid.
        if (countStacks(removedItems) != amountToDeliver) {
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, "Failed to remove delivered items.", refreshCallback, resultCallback);
            return;
        }

        // If the deposit is refused, the items are returned and the order is left unchanged,
        // because nothing else has moved yet.
        EconomyService.EconomyResult deposit = economyService.deposit(fulfiller.method_5667(), fulfiller.method_5477().getString(), payout);
        if (!deposit.isSuccess()) {
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, deposit.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // The old values are kept so the in-memory order can be reverted if saving fails. Moving
        // the amount from remaining to stored keeps their sum the same. Example: remaining 10,
        // stored 0, deliver 4 gives remaining 6 and stored 4.
        int previousRemaining = order.getRemainingQuantity();
        int previousStored = order.getStoredQuantity();
        order.setRemainingQuantity(previousRemaining - amountToDeliver);
        order.setStoredQuantity(previousStored + amountToDeliver);
        try {
            orderService.saveNow(ServerCompat.server(fulfiller));
        } catch (IOException e) {
            // Rollback runs in reverse: the order fields first, then the payout reclaimed through
            // compensate, then the items returned to the fulfiller.
            order.setRemainingQuantity(previousRemaining);
            order.setStoredQuantity(previousStored);
            economyService.compensate(fulfiller.method_5667(), fulfiller.method_5477().getString(), payout, false, "an order fulfillment that could not be saved");
            restoreItems(fulfiller, removedItems);
            sendFulfillFailure(fulfiller, "Failed to save order fulfillment: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        // The log is written after the save with the updated order, so remaining 0 is logged as a
        // completion.
        logOrderFulfilled(fulfiller, order, amountToDeliver, payout);

        String message = "Fulfilled " + amountToDeliver + "x " + order.getItemName() + " for " + format(payout) + ".";
        fulfiller.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.FulfillOrderResultPayload(true, message));
        refreshCallback.accept(createSnapshot(fulfiller));
    }

    /**
     * Moves delivered items (the stored quantity) from the order into the buyer's inventory,
     * capped by the room countInventorySpace reports. Example: 100 stored with room for 64 claims
     * 64, leaves 36 stored and saves the order. Once stored reaches 0 and shouldRemove agrees, the
     * order is removed instead of saved.
     */
    public synchronized void handleClaimOrderItems(
            class_3222 buyer,
            String orderId,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.ClaimOrderItemsResultPayload> resultCallback) {
        if (!economyService.getConfig().isOrdersEnabled()) {
            sendClaimFailure(buyer, "Orders are disabled.", refreshCallback, resultCallback);
            return;
        }

        PlayerOrder order;
        try {
            order = orderService.getOrder(ServerCompat.server(buyer), orderId);
        } catch (IOException e) {
            sendClaimFailure(buyer, "Failed to load player orders: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        if (order == null) {
            sendClaimFailure(buyer, "That order no longer exists.", refreshCallback, resultCallback);
            return;
        }
        // Only the buyer may claim. The buyer is allowed to claim after cancelling, since cancel
        // leaves the stored quantity as it is.
        if (!buyer.method_5667().equals(order.getBuyerUuid())) {
            sendClaimFailure(buyer, "You can only claim your own orders.", refreshCallback, resultCallback);
            return;
        }
        if (order.getStoredQuantity() <= 0) {
            sendClaimFailure(buyer, "No delivered items are ready to claim.", refreshCallback, resultCallback);
            return;
        }

        int capacity = countInventorySpace(buyer, order.getRequestedItemTemplate());
        if (capacity <= 0) {
            sendClaimFailure(buyer, "Inventory full.", refreshCallback, resultCallback);
            return;
        }

        // The request is capped at the reported room, but addItems may still add less. That is why
        // stored is reduced by the returned count, not by amountToClaim.
        int amountToClaim = Math.min(order.getStoredQuantity(), capacity);
        int claimed = addItems(buyer, order.getRequestedItemTemplate(), amountToClaim);
        // A result of 0 means even the first chunk did not fit, so nothing changed and stored
        // stays as it was.
        if (claimed <= 0) {
            sendClaimFailure(buyer, "Inventory full.", refreshCallback, resultCallback);
            return;
        }

        order.setStoredQuantity(order.getStoredQuantity() - claimed);
        // Unlike fulfill and cancel, a save failure here does not roll back. The items are already
        // in the inventory, so the player is warned, the in-memory decrement stands, and the claim
        // is still reported as a success.
        try {
            if (order.shouldRemove()) {
                orderService.removeOrder(ServerCompat.server(buyer), order.getId());
            } else {
                orderService.saveNow(ServerCompat.server(buyer));
            }
        } catch (IOException e) {
            buyer.method_43502(class_2561.method_43470("Claimed items, but failed to save orders: " + e.getMessage()), false);
        }
        logOrderClaimed(buyer, order, claimed);

        String message = "Claimed " + claimed + "x " + order.getItemName() + ".";
        if (order.getStoredQuantity() > 0) {
            message += " " + order.getStoredQuantity() + " remain stored.";
        }
        buyer.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.ClaimOrderItemsResultPayload(true, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * Refunds the unfilled reserve (remaining × price), plus the creation tax only when
     * isUntouched, then sets remaining to 0 and marks the order cancelled. Stored items stay
     * claimable. Returns true only on success. Example: an order of 10 at 25 with tax 12 and 4
     * delivered has 6 remaining, so it refunds 150, plus the 12 only if isUntouched still reports
     * true.
     */
    public synchronized boolean handleCancelOrder(
            class_3222 buyer,
            String orderId,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.CancelOrderResultPayload> resultCallback) {
        if (!economyService.getConfig().isOrdersEnabled()) {
            return sendCancelFailure(buyer, "Orders are disabled.", refreshCallback, resultCallback);
        }

        PlayerOrder order;
        try {
            order = orderService.getOrder(ServerCompat.server(buyer), orderId);
        } catch (IOException e) {
            return sendCancelFailure(buyer, "Failed to load player orders: " + e.getMessage(), refreshCallback, resultCallback);
        }
        if (order == null) {
            return sendCancelFailure(buyer, "That order no longer exists.", refreshCallback, resultCallback);
        }
        if (!buyer.method_5667().equals(order.getBuyerUuid())) {
            return sendCancelFailure(buyer, "You can only cancel your own orders.", refreshCallback, resultCallback);
        }
        // The check uses <= 0, so a fully filled or already cancelled order cannot be cancelled
        // again. This stops the refund from being paid twice.
        if (order.getRemainingQuantity() <= 0) {
            return sendCancelFailure(buyer, "That order has no remaining quantity to cancel.", refreshCallback, resultCallback);
        }

        long reserveRefund;
        long taxRefund;
        long refund;
        try {
            reserveRefund = Math.multiplyExact((long) order.getRemainingQuantity(), order.getPricePerItem());
            // The tax is refunded in full or not at all. There is no partial tax refund for a
            // partly filled order.
            taxRefund = order.isUntouched() ? order.getCreationTaxAmount() : 0L;
            refund = Math.addExact(reserveRefund, taxRefund);
        } catch (ArithmeticException e) {
            return sendCancelFailure(buyer, "Refund is too large.", refreshCallback, resultCallback);
        }

        // The refund is deposited before the order changes. If saving then fails, the deposit is
        // taken back with compensate.
        EconomyService.EconomyResult deposit = economyService.deposit(buyer.method_5667(), buyer.method_5477().getString(), refund);
        if (!deposit.isSuccess()) {
            return sendCancelFailure(buyer, deposit.getMessage(), refreshCallback, resultCallback);
        }

        // The previous remaining quantity and cancelled flag are kept so a failed save can restore
        // the order exactly. previousRemaining is also the quantity logged as cancelled.
        int previousRemaining = order.getRemainingQuantity();
        boolean previousCancelled = order.isCancelled();
        order.setRemainingQuantity(0);
        order.setCancelled(true);
        try {
            // shouldRemove decides whether the order disappears or is kept and saved. It is kept,
            // for example, when delivered items are still stored for claiming.
            if (order.shouldRemove()) {
                orderService.removeOrder(ServerCompat.server(buyer), order.getId());
            } else {
                orderService.saveNow(ServerCompat.server(buyer));
            }
        } catch (IOException e) {
            order.setRemainingQuantity(previousRemaining);
            order.setCancelled(previousCancelled);
            economyService.compensate(buyer.method_5667(), buyer.method_5477().getString(), refund, false, "an order cancellation that could not be saved");
            return sendCancelFailure(buyer, "Failed to save order cancellation: " + e.getMessage(), refreshCallback, resultCallback);
        }
        logOrderCancelledAndRefunded(buyer, order, previousRemaining, refund, reserveRefund, taxRefund);

        // The default message is replaced when tax was refunded. It gains a note when a creation
        // tax existed but was kept, and another when delivered items are still stored.
        String message = "Cancelled order and refunded " + format(refund) + ".";
        if (taxRefund > 0L) {
            message = "Cancelled untouched order and refunded " + format(refund) + " including " + format(taxRefund) + " tax.";
        } else if (order.getCreationTaxAmount() > 0L && !order.isUntouched()) {
            message += " Creation tax was not refunded because the order was already fulfilled.";
        }
        if (order.getStoredQuantity() > 0) {
            message += " Delivered items remain claimable.";
        }
        buyer.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.CancelOrderResultPayload(true, message));
        refreshCallback.accept(createSnapshot(buyer));
        return true;
    }

    /**
     * Returns null for a null request, one where method_7960 is true, an item whose registry key
     * is null or unregistered, or minecraft:air. Otherwise it returns a template built from the
     * request with method_7972 and given count 1 through method_7939.
     */
    private static class_1799 sanitizeTemplate(class_1799 requestedItem) {
        if (requestedItem == null || requestedItem.method_7960()) {
            return null;
        }
        class_2960 id = RegistryCompat.itemKey(requestedItem.method_7909());
        if (id == null || !RegistryCompat.hasItem(id) || "minecraft:air".equals(id.toString())) {
            return null;
        }
        class_1799 template = requestedItem.method_7972();
        template.method_7939(1);
        return template;
    }

    /**
     * Sums method_7947 over main-inventory stacks that are non-empty and pass sameItemAndData
     * against the order's template. This is the same filter removeMatchingItems applies, so the
     * two agree on what counts.
     */
    private static int countMatchingItems(class_3222 player, PlayerOrder order) {
        class_1799 target = order.getRequestedItemTemplate();
        int found = 0;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (!stack.method_7960() && InventoryCompat.sameItemAndData(stack, target)) {
                found += stack.method_7947();
            }
        }
        return found;
    }

    /**
     * Walks InventoryCompat.mainItems in order and takes from each matching stack no more than is
     * still needed. For each, it records a separate stack of the taken count so the caller can
     * check the total with countStacks and return exactly those items with restoreItems. Example:
     * needing 40 from stacks of 32 and 64 takes 32, then 8, and leaves 56. method_5431 runs once
     * after the loop.
     */
    private static List<class_1799> removeMatchingItems(class_3222 player, PlayerOrder order, int amount) {
        class_1799 target = order.getRequestedItemTemplate();
        int remaining = amount;
        List<class_1799> removed = new ArrayList<>();
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (remaining <= 0) {
                break;
            }
            if (stack.method_7960() || !InventoryCompat.sameItemAndData(stack, target)) {
                continue;
            }
            int toRemove = Math.min(stack.method_7947(), remaining);
            class_1799 removedStack = stack.method_7972();
            removedStack.method_7939(toRemove);
            removed.add(removedStack);
            stack.method_7934(toRemove);
            remaining -= toRemove;
        }
        player.method_31548().method_5431();
        return removed;
    }

    /**
     * Totals method_7947 across the recorded stacks. An empty list gives 0.
     */
    private static int countStacks(List<class_1799> stacks) {
        int count = 0;
        for (class_1799 stack : stacks) {
            count += stack.method_7947();
        }
        return count;
    }

    /**
     * Each recorded stack is passed through method_7972, and the result is offered to the
     * inventory with method_7394. When that returns false, the same result goes to method_7328 on
     * the player instead.
     */
    private static void restoreItems(class_3222 player, List<class_1799> stacks) {
        for (class_1799 stack : stacks) {
            class_1799 copy = stack.method_7972();
            if (!player.method_31548().method_7394(copy)) {
                player.method_7328(copy, false);
            }
        }
        player.method_31548().method_5431();
    }

    /**
     * An empty slot counts the template's method_7914 value, and a matching stack counts
     * method_7914 minus its current count. Non-matching slots add nothing. Example: 2 empty slots
     * and one matching stack of 50 with a max of 64 give 64 + 64 + 14 = 142.
     */
    private static int countInventorySpace(class_3222 player, class_1799 template) {
        int capacity = 0;
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (stack.method_7960()) {
                capacity += template.method_7914();
            } else if (InventoryCompat.sameItemAndData(stack, template)) {
                capacity += stack.method_7914() - stack.method_7947();
            }
        }
        return capacity;
    }

    /**
     * Adds in chunks of at most the template's max stack size. Each chunk goes through
     * InventoryTx.addAllOrNothing, and the loop stops at the first chunk that is refused. The
     * return value counts only accepted chunks. Example: 150 with a max of 64 tries 64, 64, then
     * 22.
     */
    private static int addItems(class_3222 player, class_1799 template, int amount) {
        int added = 0;
        int remaining = amount;
        int maxStackSize = template.method_7914();
        while (remaining > 0) {
            int toAdd = Math.min(maxStackSize, remaining);
            class_1799 stack = template.method_7972();
            stack.method_7939(toAdd);
            if (!InventoryTx.addAllOrNothing(player, stack)) {
                break;
            }
            added += toAdd;
            remaining -= toAdd;
        }
        player.method_31548().method_5431();
        return added;
    }

    /**
     * The failure helpers all follow one shape: a chat message, a result payload marked false,
     * then a refreshed snapshot so the client shows current orders and balance.
     */
    private void sendCreateFailure(
            class_3222 player,
            String message,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.CreateOrderResultPayload> resultCallback) {
        player.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.CreateOrderResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
    }

    private void sendFulfillFailure(
            class_3222 player,
            String message,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.FulfillOrderResultPayload> resultCallback) {
        player.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.FulfillOrderResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
    }

    private void sendClaimFailure(
            class_3222 player,
            String message,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.ClaimOrderItemsResultPayload> resultCallback) {
        player.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.ClaimOrderItemsResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
    }

    /**
     * Returns false so handleCancelOrder can return the outcome in the same statement that reports
     * it.
     */
    private boolean sendCancelFailure(
            class_3222 player,
            String message,
            Consumer<OrdersSnapshot> refreshCallback,
            Consumer<OrderPackets.CancelOrderResultPayload> resultCallback) {
        player.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new OrderPackets.CancelOrderResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
        return false;
    }

    /**
     * No tax is charged when taxing is off, the percent is 0 or less, or the buyer had fewer
     * active orders than the tax-free allowance before this one. With an allowance of 2, the first
     * two concurrent orders are free. Otherwise the tax is that percent of reserveCost, rounded
     * down. Example: a reserve of 1,234 at 7% gives 12 × 7 + 34 × 7 / 100 = 84 + 2 = 86, which
     * equals floor(8,638 / 100).
     */
    private static long calculateCreationTax(long reserveCost, EconomyConfig config, int activeOrdersBeforeCreate) {
        if (!config.isOrdersTaxEnabled()
                || config.getOrdersCreationTaxPercent() <= 0
                || activeOrdersBeforeCreate < config.getOrdersTaxFreeListing()) {
            return 0L;
        }

        int percent = config.getOrdersCreationTaxPercent();
        // Split into hundreds and remainder so large costs do not overflow when multiplied.
        return reserveCost / 100L * percent + (reserveCost % 100L * percent) / 100L;
    }

    /**
     * All amounts in player messages go through the economy's currency formatting, so they match
     * how balances are shown elsewhere.
     */
    private String format(long amount) {
        return economyService.formatCurrencyBalance(amount);
    }

    /**
     * Writes two records that share one transaction id and timestamp. ORDER_CREATED carries amount
     * 0, and ORDER_RESERVED carries the negative reserve. Both show the balance after the
     * withdrawal. The tax is excluded here because it is logged by logOrderCreationTax.
     */
    private void logOrderCreatedAndReserved(class_3222 buyer, PlayerOrder order, long reserveCost) {
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        Map<String, String> metadata = metadata(
                "price_per_item", Long.toString(order.getPricePerItem()),
                "reserve", Long.toString(reserveCost)
        );
        long balanceAfter = economyService.getBalance(buyer.method_5667());
        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                TransactionType.ORDER_CREATED,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                null,
                null,
                0L,
                balanceAfter,
                order.getItemId(),
                order.getItemName(),
                order.getOriginalQuantity(),
                order.getId(),
                metadata
        ));
        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                TransactionType.ORDER_RESERVED,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                null,
                null,
                -reserveCost,
                balanceAfter,
                order.getItemId(),
                order.getItemName(),
                order.getOriginalQuantity(),
                order.getId(),
                metadata
        ));
    }

    /**
     * This is called after the order is updated, so remaining 0 selects ORDER_COMPLETED. Two
     * records share an id. The fulfiller's record carries the payout and their balance. The
     * buyer's record carries amount 0 and getDisplayBalance. Each names the other player as the
     * counterpart.
     */
    private void logOrderFulfilled(class_3222 fulfiller, PlayerOrder order, int fulfilledQuantity, long payout) {
        TransactionType type = order.getRemainingQuantity() == 0
                ? TransactionType.ORDER_COMPLETED
                : TransactionType.ORDER_PARTIALLY_FULFILLED;
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        Map<String, String> metadata = metadata(
                "price_per_item", Long.toString(order.getPricePerItem()),
                "remaining_quantity", Integer.toString(order.getRemainingQuantity()),
                "stored_quantity", Integer.toString(order.getStoredQuantity())
        );
        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                type,
                fulfiller.method_5667(),
                fulfiller.method_5477().getString(),
                order.getBuyerUuid(),
                order.getBuyerName(),
                payout,
                economyService.getBalance(fulfiller.method_5667()),
                order.getItemId(),
                order.getItemName(),
                fulfilledQuantity,
                order.getId(),
                metadata
        ));
        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                type,
                order.getBuyerUuid(),
                order.getBuyerName(),
                fulfiller.method_5667(),
                fulfiller.method_5477().getString(),
                0L,
                economyService.getDisplayBalance(order.getBuyerUuid()),
                order.getItemId(),
                order.getItemName(),
                fulfilledQuantity,
                order.getId(),
                metadata
        ));
    }

    /**
     * A single record with a null transaction id and amount 0, since claiming moves items and no
     * money. The metadata gives the stored quantity left after the claim.
     */
    private void logOrderClaimed(class_3222 buyer, PlayerOrder order, int claimedQuantity) {
        economyService.logTransaction(new TransactionRecord(
                null,
                Instant.now(),
                TransactionType.ORDER_CLAIMED,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                null,
                null,
                0L,
                economyService.getDisplayBalance(buyer.method_5667()),
                order.getItemId(),
                order.getItemName(),
                claimedQuantity,
                order.getId(),
                metadata("stored_quantity", Integer.toString(order.getStoredQuantity()))
        ));
    }

    /**
     * ORDER_CANCELLED is always written with amount 0. ORDER_REFUNDED follows under the same id
     * only when the refund is positive. It would be skipped when the remaining quantity was priced
     * at 0.
     */
    private void logOrderCancelledAndRefunded(class_3222 buyer, PlayerOrder order, int cancelledQuantity,
                                              long refund, long reserveRefund, long taxRefund) {
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        Map<String, String> metadata = metadata(
                "reserve_refund", Long.toString(reserveRefund),
                "tax_refund", Long.toString(taxRefund)
        );
        long balanceAfter = economyService.getBalance(buyer.method_5667());
        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                TransactionType.ORDER_CANCELLED,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                null,
                null,
                0L,
                balanceAfter,
                order.getItemId(),
                order.getItemName(),
                cancelledQuantity,
                order.getId(),
                metadata
        ));
        if (refund > 0L) {
            economyService.logTransaction(new TransactionRecord(
                    transactionId,
                    timestamp,
                    TransactionType.ORDER_REFUNDED,
                    buyer.method_5667(),
                    buyer.method_5477().getString(),
                    null,
                    null,
                    refund,
                    balanceAfter,
                    order.getItemId(),
                    order.getItemName(),
                    cancelledQuantity,
                    order.getId(),
                    metadata
            ));
        }
    }

    /**
     * Reads the arguments as key/value pairs in insertion order. A pair is dropped if its key or
     * value is null or blank, and a trailing key without a value is ignored. Example: ("a", "1",
     * "b", " ", "c") yields {a=1}. With no arguments, Map.of() is returned.
     */
    private static Map<String, String> metadata(String... values) {
        if (values.length == 0) {
            return Map.of();
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null && !values[i].isBlank() && values[i + 1] != null && !values[i + 1].isBlank()) {
                metadata.put(values[i], values[i + 1]);
            }
        }
        return metadata;
    }
}
