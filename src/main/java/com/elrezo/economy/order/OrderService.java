/*
 * Keeps players' buy orders in memory, keyed by order id in insertion order. They are loaded
 * lazily from data/player_orders.json under the directory given to initialize, and written back as
 * a JSON object with a version number and an orders array. Every public reader and mutator calls
 * ensureLoaded first, so the first access runs reload, and initialize must already have set the
 * path. addOrder and removeOrder change the map, set the dirty flag and save at once, undoing the
 * change in memory if the write fails. Changes made through PlayerOrder setters don't set the
 * flag, so saveNow forces a write. All public methods are synchronized on the service, so the map,
 * the flags and the file writes never interleave.
 */
package com.elrezo.economy.order;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elrezo.economy.util.AtomicFiles;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_6903;
import net.minecraft.server.MinecraftServer;

public class OrderService {
    /**
     * Written into every saved file; reload never reads it back.
     */
    private static final int VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion order decides the order in which orders are written to the file;
     * getOrdersForSnapshot sorts its own copy by creation time instead.
     */
    private final Map<String, PlayerOrder> orders = new LinkedHashMap<>();
    private Path ordersFile;
    private boolean loaded;
    /**
     * True while the map holds changes not yet written; only a completed write in saveIfDirty
     * clears it.
     */
    private boolean dirty;

    /**
     * Only resolves the path. Until this runs, ordersFile is null, so reload yields an empty board
     * and saveIfDirty does nothing.
     */
    public void initialize(Path modConfigDir) {
        this.ordersFile = modConfigDir.resolve("data").resolve("player_orders.json");
    }

    public synchronized void ensureLoaded(MinecraftServer server) throws IOException {
        if (!loaded) {
            reload(server);
        }
    }

    public synchronized void reload(MinecraftServer server) throws IOException {
        // The state is reset before any reading, so a parse failure below leaves an empty map that
        // is not marked loaded, rather than a half-filled one or the stale one; ensureLoaded retries.
        orders.clear();
        dirty = false;
        loaded = true;
        // A missing file is not an error: it means an empty board, which counts as loaded.
        if (ordersFile == null || !Files.exists(ordersFile)) {
            return;
        }

        final JsonObject root;
        try {
            root = JsonParser.parseString(Files.readString(ordersFile)).getAsJsonObject();
        } catch (Exception e) {
            // Reset so that the next ensureLoaded tries to read the file again instead of keeping
            // the empty board.
            loaded = false;
            throw new IOException("Invalid player_orders.json: " + e.getMessage());
        }

        // A root without an orders array loads as an empty board, with no error.
        if (!root.has("orders") || !root.get("orders").isJsonArray()) {
            return;
        }

        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        JsonArray array = root.getAsJsonArray("orders");
        for (JsonElement element : array) {
            if (!element.isJsonObject()) {
                continue;
            }
            try {
                PlayerOrder order = readOrder(element.getAsJsonObject(), ops);
                // A null from readOrder drops the entry. For duplicate ids the first entry wins
                // and later ones are skipped. Dropped entries vanish from the file at the next
                // save, because saving writes only the map.
                if (order != null && !orders.containsKey(order.getId())) {
                    orders.put(order.getId(), order);
                }
            } catch (Exception e) {
                System.err.println("[MiguelEconomy] Skipping invalid player order: " + e.getMessage());
            }
        }
    }

    /**
     * Throws for a missing numeric field, an unparsable buyerUuid or an unparsable createdAt,
     * since getString yields "" and neither UUID.fromString nor Instant.parse accepts that.
     * Returns null for values out of range, for an item that won't decode, or for an order with
     * nothing left to do.
     */
    private static PlayerOrder readOrder(JsonObject obj, class_6903<JsonElement> ops) {
        String id = getString(obj, "id");
        UUID buyerUuid = UUID.fromString(getString(obj, "buyerUuid"));
        String buyerName = getString(obj, "buyerName");
        long pricePerItem = obj.get("pricePerItem").getAsLong();
        int originalQuantity = obj.get("originalQuantity").getAsInt();
        int remainingQuantity = obj.get("remainingQuantity").getAsInt();
        int storedQuantity = obj.get("storedQuantity").getAsInt();
        // Missing or negative tax is read as 0.
        long creationTaxAmount = obj.has("creationTaxAmount") ? Math.max(0L, obj.get("creationTaxAmount").getAsLong()) : 0L;
        boolean cancelled = obj.has("cancelled") && obj.get("cancelled").getAsBoolean();
        Instant createdAt = Instant.parse(getString(obj, "createdAt"));

        // A cancelled order takes no more deliveries, so only its stored items keep it alive.
        // Example: cancelled, remaining 5, stored 0 becomes remaining 0, so shouldRemove is true
        // and the order is dropped.
        if (cancelled && remainingQuantity > 0) {
            remainingQuantity = 0;
        }

        // Accepted ranges: price above 0, original above 0, and remaining and stored each from 0
        // to original. A blank id or buyer name, or an absent item, also rejects the entry.
        if (id.isBlank() || buyerName.isBlank() || pricePerItem <= 0 || originalQuantity <= 0
                || remainingQuantity < 0 || storedQuantity < 0
                || remainingQuantity > originalQuantity || storedQuantity > originalQuantity
                || !obj.has("item")) {
            return null;
        }

        // resultOrPartial logs the decode error and can still return a partial result; an absent
        // or method_7960 result rejects the order.
        Optional<class_1799> stack = class_1799.field_24671.parse(ops, obj.get("item"))
                .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to decode order item: " + message));
        if (stack.isEmpty() || stack.get().method_7960()) {
            return null;
        }

        class_1799 template = stack.get().method_7972();
        template.method_7939(1);
        PlayerOrder order = new PlayerOrder(
                id,
                buyerUuid,
                buyerName,
                template,
                pricePerItem,
                originalQuantity,
                remainingQuantity,
                storedQuantity,
                creationTaxAmount,
                createdAt,
                cancelled
        );
        // Finished orders, with remaining 0 and stored 0, are not kept at load.
        return order.shouldRemove() ? null : order;
    }

    /**
     * A missing key or a JSON null both come back as "", which the blank checks in readOrder then
     * reject.
     */
    private static String getString(JsonObject obj, String key) {
        if (!obj.has(key) || obj.get(key).isJsonNull()) {
            return "";
        }
        return obj.get(key).getAsString();
    }

    /**
     * Includes every open order (remaining above 0) from any buyer, plus the requesting player's
     * own orders that are closed but still hold stored items, newest first. Example: another
     * buyer's order with remaining 0 and stored 3 is left out, but it is listed for that buyer.
     * The list holds the live map instances.
     */
    public synchronized List<PlayerOrder> getOrdersForSnapshot(MinecraftServer server, UUID playerId) throws IOException {
        ensureLoaded(server);
        List<PlayerOrder> result = new ArrayList<>();
        for (PlayerOrder order : orders.values()) {
            if (order.getRemainingQuantity() > 0 || (order.getBuyerUuid().equals(playerId) && order.getStoredQuantity() > 0)) {
                result.add(order);
            }
        }
        result.sort(Comparator.comparing(PlayerOrder::getCreatedAt).reversed());
        return result;
    }

    /**
     * Returns null for an unknown id; the returned order is the live instance.
     */
    public synchronized PlayerOrder getOrder(MinecraftServer server, String orderId) throws IOException {
        ensureLoaded(server);
        return orders.get(orderId);
    }

    /**
     * Counts only orders with remaining above 0, so orders holding just stored items don't count.
     */
    public synchronized int countActiveOrders(MinecraftServer server) throws IOException {
        ensureLoaded(server);
        return countActiveOrdersNoLoad();
    }

    public synchronized int countActiveOrdersForBuyer(MinecraftServer server, UUID buyerUuid) throws IOException {
        ensureLoaded(server);
        return countActiveOrdersForBuyerNoLoad(buyerUuid);
    }

    /**
     * Checks run in this order: id collision, board cap, per-buyer cap. Both caps reject at
     * greater-or-equal, so with maxTotalOrders 10 and 10 active orders the add fails, and a limit
     * of 0 rejects every order. Load and save errors come back as a failed result, not as an
     * exception.
     */
    public synchronized AddOrderResult addOrder(MinecraftServer server, PlayerOrder order, int maxOrdersPerPlayer, int maxTotalOrders) {
        try {
            ensureLoaded(server);
            if (orders.containsKey(order.getId())) {
                return AddOrderResult.fail("Order id collision. Please try again.");
            }
            if (countActiveOrdersNoLoad() >= maxTotalOrders) {
                return AddOrderResult.fail("The orders board is full. Try again later.");
            }
            if (countActiveOrdersForBuyerNoLoad(order.getBuyerUuid()) >= maxOrdersPerPlayer) {
                return AddOrderResult.fail("You have reached the active order limit of " + maxOrdersPerPlayer + ".");
            }
            orders.put(order.getId(), order);
            // On a failed write the order is taken out again and the previous flag restored, so
            // memory matches the file as it was before this call.
            boolean wasDirty = dirty;
            dirty = true;
            try {
                saveIfDirty(server);
            } catch (IOException e) {
                orders.remove(order.getId());
                dirty = wasDirty;
                throw e;
            }
            return AddOrderResult.ok();
        } catch (IOException e) {
            return AddOrderResult.fail("Failed to save order: " + e.getMessage());
        }
    }

    /**
     * Writes even when no tracked change exists; use it after changing an order through its
     * setters.
     */
    public synchronized void saveNow(MinecraftServer server) throws IOException {
        dirty = true;
        saveIfDirty(server);
    }

    /**
     * An unknown id changes nothing and writes nothing.
     */
    public synchronized void removeOrder(MinecraftServer server, String orderId) throws IOException {
        ensureLoaded(server);
        PlayerOrder removed = orders.remove(orderId);
        if (removed == null) {
            return;
        }
        dirty = true;
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            // The order goes back at the end of the insertion order. The flag stays set, so a
            // later saveIfDirty or saveQuietly tries the write again.
            orders.put(orderId, removed);
            dirty = true;
            throw e;
        }
    }

    /**
     * Uses the loaded map as it stands; callers must have run ensureLoaded already.
     */
    private int countActiveOrdersNoLoad() {
        int count = 0;
        for (PlayerOrder order : orders.values()) {
            if (order.isActive()) {
                count++;
            }
        }
        return count;
    }

    private int countActiveOrdersForBuyerNoLoad(UUID buyerUuid) {
        int count = 0;
        for (PlayerOrder order : orders.values()) {
            if (order.isActive() && order.getBuyerUuid().equals(buyerUuid)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Rewrites the whole map each time. If any template fails to encode, the save stops with an
     * IOException before writing, leaving the file and the dirty flag unchanged.
     */
    public synchronized void saveIfDirty(MinecraftServer server) throws IOException {
        if (!dirty || ordersFile == null) {
            return;
        }
        // Creates the data directory on the first save into a fresh config directory.
        Files.createDirectories(ordersFile.getParent());
        class_6903<JsonElement> ops = class_6903.method_46632(JsonOps.INSTANCE, server.method_30611());
        JsonObject root = new JsonObject();
        root.addProperty("version", VERSION);
        JsonArray array = new JsonArray();
        for (PlayerOrder order : orders.values()) {
            JsonObject obj = new JsonObject();
            obj.addProperty("id", order.getId());
            obj.addProperty("buyerUuid", order.getBuyerUuid().toString());
            obj.addProperty("buyerName", order.getBuyerName());
            obj.addProperty("pricePerItem", order.getPricePerItem());
            obj.addProperty("originalQuantity", order.getOriginalQuantity());
            obj.addProperty("remainingQuantity", order.getRemainingQuantity());
            obj.addProperty("storedQuantity", order.getStoredQuantity());
            obj.addProperty("creationTaxAmount", order.getCreationTaxAmount());
            obj.addProperty("cancelled", order.isCancelled());
            obj.addProperty("createdAt", order.getCreatedAt().toString());
            Optional<JsonElement> itemJson = class_1799.field_24671.encodeStart(ops, order.getRequestedItemTemplate())
                    .resultOrPartial(message -> System.err.println("[MiguelEconomy] Failed to encode order item: " + message));
            if (itemJson.isEmpty()) {
                throw new IOException("Failed to encode item for order " + order.getId());
            }
            obj.add("item", itemJson.get());
            array.add(obj);
        }
        root.add("orders", array);
        AtomicFiles.writeString(ordersFile, GSON.toJson(root));
        // Cleared only after writeString returns, so a thrown write leaves the map marked for a
        // retry.
        dirty = false;
    }

    /**
     * Logs and swallows the error; the dirty flag stays set, so the next save attempt writes
     * again.
     */
    public synchronized void saveQuietly(MinecraftServer server) {
        try {
            saveIfDirty(server);
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save player orders: " + e.getMessage());
        }
    }

    /**
     * On success the message is empty; on failure it carries text meant to be shown to the player.
     */
    public record AddOrderResult(boolean successful, String message) {
        public static AddOrderResult ok() {
            return new AddOrderResult(true, "");
        }

        public static AddOrderResult fail(String message) {
            return new AddOrderResult(false, message);
        }
    }
}
