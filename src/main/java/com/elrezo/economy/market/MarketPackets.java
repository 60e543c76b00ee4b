/*
 * Defines the market's network messages as records. Each has a TYPE identifier, a CODEC whose
 * decode reads fields in exactly the order encode writes them, and a method_56479 that returns
 * that TYPE. The request records carry opening the market, buying a listing, creating a listing
 * from an inventory slot, and managing a listing by action name. The other records carry either a
 * full MarketSnapshot or a success flag with a message. Fields are written one after another with
 * no tags, so changing the order or type on one side of a codec misreads every field after it.
 */
package com.elrezo.economy.market;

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

public class MarketPackets {
    /**
     * Has no fields, so encode writes nothing and decode always returns a new empty record; the
     * TYPE alone identifies the message.
     */
    public record OpenMarketRequestPayload() implements class_8710 {
        public static final class_8710.class_9154<OpenMarketRequestPayload> TYPE = new class_8710.class_9154(
            class_2960.method_60655("migueleconomy", "open_market_request")
        );
        public static final class_9139<class_2540, OpenMarketRequestPayload> CODEC = new class_9139<class_2540, OpenMarketRequestPayload>() {
            @Override
            public OpenMarketRequestPayload decode(class_2540 buf) {
                return new OpenMarketRequestPayload();
            }
            @Override
            public void encode(class_2540 buf, OpenMarketRequestPayload payload) {
            }
        };

        /**
         * Every record here answers method_56479 with its own TYPE constant.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Wraps one MarketSnapshot: its listings, then the player balance, currency symbol and name,
     * then the money style and five listing counters.
     */
    public record MarketSnapshotPayload(MarketSnapshot snapshot) implements class_8710 {
        public static final class_8710.class_9154<MarketSnapshotPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "market_snapshot")
        );
        /**
         * The only codec typed on class_9129 rather than class_2540; that is the buffer type
         * handed to class_1799.field_48349 for each listing's stack.
         */
        public static final class_9139<class_9129, MarketSnapshotPayload> CODEC = new class_9139<class_9129, MarketSnapshotPayload>() {
            @Override
            public MarketSnapshotPayload decode(class_9129 buf) {
                // The listing count comes first so decode knows how many listing blocks follow. An
                // empty list is a count of 0 with no blocks.
                int listingCount = buf.method_10816();
                List<MarketListingSnapshot> listings = new ArrayList<>(listingCount);
                for (int i = 0; i < listingCount; i++) {
                    // Each listing reads id, seller UUID, seller name, stack, price, creation
                    // millis and status name, the same order encode writes them.
                    String id = buf.method_19772();
                    UUID sellerUuid = buf.method_10790();
                    String sellerName = buf.method_19772();
                    class_1799 stack = class_1799.field_48349.decode(buf);
                    long price = buf.method_10792();
                    long createdAt = buf.method_10792();
                    // An unrecognised status string decodes as ACTIVE rather than rejecting the
                    // payload.
                    MarketListingStatus status = MarketListingStatus.fromSerializedName(buf.method_19772());
                    listings.add(new MarketListingSnapshot(id, sellerUuid, sellerName, stack, price, createdAt, status));
                }

                // After the listings come the balance, the currency symbol and the currency name,
                // then the money style's three parts.
                long balance = buf.method_10792();
                String symbol = buf.method_19772();
                String name = buf.method_19772();
                // Java evaluates the three reads left to right as constructor arguments, matching
                // the compactEnabled, compactThreshold and maxDecimals order used by encode.
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                        buf.readBoolean(),
                        buf.method_10792(),
                        buf.method_10816()
                );
                // Five counters close the payload, in the same order as encode: player active
                // listings, per-player maximum, total active, total maximum, expiration days.
                int playerActiveListings = buf.method_10816();
                int maxListingsPerPlayer = buf.method_10816();
                int totalActiveListings = buf.method_10816();
                int maxTotalListings = buf.method_10816();
                int expirationDays = buf.method_10816();
                return new MarketSnapshotPayload(new MarketSnapshot(
                        listings,
                        balance,
                        symbol,
                        name,
                        moneyStyle,
                        playerActiveListings,
                        maxListingsPerPlayer,
                        totalActiveListings,
                        maxTotalListings,
                        expirationDays
                ));
            }

            @Override
            public void encode(class_9129 buf, MarketSnapshotPayload payload) {
                // The size is written before the loop; decode sizes its list from this value.
                List<MarketListingSnapshot> listings = payload.snapshot.getListings();
                buf.method_10804(listings.size());
                for (MarketListingSnapshot listing : listings) {
                    buf.method_10814(listing.getId());
                    buf.method_10797(listing.getSellerUuid());
                    buf.method_10814(listing.getSellerName());
                    class_1799.field_48349.encode(buf, listing.getItemStack());
                    buf.method_10791(listing.getPrice());
                    // The creation time goes out as epoch milliseconds, the form
                    // MarketListingSnapshot already keeps it in.
                    buf.method_10791(listing.getCreatedAtEpochMillis());
                    // Status travels as its serialized name, which fromSerializedName turns back
                    // into the enum on decode.
                    buf.method_10814(listing.getStatus().getSerializedName());
                }

                // The trailing fields follow the listings in the fixed order decode expects. Any
                // new field must be written here and read in decode at the same position.
                buf.method_10791(payload.snapshot.getPlayerBalance());
                buf.method_10814(payload.snapshot.getCurrencySymbol());
                buf.method_10814(payload.snapshot.getCurrencyName());
                buf.method_52964(payload.snapshot.getMoneyStyle().compactEnabled());
                buf.method_10791(payload.snapshot.getMoneyStyle().compactThreshold());
                buf.method_10804(payload.snapshot.getMoneyStyle().maxDecimals());
                buf.method_10804(payload.snapshot.getCurrentPlayerActiveListingCount());
                buf.method_10804(payload.snapshot.getMaxListingsPerPlayer());
                buf.method_10804(payload.snapshot.getTotalActiveListingCount());
                buf.method_10804(payload.snapshot.getMaxTotalListings());
                buf.method_10804(payload.snapshot.getListingExpirationDays());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries the id of the listing to buy together with a displayedPrice long, written as a
     * string followed by a long.
     */
    public record MarketBuyRequestPayload(String listingId, long displayedPrice) implements class_8710 {
        public static final class_8710.class_9154<MarketBuyRequestPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "market_buy_request")
        );
        public static final class_9139<class_2540, MarketBuyRequestPayload> CODEC = new class_9139<class_2540, MarketBuyRequestPayload>() {
            @Override
            public MarketBuyRequestPayload decode(class_2540 buf) {
                // Reads the listing id string first and the long second, as encode writes them.
                return new MarketBuyRequestPayload(buf.method_19772(), buf.method_10792());
            }

            @Override
            public void encode(class_2540 buf, MarketBuyRequestPayload payload) {
                buf.method_10814(payload.listingId());
                buf.method_10791(payload.displayedPrice());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Writes a success flag, then a message, boolean first. MarketActionResultPayload uses the
     * same layout under its own TYPE.
     */
    public record MarketBuyResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<MarketBuyResultPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "market_buy_result")
        );
        public static final class_9139<class_2540, MarketBuyResultPayload> CODEC = new class_9139<class_2540, MarketBuyResultPayload>() {
            @Override
            public MarketBuyResultPayload decode(class_2540 buf) {
                return new MarketBuyResultPayload(buf.readBoolean(), buf.method_19772());
            }

            @Override
            public void encode(class_2540 buf, MarketBuyResultPayload payload) {
                buf.method_52964(payload.success());
                buf.method_10814(payload.message());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries three numbers in order: inventorySlot, quantity, then price. The codec checks no
     * range, so a negative slot or a zero quantity arrives as sent.
     */
    public record CreateMarketListingRequestPayload(int inventorySlot, int quantity, long price) implements class_8710 {
        public static final class_8710.class_9154<CreateMarketListingRequestPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "create_market_listing_request")
        );
        public static final class_9139<class_2540, CreateMarketListingRequestPayload> CODEC = new class_9139<class_2540, CreateMarketListingRequestPayload>() {
            @Override
            public CreateMarketListingRequestPayload decode(class_2540 buf) {
                return new CreateMarketListingRequestPayload(buf.method_10816(), buf.method_10816(), buf.method_10792());
            }

            @Override
            public void encode(class_2540 buf, CreateMarketListingRequestPayload payload) {
                buf.method_10804(payload.inventorySlot());
                buf.method_10804(payload.quantity());
                buf.method_10791(payload.price());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Carries two strings, then a long: the action name, the listing id, and value. The same
     * layout serves every action, so value is always present.
     */
    public record MarketManageListingRequestPayload(String action, String listingId, long value) implements class_8710 {
        public static final class_8710.class_9154<MarketManageListingRequestPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "market_manage_listing_request")
        );
        public static final class_9139<class_2540, MarketManageListingRequestPayload> CODEC = new class_9139<class_2540, MarketManageListingRequestPayload>() {
            @Override
            public MarketManageListingRequestPayload decode(class_2540 buf) {
                return new MarketManageListingRequestPayload(buf.method_19772(), buf.method_19772(), buf.method_10792());
            }

            @Override
            public void encode(class_2540 buf, MarketManageListingRequestPayload payload) {
                buf.method_10814(payload.action());
                buf.method_10814(payload.listingId());
                buf.method_10791(payload.value());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Uses the same boolean-then-string layout as MarketBuyResultPayload and is kept apart only by
     * its own TYPE identifier.
     */
    public record MarketActionResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<MarketActionResultPayload> TYPE = new class_8710.class_9154(
                class_2960.method_60655("migueleconomy", "market_action_result")
        );
        public static final class_9139<class_2540, MarketActionResultPayload> CODEC = new class_9139<class_2540, MarketActionResultPayload>() {
            @Override
            public MarketActionResultPayload decode(class_2540 buf) {
                return new MarketActionResultPayload(buf.readBoolean(), buf.method_19772());
            }

            @Override
            public void encode(class_2540 buf, MarketActionResultPayload payload) {
                buf.method_52964(payload.success());
                buf.method_10814(payload.message());
            }
        };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
