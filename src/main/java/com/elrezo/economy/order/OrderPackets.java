/*
 * Defines the order feature's network messages as records, each with its own TYPE identifier under
 * one shared namespace and a CODEC that writes and reads its fields. The request payloads carry an
 * order list request or a create, fulfil, claim or cancel action. The snapshot payload carries the
 * full order list plus currency, limits and counts, and each of four result payloads carries a
 * success flag and a message. Every decoder reads values in exactly the order its encoder writes
 * them, so a field added or moved on one side must be mirrored on the other. The four result
 * codecs come from one generic builder.
 */
package com.elrezo.economy.order;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public class OrderPackets {

    /**
     * Carries no data: encode writes nothing and decode reads nothing, so the TYPE alone is the
     * message's content.
     */
    public record OpenOrdersRequestPayload() implements class_8710 {
        public static final class_8710.class_9154<OpenOrdersRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "open_orders_request"));

        public static final class_9139<class_2540, OpenOrdersRequestPayload> CODEC =
            new class_9139<class_2540, OpenOrdersRequestPayload>() {
                public OpenOrdersRequestPayload decode(class_2540 buf) { return new OpenOrdersRequestPayload(); }
                public void encode(class_2540 buf, OpenOrdersRequestPayload p) {}
            };

        /**
         * Each record in this class overrides method_56479 the same way, returning its own TYPE.
         */
        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record OrdersSnapshotPayload(OrdersSnapshot snapshot) implements class_8710 {
        public static final class_8710.class_9154<OrdersSnapshotPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "orders_snapshot"));

        /**
         * Like CreateOrderRequestPayload, this codec takes class_9129 buffers, which are what
         * field_48349 is applied to here. Payloads without an item template use class_2540
         * instead.
         */
        public static final class_9139<class_9129, OrdersSnapshotPayload> CODEC =
            new class_9139<class_9129, OrdersSnapshotPayload>() {
                public OrdersSnapshotPayload decode(class_9129 buf) {
                    // The order count comes first so the loop knows how many 11-value order
                    // entries follow. A count of 0 gives an empty list, and decoding goes straight
                    // to the trailing snapshot values.
                    int orderCount = buf.method_10816();
                    List<OrderListingSnapshot> orders = new ArrayList<>(orderCount);
                    for (int i = 0; i < orderCount; i++) {
                        String id = buf.method_19772();
                        UUID buyerUuid = buf.method_10790();
                        String buyerName = buf.method_19772();
                        class_1799 item = class_1799.field_48349.decode(buf);
                        long pricePerItem = buf.method_10792();
                        int originalQuantity = buf.method_10816();
                        int remainingQuantity = buf.method_10816();
                        int storedQuantity = buf.method_10816();
                        long creationTaxAmount = buf.method_10792();
                        long createdAt = buf.method_10792();
                        boolean cancelled = buf.readBoolean();
                        // Going through the OrderListingSnapshot constructor re-applies its
                        // normalisation on decode. For example, a decoded creationTaxAmount of -5
                        // is stored as 0.
                        orders.add(new OrderListingSnapshot(id, buyerUuid, buyerName, item, pricePerItem, originalQuantity, remainingQuantity, storedQuantity, creationTaxAmount, createdAt, cancelled));
                    }

                    // After the orders come 17 fixed values in encode's order: balance, currency
                    // symbol and name, three money style values, two enable flags, two tax
                    // settings, quantity and price limits, then the four order limit and count
                    // values.
                    long balance = buf.method_10792();
                    String symbol = buf.method_19772();
                    String name = buf.method_19772();
                    // Java evaluates arguments left to right, so the boolean, long and int are
                    // read in the same order that encode writes compactEnabled, compactThreshold
                    // and maxDecimals.
                    MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.method_10792(), buf.method_10816());
                    boolean enabled = buf.readBoolean();
                    boolean taxEnabled = buf.readBoolean();
                    int taxFreeListing = buf.method_10816();
                    int taxPercent = buf.method_10816();
                    int maxQuantity = buf.method_10816();
                    long minPrice = buf.method_10792();
                    long maxPrice = buf.method_10792();
                    int maxPlayerOrders = buf.method_10816();
                    int playerActiveOrders = buf.method_10816();
                    int maxTotalOrders = buf.method_10816();
                    int totalActiveOrders = buf.method_10816();
                    return new OrdersSnapshotPayload(new OrdersSnapshot(orders, balance, symbol, name, moneyStyle, enabled, taxEnabled, taxFreeListing, taxPercent, maxQuantity, minPrice, maxPrice, maxPlayerOrders, playerActiveOrders, maxTotalOrders, totalActiveOrders));
                }

                public void encode(class_9129 buf, OrdersSnapshotPayload payload) {
                    OrdersSnapshot snapshot = payload.snapshot();
                    List<OrderListingSnapshot> orders = snapshot.getOrders();
                    buf.method_10804(orders.size());
                    for (OrderListingSnapshot order : orders) {
                        buf.method_10814(order.getId());
                        buf.method_10797(order.getBuyerUuid());
                        buf.method_10814(order.getBuyerName());
                        // Encodes the getRequestedItemTemplate result, the method_7972 result, not
                        // the stored instance that requestedItemView exposes.
                        class_1799.field_48349.encode(buf, order.getRequestedItemTemplate());
                        buf.method_10791(order.getPricePerItem());
                        buf.method_10804(order.getOriginalQuantity());
                        buf.method_10804(order.getRemainingQuantity());
                        buf.method_10804(order.getStoredQuantity());
                        buf.method_10791(order.getCreationTaxAmount());
                        buf.method_10791(order.getCreatedAtEpochMillis());
                        buf.method_52964(order.isCancelled());
                    }

                    // These trailing writes must keep the exact sequence that decode reads them
                    // in. There are no field tags, so two same-typed values written in swapped
                    // order would decode without error but into the wrong fields.
                    buf.method_10791(snapshot.getPlayerBalance());
                    buf.method_10814(snapshot.getCurrencySymbol());
                    buf.method_10814(snapshot.getCurrencyName());
                    buf.method_52964(snapshot.getMoneyStyle().compactEnabled());
                    buf.method_10791(snapshot.getMoneyStyle().compactThreshold());
                    buf.method_10804(snapshot.getMoneyStyle().maxDecimals());
                    buf.method_52964(snapshot.isOrdersEnabled());
                    buf.method_52964(snapshot.isOrdersTaxEnabled());
                    buf.method_10804(snapshot.getOrdersTaxFreeListing());
                    buf.method_10804(snapshot.getOrdersCreationTaxPercent());
                    buf.method_10804(snapshot.getMaxQuantityPerOrder());
                    buf.method_10791(snapshot.getMinPricePerItem());
                    buf.method_10791(snapshot.getMaxPricePerItem());
                    buf.method_10804(snapshot.getMaxConcurrentOrdersPerPlayer());
                    buf.method_10804(snapshot.getCurrentPlayerActiveOrderCount());
                    buf.method_10804(snapshot.getMaxTotalActiveOrders());
                    buf.method_10804(snapshot.getTotalActiveOrderCount());
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record CreateOrderRequestPayload(class_1799 requestedItem, int quantity, long pricePerItem) implements class_8710 {
        public static final class_8710.class_9154<CreateOrderRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "create_order_request"));

        /**
         * Upper limit, in bytes, on how much buffer data the item template may use during decode
         * before it is replaced.
         */
        private static final int MAX_TEMPLATE_BYTES = 4096;

        public static final class_9139<class_9129, CreateOrderRequestPayload> CODEC =
            new class_9139<class_9129, CreateOrderRequestPayload>() {
                public CreateOrderRequestPayload decode(class_9129 buf) {
                    // Records the reader position so the bytes used by the item decode can be
                    // measured. For example, a start of 10 and an end of 4200 gives 4190 bytes,
                    // which is over the limit.
                    int startIndex = buf.readerIndex();
                    class_1799 requestedItem = class_1799.field_48349.decode(buf);
                    int stackBytes = buf.readerIndex() - startIndex;
                    // Quantity and price are read before the size check, so the buffer is fully
                    // read and stays aligned even when the template is dropped. Both are kept as
                    // sent in either case.
                    int quantity = buf.method_10816();
                    long pricePerItem = buf.method_10792();
                    // Oversized item templates are replaced with an empty stack
                    if (stackBytes > MAX_TEMPLATE_BYTES) {
                        requestedItem = class_1799.field_8037;
                    }
                    return new CreateOrderRequestPayload(requestedItem, quantity, pricePerItem);
                }

                public void encode(class_9129 buf, CreateOrderRequestPayload payload) {
                    class_1799.field_48349.encode(buf, payload.requestedItem());
                    buf.method_10804(payload.quantity());
                    buf.method_10791(payload.pricePerItem());
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record CreateOrderResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<CreateOrderResultPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "create_order_result"));

        public static final class_9139<class_2540, CreateOrderResultPayload> CODEC =
            OrderPackets.resultCodec(CreateOrderResultPayload::new);

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * The codec writes orderId, displayedPricePerItem and amountToDeliver as string, long and int.
     * Decode reads them in that same order because constructor arguments are evaluated left to
     * right.
     */
    public record FulfillOrderRequestPayload(String orderId, long displayedPricePerItem, int amountToDeliver) implements class_8710 {
        public static final class_8710.class_9154<FulfillOrderRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "fulfill_order_request"));

        public static final class_9139<class_2540, FulfillOrderRequestPayload> CODEC =
            new class_9139<class_2540, FulfillOrderRequestPayload>() {
                public FulfillOrderRequestPayload decode(class_2540 buf) {
                    return new FulfillOrderRequestPayload(buf.method_19772(), buf.method_10792(), buf.method_10816());
                }

                public void encode(class_2540 buf, FulfillOrderRequestPayload payload) {
                    buf.method_10814(payload.orderId());
                    buf.method_10791(payload.displayedPricePerItem());
                    buf.method_10804(payload.amountToDeliver());
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record FulfillOrderResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<FulfillOrderResultPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "fulfill_order_result"));

        public static final class_9139<class_2540, FulfillOrderResultPayload> CODEC =
            OrderPackets.resultCodec(FulfillOrderResultPayload::new);

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record ClaimOrderItemsRequestPayload(String orderId) implements class_8710 {
        public static final class_8710.class_9154<ClaimOrderItemsRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "claim_order_items_request"));

        public static final class_9139<class_2540, ClaimOrderItemsRequestPayload> CODEC =
            new class_9139<class_2540, ClaimOrderItemsRequestPayload>() {
                public ClaimOrderItemsRequestPayload decode(class_2540 buf) {
                    return new ClaimOrderItemsRequestPayload(buf.method_19772());
                }

                public void encode(class_2540 buf, ClaimOrderItemsRequestPayload payload) {
                    buf.method_10814(payload.orderId());
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record ClaimOrderItemsResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<ClaimOrderItemsResultPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "claim_order_items_result"));

        public static final class_9139<class_2540, ClaimOrderItemsResultPayload> CODEC =
            OrderPackets.resultCodec(ClaimOrderItemsResultPayload::new);

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Same one-string layout as ClaimOrderItemsRequestPayload, holding only the order id, so the
     * two messages differ only by TYPE.
     */
    public record CancelOrderRequestPayload(String orderId) implements class_8710 {
        public static final class_8710.class_9154<CancelOrderRequestPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "cancel_order_request"));

        public static final class_9139<class_2540, CancelOrderRequestPayload> CODEC =
            new class_9139<class_2540, CancelOrderRequestPayload>() {
                public CancelOrderRequestPayload decode(class_2540 buf) {
                    return new CancelOrderRequestPayload(buf.method_19772());
                }

                public void encode(class_2540 buf, CancelOrderRequestPayload payload) {
                    buf.method_10814(payload.orderId());
                }
            };

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    public record CancelOrderResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<CancelOrderResultPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "cancel_order_result"));

        public static final class_9139<class_2540, CancelOrderResultPayload> CODEC =
            OrderPackets.resultCodec(CancelOrderResultPayload::new);

        public class_8710.class_9154<? extends class_8710> method_56479() { return TYPE; }
    }

    /**
     * Lets resultCodec build any of the four result records from a decoded flag and message. Each
     * record's canonical constructor fits this shape, which is why constructor references such as
     * CreateOrderResultPayload::new are passed in.
     */
    private interface ResultFactory<T> {
        T create(boolean success, String message);
    }

    /**
     * Decode works for any T through the factory, but encode cannot read fields from an unknown T.
     * Encode therefore matches the payload against the four result record types, and any other
     * type passed to a codec built here throws IllegalArgumentException. A new result record needs
     * its own branch in encode.
     */
    private static <T> class_9139<class_2540, T> resultCodec(ResultFactory<T> factory) {
        return new class_9139<class_2540, T>() {
            public T decode(class_2540 buf) {
                // Reads the flag and then the message, matching the order writeResult uses.
                // Left-to-right argument evaluation keeps the two reads in sequence.
                return factory.create(buf.readBoolean(), buf.method_19772());
            }

            public void encode(class_2540 buf, T payload) {
                if (payload instanceof CreateOrderResultPayload result) {
                    OrderPackets.writeResult(buf, result.success(), result.message());
                } else if (payload instanceof FulfillOrderResultPayload result) {
                    OrderPackets.writeResult(buf, result.success(), result.message());
                } else if (payload instanceof ClaimOrderItemsResultPayload result) {
                    OrderPackets.writeResult(buf, result.success(), result.message());
                } else if (payload instanceof CancelOrderResultPayload result) {
                    OrderPackets.writeResult(buf, result.success(), result.message());
                } else {
                    throw new IllegalArgumentException("Unsupported order result payload: " + payload.getClass().getName());
                }
            }
        };
    }

    /**
     * A null message is written as an empty string, so after decoding, a sent null and a sent
     * empty message look the same.
     */
    private static void writeResult(class_2540 buf, boolean success, String message) {
        buf.method_52964(success);
        buf.method_10814(message == null ? "" : message);
    }
}
