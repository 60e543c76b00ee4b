/*
 * Runs the player-facing market actions: listing an item from the hand or from a chosen inventory
 * slot, buying a listing, and cancelling, repricing or reclaiming one's own listings. Each action
 * checks its input, moves item stacks between the player's inventory and MarketService listings,
 * moves money through EconomyService, and writes TransactionRecords through EconomyService. The
 * GUI handlers report through two callbacks in a fixed order: first a result payload, then a fresh
 * MarketSnapshot from createSnapshot, on success and on every failure path. handleCreateListing,
 * handleBuy and handleManageListing are synchronized on this instance, so those three never
 * interleave with each other. Items leave the inventory before a listing is stored and are put
 * back if storing fails; a bought listing is removed before money moves and restored if payment or
 * delivery fails.
 */
package com.elrezo.economy.market;

import com.elrezo.economy.compat.InventoryCompat;
import com.elrezo.economy.compat.ServerCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.TransactionRecord;
import com.elrezo.economy.economy.TransactionType;
import com.elrezo.economy.util.InventoryTx;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public class MarketActionHandler {

    /**
     * Stores and queries listings; every call passes the server and the configured expiration
     * days.
     */
    private final MarketService marketService;
    /**
     * Supplies the config (limits, expiry, currency), balances, transfers, compensation and the
     * transaction log.
     */
    private final EconomyService economyService;

    public MarketActionHandler(MarketService marketService, EconomyService economyService) {
        this.marketService = marketService;
        this.economyService = economyService;
    }

    /**
     * Builds the view the client shows: the listing snapshots for this player, this player's
     * active count against the per-player cap, and the total active count against the global cap.
     * On IOException the player is told, and a snapshot is still returned with whatever was
     * gathered before the failure. For example, if countActiveListings throws, the snapshots and
     * playerActiveListings are filled but totalActiveListings stays 0.
     */
    public MarketSnapshot createSnapshot(class_3222 player) {
        var snapshots = new ArrayList<MarketListingSnapshot>();
        var server = ServerCompat.server(player);
        int playerActiveListings = 0;
        int totalActiveListings = 0;
        // Read once so the listing query and both counts judge expiry with the same number of
        // days.
        int expirationDays = economyService.getConfig().getMarketListingExpirationDays();

        try {
            for (MarketListing listing : marketService.getListingsForSnapshot(
                    server,
                    player.method_5667(),
                    expirationDays
            )) {
                snapshots.add(MarketListingSnapshot.fromListing(listing));
            }
            playerActiveListings = marketService.countActiveListingsForSeller(
                    server,
                    player.method_5667(),
                    expirationDays
            );
            totalActiveListings = marketService.countActiveListings(server, expirationDays);
        } catch (IOException e) {
            player.method_43502(class_2561.method_43470("Failed to load market listings: " + e.getMessage()), false);
        }

        return new MarketSnapshot(
                snapshots,
                economyService.getBalance(player.method_5667()),
                economyService.getConfig().getCurrencySymbol(),
                economyService.getConfig().getCurrencyName(),
                economyService.moneyStyle(),
                playerActiveListings,
                economyService.getConfig().getMarketMaxListingsPerPlayer(),
                totalActiveListings,
                economyService.getConfig().getMarketMaxTotalListings(),
                expirationDays
        );
    }

    /**
     * Lists the whole held stack by passing its method_7947 count as the quantity. The empty check
     * runs here first, so an empty hand gets the hand message rather than a quantity error from
     * the overload.
     */
    public boolean handleSell(class_3222 seller, long price) {
        var held = seller.method_6047();
        if (held.method_7960()) {
            seller.method_43502(class_2561.method_43470("Hold an item in your main hand to list it on the market."), false);
            return false;
        }

        return handleSell(seller, price, held.method_7947());
    }

    /**
     * Checks run in a fixed order: price, quantity, a non-empty hand, then quantity against the
     * held count. For example, holding 16 and asking for 20 fails with "You only have 16 items in
     * your main hand." and nothing is taken.
     */
    public boolean handleSell(class_3222 seller, long price, int quantity) {
        if (price <= 0) {
            seller.method_43502(class_2561.method_43470("Price must be greater than 0."), false);
            return false;
        }
        if (quantity <= 0) {
            seller.method_43502(class_2561.method_43470("Quantity must be greater than 0."), false);
            return false;
        }

        var held = seller.method_6047();
        if (held.method_7960()) {
            seller.method_43502(class_2561.method_43470("Hold an item in your main hand to list it on the market."), false);
            return false;
        }
        if (quantity > held.method_7947()) {
            seller.method_43502(class_2561.method_43470("You only have " + held.method_7947() + " items in your main hand."), false);
            return false;
        }

        // method_7971 takes quantity items out of held into listingStack. If that leaves held
        // empty, the hand is set to class_1799.field_8037 so no empty leftover stays there.
        // method_5431 is called on the inventory after each direct change, here and in the restore
        // helpers.
        var listingStack = held.method_7971(quantity);
        if (held.method_7960()) {
            seller.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
        seller.method_31548().method_5431();

        var result = createListing(seller, listingStack, price);

        // A failed createListing (a limit reached or a storage error) would otherwise lose the
        // items already taken, so restoreItem hands listingStack back before the player is told
        // why.
        if (!result.successful()) {
            restoreItem(seller, listingStack);
            seller.method_43502(class_2561.method_43470(result.message()), false);
            return false;
        }

        seller.method_43502(class_2561.method_43470(createListedMessage(listingStack, price)), false);
        return true;
    }

    /**
     * Does the same as handleSell, but takes the stack from a main-inventory slot that the client
     * names. On failure restoreItemToSlot aims for that same slot. On success the player gets the
     * listed message, then resultCallback gets a true payload, then refreshCallback gets a new
     * snapshot.
     */
    public synchronized void handleCreateListing(class_3222 seller,
                                                 int inventorySlot,
                                                 int quantity,
                                                 long price,
                                                 Consumer<MarketSnapshot> refreshCallback,
                                                 Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        if (price <= 0) {
            sendActionFailure(seller, "Price must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        if (quantity <= 0) {
            sendActionFailure(seller, "Quantity must be greater than 0.", refreshCallback, resultCallback);
            return;
        }
        // The slot index comes from the caller, so it is bounds-checked before get. For example,
        // -1, or a value equal to the mainItems size, fails here instead of throwing.
        if (inventorySlot < 0 || inventorySlot >= InventoryCompat.mainItems(seller).size()) {
            sendActionFailure(seller, "Select a valid inventory slot.", refreshCallback, resultCallback);
            return;
        }

        class_1799 sourceStack = InventoryCompat.mainItems(seller).get(inventorySlot);
        if (sourceStack.method_7960()) {
            sendActionFailure(seller, "Selected inventory slot is empty.", refreshCallback, resultCallback);
            return;
        }
        if (quantity > sourceStack.method_7947()) {
            sendActionFailure(seller, "You only have " + sourceStack.method_7947() + " items in that slot.", refreshCallback, resultCallback);
            return;
        }

        // Same split as in handleSell. An emptied slot is set to class_1799.field_8037 directly in
        // the mainItems list.
        var listingStack = sourceStack.method_7971(quantity);
        if (sourceStack.method_7960()) {
            InventoryCompat.mainItems(seller).set(inventorySlot, class_1799.field_8037);
        }
        seller.method_31548().method_5431();

        var result = createListing(seller, listingStack, price);
        if (!result.successful()) {
            restoreItemToSlot(seller, listingStack, inventorySlot);
            sendActionFailure(seller, result.message(), refreshCallback, resultCallback);
            return;
        }

        String message = createListedMessage(listingStack, price);
        seller.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Wraps the stack in a new MarketListing with a random UUID id, the seller's id and name, the
     * price and the current instant. addListing applies the per-player cap, the total cap and the
     * expiration days from config, and the caller reads successful() and message() from its
     * result. A creation record is logged only when the add succeeded.
     */
    private MarketService.AddListingResult createListing(class_3222 seller, class_1799 listingStack, long price) {
        var listing = new MarketListing(
                UUID.randomUUID().toString(),
                seller.method_5667(),
                seller.method_5477().getString(),
                listingStack,
                price,
                Instant.now()
        );
        var result = marketService.addListing(ServerCompat.server(seller),
                listing,
                economyService.getConfig().getMarketMaxListingsPerPlayer(),
                economyService.getConfig().getMarketMaxTotalListings(),
                economyService.getConfig().getMarketListingExpirationDays());
        if (result.successful()) {
            logMarketListingCreated(seller, listing);
        }
        return result;
    }

    /**
     * Builds text such as "Listed 16x <item name> for <formatted price>." from the stack's count
     * and method_7964 name.
     */
    private String createListedMessage(class_1799 stack, long price) {
        return "Listed " + stack.method_7947() + "x " + stack.method_7964().getString()
                + " for " + economyService.formatCurrencyBalance(price) + ".";
    }

    /**
     * Runs a purchase through a chain of checks before anything changes: the listing exists and is
     * active, the buyer is not the seller, the price the buyer saw still matches, the buyer can
     * pay, the seller's balance cannot overflow, the item is non-empty, and the buyer has room.
     * Only then does it remove the listing, transfer the money and deliver the item, undoing
     * earlier steps if a later one fails. Each failure goes through sendBuyFailure, which also
     * refreshes the buyer's view.
     */
    public synchronized void handleBuy(class_3222 buyer,
                                       String listingId,
                                       long displayedPrice,
                                       Consumer<MarketSnapshot> refreshCallback,
                                       Consumer<MarketPackets.MarketBuyResultPayload> resultCallback) {
        var server = ServerCompat.server(buyer);
        MarketListing listing;
        try {
            listing = marketService.getListing(server, listingId, economyService.getConfig().getMarketListingExpirationDays());
        } catch (IOException e) {
            sendBuyFailure(buyer, "Failed to load market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        if (listing == null) {
            sendBuyFailure(buyer, "That market listing no longer exists.", refreshCallback, resultCallback);
            return;
        }
        if (!listing.isActive()) {
            sendBuyFailure(buyer, "That market listing is no longer active.", refreshCallback, resultCallback);
            return;
        }

        if (buyer.method_5667().equals(listing.getSellerUuid())) {
            sendBuyFailure(buyer, "You cannot buy your own market listing.", refreshCallback, resultCallback);
            return;
        }

        // Rejects a purchase made from a stale screen. For example, if the seller repriced from
        // 100 to 150 after the buyer's view showed 100, displayedPrice 100 no longer matches and
        // the buyer is charged nothing.
        if (displayedPrice != listing.getPrice()) {
            sendBuyFailure(buyer, "Market listing price changed. Please try again.", refreshCallback, resultCallback);
            return;
        }

        long price = listing.getPrice();

        // An early, friendly balance check. The transfer below can still fail, and that case is
        // handled after it.
        long buyerBalance = economyService.getBalance(buyer.method_5667());
        if (buyerBalance < price) {
            sendBuyFailure(buyer,
                    "Insufficient " + economyService.getConfig().getCurrencyName() + ". You need " + economyService.formatCurrencyBalance(price) + ".",
                    refreshCallback, resultCallback);
            return;
        }

        // Make sure the seller's balance can take the price before anything moves:
        // no single balance may exceed Long.MAX_VALUE.
        long sellerBalance = economyService.getBalance(listing.getSellerUuid());

        // The sum is computed only to see whether it throws, and the result is discarded. For
        // example, a sellerBalance of Long.MAX_VALUE - 10 with a price of 20 throws
        // ArithmeticException, and the buy stops here.
        try {
            Math.addExact(sellerBalance, price);
        } catch (ArithmeticException e) {
            sendBuyFailure(buyer, "Seller balance would overflow.", refreshCallback, resultCallback);
            return;
        }

        class_1799 itemToGive = listing.getItemStack();
        if (itemToGive.method_7960()) {
            sendBuyFailure(buyer, "This market listing is invalid.", refreshCallback, resultCallback);
            return;
        }

        // A pre-check so most full-inventory cases fail before the listing is touched.
        // InventoryTx.addAllOrNothing further down is still the final check.
        if (!hasInventorySpace(buyer, itemToGive)) {
            sendBuyFailure(buyer, "Not enough inventory space.", refreshCallback, resultCallback);
            return;
        }

        // Remove the listing before any money moves, so a listing that is already
        // gone fails here with nobody charged.
        try {
            // A null from removeListing means the listing was already gone when the removal ran,
            // and this is reported the same way as a missing listing.
            if (marketService.removeListing(server, listingId) == null) {
                sendBuyFailure(buyer, "That market listing no longer exists.", refreshCallback, resultCallback);
                return;
            }
        } catch (IOException e) {
            sendBuyFailure(buyer, "Failed to save market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }

        // Moves price from the buyer to the seller. If the transfer fails, the listing that was
        // just removed is put back, so the buyer keeps their money and the item stays for sale.
        EconomyService.EconomyResult payment = economyService.transfer(
                buyer.method_5667(),
                buyer.method_5477().getString(),
                listing.getSellerUuid(),
                listing.getSellerName(),
                price
        );
        if (!payment.isSuccess()) {
            restoreListing(server, listing);
            sendBuyFailure(buyer, payment.getMessage(), refreshCallback, resultCallback);
            return;
        }

        if (!InventoryTx.addAllOrNothing(buyer, itemToGive)) {
            // Money already moved but the buyer can't carry the item: unwind everything
            // (money back, listing restored) rather than leaving the trade half-done.
            economyService.compensate(listing.getSellerUuid(), listing.getSellerName(), price, false,
                    "a market purchase that could not be delivered");
            economyService.compensate(buyer.method_5667(), buyer.method_5477().getString(), price, true,
                    "a market purchase that could not be delivered");
            restoreListing(server, listing);
            sendBuyFailure(buyer, "Not enough inventory space.", refreshCallback, resultCallback);
            return;
        }

        // The log and the job hooks run only after both the money and the item have moved. The
        // seller side passes whatever method_14602 returns for the seller's UUID.
        logMarketPurchaseAndSale(buyer, listing, price);
        com.elrezo.economy.jobs.JobsService.handleTraderItemAction(buyer, com.elrezo.economy.jobs.JobActionType.AH_BUY, itemToGive);
        com.elrezo.economy.jobs.JobsService.handleTraderItemAction(server.method_3760().method_14602(listing.getSellerUuid()), com.elrezo.economy.jobs.JobActionType.AH_SELL, itemToGive);

        // Uses the listing's stored quantity and item name, so the text describes what was listed.
        String message = "Bought " + listing.getQuantity() + "x " + listing.getItemName()
                + " from " + listing.getSellerName()
                + " for " + economyService.formatCurrencyBalance(price) + ".";
        buyer.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketBuyResultPayload(true, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * Sends the action string to cancel, reprice or reclaim. value is used only by reprice, and
     * any other string fails with "Unknown market action." plus a refresh.
     */
    public synchronized void handleManageListing(class_3222 player,
                                                 String action,
                                                 String listingId,
                                                 long value,
                                                 Consumer<MarketSnapshot> refreshCallback,
                                                 Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        if ("cancel".equals(action)) {
            handleCancelListing(player, listingId, refreshCallback, resultCallback);
        } else if ("reprice".equals(action)) {
            handleRepriceListing(player, listingId, value, refreshCallback, resultCallback);
        } else if ("reclaim".equals(action)) {
            handleReclaimListing(player, listingId, refreshCallback, resultCallback);
        } else {
            sendActionFailure(player, "Unknown market action.", refreshCallback, resultCallback);
        }
    }

    /**
     * Cancelling only changes the status to CANCELLED and keeps the listing stored. The items stay
     * in it until handleReclaimListing removes it, which is why the message points to Returned
     * Items.
     */
    private void handleCancelListing(class_3222 seller,
                                     String listingId,
                                     Consumer<MarketSnapshot> refreshCallback,
                                     Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }

        if (!seller.method_5667().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only cancel your own listings.", refreshCallback, resultCallback);
            return;
        }

        // An inactive listing has already left the market, so a second cancel is refused.
        if (!listing.isActive()) {
            sendActionFailure(seller, "That listing is already returned.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.updateListingStatus(
                    ServerCompat.server(seller),
                    listingId,
                    MarketListingStatus.CANCELLED,
                    economyService.getConfig().getMarketListingExpirationDays()
            );
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to cancel listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        // Logs the listing as it was read before the status update.
        logMarketListingCancelled(seller, listing);

        String message = "Cancelled listing. Reclaim it from Returned Items.";
        seller.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * The price is checked before the listing is loaded, so a bad price needs no storage read.
     * Only the owner can reprice, and only while the listing is active.
     */
    private void handleRepriceListing(class_3222 seller,
                                      String listingId,
                                      long newPrice,
                                      Consumer<MarketSnapshot> refreshCallback,
                                      Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        if (newPrice <= 0) {
            sendActionFailure(seller, "Price must be greater than 0.", refreshCallback, resultCallback);
            return;
        }

        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }

        if (!seller.method_5667().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only reprice your own listings.", refreshCallback, resultCallback);
            return;
        }

        if (!listing.isActive()) {
            sendActionFailure(seller, "Only active listings can be repriced.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.updateListingPrice(
                    ServerCompat.server(seller),
                    listingId,
                    newPrice,
                    economyService.getConfig().getMarketListingExpirationDays()
            );
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to reprice listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        // listing still holds the old price, so the record carries both values. For example, a
        // reprice from 100 to 150 logs old_price=100 and new_price=150.
        logMarketListingRepriced(seller, listing, newPrice);

        String message = "Repriced " + listing.getItemName() + " to " + economyService.formatCurrencyBalance(newPrice) + ".";
        seller.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Public, so expiry handling outside this class can write the MARKET_LISTING_EXPIRED record.
     * It logs an amount of 0, since no money moves, and the listing price in metadata.
     */
    public void logListingExpired(MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
                null,
                Instant.now(),
                TransactionType.MARKET_LISTING_EXPIRED,
                listing.getSellerUuid(),
                listing.getSellerName(),
                null,
                null,
                0L,
                economyService.getDisplayBalance(listing.getSellerUuid()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    /**
     * Gives back the items of a listing that is no longer active. The owner must cancel first, and
     * must have room for the whole stack before the listing is removed.
     */
    private void handleReclaimListing(class_3222 seller,
                                      String listingId,
                                      Consumer<MarketSnapshot> refreshCallback,
                                      Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        MarketListing listing = getListingOrFail(seller, listingId, refreshCallback, resultCallback);
        if (listing == null) {
            return;
        }

        if (!seller.method_5667().equals(listing.getSellerUuid())) {
            sendActionFailure(seller, "You can only reclaim your own listings.", refreshCallback, resultCallback);
            return;
        }

        if (listing.isActive()) {
            sendActionFailure(seller, "Cancel this listing before reclaiming it.", refreshCallback, resultCallback);
            return;
        }

        class_1799 itemToReturn = listing.getItemStack();
        if (!hasInventorySpace(seller, itemToReturn)) {
            sendActionFailure(seller, "Not enough inventory space to reclaim this item.", refreshCallback, resultCallback);
            return;
        }

        try {
            marketService.removeListing(ServerCompat.server(seller), listingId);
        } catch (IOException e) {
            sendActionFailure(seller, "Failed to remove returned listing: " + e.getMessage(), refreshCallback, resultCallback);
            return;
        }
        // giveOrDrop falls back to method_7328 for anything method_7394 cannot insert, so items
        // are not lost if the inventory changed after the space check.
        giveOrDrop(seller, itemToReturn);

        String message = "Reclaimed " + itemToReturn.method_7947() + "x " + itemToReturn.method_7964().getString() + ".";
        seller.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketActionResultPayload(true, message));
        refreshCallback.accept(createSnapshot(seller));
    }

    /**
     * Puts a listing back after a failed purchase using addListingDirect, which, unlike
     * addListing, takes no limit or expiry arguments.
     */
    private void restoreListing(MinecraftServer server, MarketListing listing) {
        try {
            marketService.addListingDirect(server, listing);
        } catch (IOException e) {
            // The listing was already removed and cannot be put back; record it loudly.
            System.err.println("[MiguelEconomy] MARKET INCONSISTENCY: failed to restore listing "
                    + listing.getId() + " (" + listing.getQuantity() + "x "
                    + listing.getItemName() + " from " + listing.getSellerName()
                    + ") after a failed purchase: " + e.getMessage()
                    + ". The item needs to be returned by hand.");
        }
    }

    /**
     * Returns the listing, or returns null after it has already sent the failure and the refresh.
     * Callers therefore just return on null without reporting anything themselves.
     */
    private MarketListing getListingOrFail(class_3222 player,
                                           String listingId,
                                           Consumer<MarketSnapshot> refreshCallback,
                                           Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        try {
            MarketListing listing = marketService.getListing(
                    ServerCompat.server(player),
                    listingId,
                    economyService.getConfig().getMarketListingExpirationDays()
            );
            if (listing != null) {
                return listing;
            }
            sendActionFailure(player, "That market listing no longer exists.", refreshCallback, resultCallback);
            return null;
        } catch (IOException e) {
            sendActionFailure(player, "Failed to load market listings: " + e.getMessage(), refreshCallback, resultCallback);
            return null;
        }
    }

    /**
     * Every buy failure does three things: it tells the buyer, sends a false payload, and
     * refreshes the snapshot so the client view matches the server again.
     */
    private void sendBuyFailure(class_3222 buyer,
                                String message,
                                Consumer<MarketSnapshot> refreshCallback,
                                Consumer<MarketPackets.MarketBuyResultPayload> resultCallback) {
        buyer.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketBuyResultPayload(false, message));
        refreshCallback.accept(createSnapshot(buyer));
    }

    /**
     * The action-side counterpart of sendBuyFailure, using MarketActionResultPayload.
     */
    private void sendActionFailure(class_3222 player,
                                   String message,
                                   Consumer<MarketSnapshot> refreshCallback,
                                   Consumer<MarketPackets.MarketActionResultPayload> resultCallback) {
        player.method_43502(class_2561.method_43470(message), false);
        resultCallback.accept(new MarketPackets.MarketActionResultPayload(false, message));
        refreshCallback.accept(createSnapshot(player));
    }

    /**
     * Listing records pass a null transaction id and an amount of 0L because no money moves. The
     * balance shown is getDisplayBalance and the price goes in metadata.
     */
    private void logMarketListingCreated(class_3222 seller, MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
                null,
                Instant.now(),
                TransactionType.MARKET_LISTING_CREATED,
                seller.method_5667(),
                seller.method_5477().getString(),
                null,
                null,
                0L,
                economyService.getDisplayBalance(seller.method_5667()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    private void logMarketListingCancelled(class_3222 seller, MarketListing listing) {
        economyService.logTransaction(new TransactionRecord(
                null,
                Instant.now(),
                TransactionType.MARKET_LISTING_CANCELLED,
                seller.method_5667(),
                seller.method_5477().getString(),
                null,
                null,
                0L,
                economyService.getDisplayBalance(seller.method_5667()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata("price", Long.toString(listing.getPrice()))
        ));
    }

    private void logMarketListingRepriced(class_3222 seller, MarketListing listing, long newPrice) {
        economyService.logTransaction(new TransactionRecord(
                null,
                Instant.now(),
                TransactionType.MARKET_LISTING_REPRICED,
                seller.method_5667(),
                seller.method_5477().getString(),
                null,
                null,
                0L,
                economyService.getDisplayBalance(seller.method_5667()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata(
                        "old_price", Long.toString(listing.getPrice()),
                        "new_price", Long.toString(newPrice)
                )
        ));
    }

    /**
     * Writes two linked records for one trade, sharing one random transaction id, one timestamp
     * and one metadata map. The buyer row carries -price and the seller row +price. Both balances
     * are read after the transfer, so they are the balances after the trade.
     */
    private void logMarketPurchaseAndSale(class_3222 buyer, MarketListing listing, long price) {
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        Map<String, String> metadata = metadata("price", Long.toString(price));

        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                TransactionType.MARKET_PURCHASE,
                buyer.method_5667(),
                buyer.method_5477().getString(),
                listing.getSellerUuid(),
                listing.getSellerName(),
                -price,
                economyService.getBalance(buyer.method_5667()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata
        ));

        economyService.logTransaction(new TransactionRecord(
                transactionId,
                timestamp,
                TransactionType.MARKET_SALE,
                listing.getSellerUuid(),
                listing.getSellerName(),
                buyer.method_5667(),
                buyer.method_5477().getString(),
                price,
                economyService.getBalance(listing.getSellerUuid()),
                listing.getItemId(),
                listing.getItemName(),
                listing.getQuantity(),
                listing.getId(),
                metadata
        ));
    }

    /**
     * Turns alternating key/value arguments into a map in argument order. With no arguments it
     * returns Map.of(); otherwise it returns a LinkedHashMap. A pair with a null or blank key or
     * value is skipped, and an odd trailing argument is ignored. For example,
     * metadata("old_price", "100", "new_price", "") gives {old_price=100}.
     */
    private static Map<String, String> metadata(String... values) {
        if (values.length == 0) {
            return Map.of();
        }

        var metadata = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null && !values[i].isBlank() && values[i + 1] != null && !values[i + 1].isBlank()) {
                metadata.put(values[i], values[i + 1]);
            }
        }

        return metadata;
    }

    /**
     * Adds up room across the main-inventory slots only. An empty slot counts toAdd.method_7914();
     * a slot with the same item and data counts its method_7914 minus its count. It returns true
     * as soon as the room covers the count. For example, with 40 to add and a matching slot
     * holding 50 of 64, remaining drops to 26, and the next empty slot with a limit of 64 makes it
     * -38, so the result is true.
     */
    private static boolean hasInventorySpace(class_3222 player, class_1799 toAdd) {
        int remaining = toAdd.method_7947();
        for (class_1799 stack : InventoryCompat.mainItems(player)) {
            if (stack.method_7960()) {
                remaining -= toAdd.method_7914();
            } else if (InventoryCompat.sameItemAndData(stack, toAdd)) {
                remaining -= stack.method_7914() - stack.method_7947();
            }

            if (remaining <= 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Works on a copy of the stack. It goes back into the hand if the hand is empty; otherwise
     * method_7394 inserts it, and method_7328 takes whatever method_7394 could not place.
     */
    private static void restoreItem(class_3222 player, class_1799 stack) {
        var copy = stack.method_7972();
        if (player.method_6047().method_7960()) {
            player.method_6122(class_1268.field_5808, copy);
            player.method_31548().method_5431();
        } else if (!player.method_31548().method_7394(copy)) {
            player.method_7328(copy, false);
        }
    }

    /**
     * Tries the original slot first: an empty slot takes the whole copy, while a slot with the
     * same item and data takes as much as fits. For example, a slot holding 60 with a limit of 64
     * and a copy of 10 moves 4, and the other 6 go through method_7394, or method_7328 if that
     * fails.
     */
    private static void restoreItemToSlot(class_3222 player, class_1799 stack, int preferredSlot) {
        var copy = stack.method_7972();
        if (preferredSlot >= 0 && preferredSlot < InventoryCompat.mainItems(player).size()) {
            class_1799 current = InventoryCompat.mainItems(player).get(preferredSlot);
            if (current.method_7960()) {
                InventoryCompat.mainItems(player).set(preferredSlot, copy);
                player.method_31548().method_5431();
                return;
            }
            if (InventoryCompat.sameItemAndData(current, copy)) {
                int move = Math.min(copy.method_7947(), current.method_7914() - current.method_7947());
                if (move > 0) {
                    current.method_7933(move);
                    copy.method_7934(move);
                }
            }
        }

        if (!copy.method_7960() && !player.method_31548().method_7394(copy)) {
            player.method_7328(copy, false);
        }
        player.method_31548().method_5431();
    }

    /**
     * Used by reclaim after the listing is already removed, so this step has no failure path:
     * items go in with method_7394, or to method_7328 if insertion fails.
     */
    private static void giveOrDrop(class_3222 player, class_1799 stack) {
        var copy = stack.method_7972();
        if (!player.method_31548().method_7394(copy)) {
            player.method_7328(copy, false);
        }
        player.method_31548().method_5431();
    }
}
