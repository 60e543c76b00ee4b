/*
 * Declares the shop's custom network payloads as nested records. Each record has a TYPE id in the
 * "sampleeconomy" namespace, a CODEC and a method_56479 that returns that TYPE. Every decode reads
 * fields one after another in exactly the order its encode writes them, so any mismatch misreads
 * every later field. The two snapshot payloads share one layout for categories, entries, balance
 * and money style; the config variant wraps it with a block position in front and selection,
 * owner, tier and mode behind. The other payloads carry ids, prices, counts and price-history
 * samples as flat field sequences.
 */
package com.elrezo.economy.shop;

import com.elrezo.economy.compat.RegistryCompat;
import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/**
 * Holds no state or methods of its own; it only groups the payload records so they are referenced
 * as ShopPackets.X.
 */
public class ShopPackets {

    // =========================================================
    // Snapshot completo: categorías + items + saldo
    // =========================================================
    public record ShopSnapshotPayload(ShopSnapshot snapshot) implements class_8710 {

        /**
         * Channel id sampleeconomy:shop_snapshot, shared by every instance through method_56479.
         */
        public static final class_8710.class_9154<ShopSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "shop_snapshot"));

        /**
         * Typed on class_9129 rather than class_2540 because the per-entry item-stack codec
         * field_48349 is given this buffer. ShopBlockConfigSnapshotPayload.CODEC repeats this
         * exact layout, so a change here must be made there too.
         */
        public static final class_9139<class_9129, ShopSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public void encode(class_9129 buf, ShopSnapshotPayload payload) {
                        ShopSnapshot snap = payload.snapshot;
                        List<ShopCategory> cats = snap.getCategories();

                        // The category count goes first so decode knows how many category blocks
                        // follow. For two categories with three and zero entries the stream is: 2;
                        // id, name, icon, 3 and three entry blocks; id, name, icon, 0; then the
                        // six trailer fields.
                        buf.method_10804(cats.size());
                        for (ShopCategory cat : cats) {
                            buf.method_10814(cat.getId());
                            buf.method_10814(cat.getName());
                            // The icon string is parsed into an identifier before writing. On
                            // decode the client's iconId becomes that identifier's string form,
                            // not the original text.
                            buf.method_10812(RegistryCompat.parse(cat.getIconId()));

                            List<ShopEntry> entries = cat.getItems();
                            // Per-category entry count, written ahead of the entries so decode can
                            // size its loop and list.
                            buf.method_10804(entries.size());
                            for (ShopEntry entry : entries) {
                                // Each entry is eleven values in this fixed order, starting with
                                // the template stack. The item id is not sent, because decode
                                // derives it from this stack's item.
                                class_1799.field_48349.encode(buf, entry.templateStack());
                                // The effective entry key is what goes on the wire, and decode
                                // passes it to the ShopEntry constructor as the entry id.
                                buf.method_10814(entry.effectiveEntryKey());
                                buf.method_10814(entry.getDisplayName());
                                // Buy and sell prices travel as doubles, which decode reads back
                                // with readDouble. The action and price-history payloads use longs
                                // for prices instead.
                                buf.method_52940(entry.getBuyPrice());
                                buf.method_52940(entry.getSellPrice());
                                buf.method_10804(entry.getQuantity());
                                // The three flags go out as canBuy, canSell, dynamic, and decode
                                // reads three booleans in that order. Swapping any two writes here
                                // silently swaps their meaning on the receiving side.
                                buf.method_52964(entry.isCanBuy());
                                buf.method_52964(entry.isCanSell());
                                buf.method_52964(entry.isDynamic());
                                // Pressure change is another double, followed by the owned count
                                // as the last entry field.
                                buf.method_52940(entry.getPressureChange());
                                buf.method_10804(entry.getOwnedCount());
                            }
                        }

                        // Trailer after all categories: balance, currency symbol, currency name,
                        // then the three MoneyFormat.Style values in the order decode passes them
                        // to the Style constructor.
                        buf.method_10791(snap.getPlayerBalance());
                        buf.method_10814(snap.getCurrencySymbol());
                        buf.method_10814(snap.getCurrencyName());
                        buf.method_52964(snap.getMoneyStyle().compactEnabled());
                        buf.method_10791(snap.getMoneyStyle().compactThreshold());
                        buf.method_10804(snap.getMoneyStyle().maxDecimals());
                    }

                    @Override
                    public ShopSnapshotPayload decode(class_9129 buf) {
                        // Reads back the category count written first by encode and uses it to
                        // presize the list.
                        int catCount = buf.method_10816();
                        List<ShopCategory> categories = new ArrayList<>(catCount);

                        for (int c = 0; c < catCount; c++) {
                            String catId   = buf.method_19772();
                            String catName = buf.method_19772();
                            // The icon arrives as an identifier. iconId keeps its string form, and
                            // the same identifier is resolved to an item after the entries are
                            // read.
                            class_2960 iconLoc = buf.method_10810();
                            String iconId  = iconLoc.toString();

                            int itemCount = buf.method_10816();
                            List<ShopEntry> entries = new ArrayList<>(itemCount);

                            for (int i = 0; i < itemCount; i++) {
                                // The stack comes first, matching encode. The item id string is
                                // rebuilt from the stack's item through RegistryCompat.itemKey
                                // because it is not in the stream.
                                class_1799 template = class_1799.field_48349.decode(buf);
                                String itemId = RegistryCompat.itemKey(template.method_7909()).toString();
                                String entryId = buf.method_19772();
                                String displayName = buf.method_19772();
                                // Prices, quantity, flags, pressure and owned count follow in
                                // encode's order. Each local is read on its own line, so the read
                                // order is the statement order.
                                double buyPrice = buf.readDouble();
                                double sellPrice = buf.readDouble();
                                int quantity = buf.method_10816();
                                boolean canBuy = buf.readBoolean();
                                boolean canSell = buf.readBoolean();
                                boolean dynamic = buf.readBoolean();
                                double pressureChange = buf.readDouble();
                                int ownedCount = buf.method_10816();
                                ShopEntry entry = new ShopEntry(
                                        entryId,
                                        itemId,
                                        template.method_7909(),
                                        displayName,
                                        buyPrice,
                                        sellPrice,
                                        quantity,
                                        canBuy,
                                        canSell,
                                        dynamic,
                                        pressureChange,
                                        ownedCount
                                );
                                // Hands the full decoded stack to the entry after construction,
                                // since the constructor received only the stack's item.
                                entry.resolveTemplate(template);
                                entries.add(entry);
                            }

                            // Resolves the category's icon item from the identifier read at the
                            // top of this iteration.
                            class_1792 iconItem = RegistryCompat.itemById(iconLoc);
                            categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                        }

                        // Trailer in encode's order: balance, symbol, name, then the style fields.
                        long balance = buf.method_10792();
                        String symbol = buf.method_19772();
                        String currencyName = buf.method_19772();
                        // Java evaluates constructor arguments left to right, so the boolean, long
                        // and int are read in the same order encode wrote compactEnabled,
                        // compactThreshold and maxDecimals. Reordering the Style parameters would
                        // break this match.
                        MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                                buf.readBoolean(),
                                buf.method_10792(),
                                buf.method_10816()
                        );

                        return new ShopSnapshotPayload(
                                new ShopSnapshot(categories, balance, symbol, currencyName, moneyStyle)
                        );
                    }
                };


        /**
         * Reports this payload's id, the shared TYPE above.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Snapshot específico para un ShopBlock: tiene categorías/items + estado
     * de selección (categoría y entry) + metadata de owner/tier/modo.
     */
    public record ShopBlockConfigSnapshotPayload(
            class_2338 pos,
            ShopSnapshot snapshot,
            String selectedCategoryId,
            String selectedEntryId,
            String ownerName,
            int blockTier,
            String mode
    ) implements class_8710 {

        /**
         * Channel id sampleeconomy:shop_block_config_snapshot.
         */
        public static final class_8710.class_9154<ShopBlockConfigSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "shop_block_config_snapshot"));

        /**
         * Uses the same class_9129 buffer and the same snapshot layout as
         * ShopSnapshotPayload.CODEC. The layout is framed by the block position in front and five
         * selection and block fields behind, and the two copies must stay in step field for field.
         */
        public static final class_9139<class_9129, ShopBlockConfigSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public void encode(class_9129 buf, ShopBlockConfigSnapshotPayload payload) {
                        // The block position leads the stream, so decode reads it before the
                        // category count.
                        buf.method_10807(payload.pos());
                        // snapshot
                        ShopSnapshot snap = payload.snapshot();
                        List<ShopCategory> cats = snap.getCategories();

                        // From here to the maxDecimals write, the stream matches the plain
                        // snapshot: category count, per-category id, name, icon and entries, then
                        // the six trailer fields.
                        buf.method_10804(cats.size());
                        for (ShopCategory cat : cats) {
                            buf.method_10814(cat.getId());
                            buf.method_10814(cat.getName());
                            buf.method_10812(RegistryCompat.parse(cat.getIconId()));

                            List<ShopEntry> entries = cat.getItems();
                            buf.method_10804(entries.size());
                            for (ShopEntry entry : entries) {
                                // Eleven values per entry, in the same order as the plain
                                // snapshot. The item id is again derived from this stack on
                                // decode.
                                class_1799.field_48349.encode(buf, entry.templateStack());
                                buf.method_10814(entry.effectiveEntryKey());
                                buf.method_10814(entry.getDisplayName());
                                buf.method_52940(entry.getBuyPrice());
                                buf.method_52940(entry.getSellPrice());
                                buf.method_10804(entry.getQuantity());
                                buf.method_52964(entry.isCanBuy());
                                buf.method_52964(entry.isCanSell());
                                buf.method_52964(entry.isDynamic());
                                buf.method_52940(entry.getPressureChange());
                                buf.method_10804(entry.getOwnedCount());
                            }
                        }

                        buf.method_10791(snap.getPlayerBalance());
                        buf.method_10814(snap.getCurrencySymbol());
                        buf.method_10814(snap.getCurrencyName());
                        buf.method_52964(snap.getMoneyStyle().compactEnabled());
                        buf.method_10791(snap.getMoneyStyle().compactThreshold());
                        buf.method_10804(snap.getMoneyStyle().maxDecimals());

                        // Selection and block metadata come after the snapshot: selected category
                        // id, selected entry id, owner name, tier, mode. Decode reads them only
                        // after rebuilding the whole snapshot.
                        buf.method_10814(payload.selectedCategoryId());
                        buf.method_10814(payload.selectedEntryId());
                        buf.method_10814(payload.ownerName());
                        buf.method_10804(payload.blockTier());
                        buf.method_10814(payload.mode());
                    }

                    @Override
                    public ShopBlockConfigSnapshotPayload decode(class_9129 buf) {
                        // Position first, mirroring encode.
                        class_2338 pos = buf.method_10811();

                        int catCount = buf.method_10816();
                        List<ShopCategory> categories = new ArrayList<>(catCount);

                        for (int c = 0; c < catCount; c++) {
                            String catId   = buf.method_19772();
                            String catName = buf.method_19772();
                            class_2960 iconLoc = buf.method_10810();
                            String iconId = iconLoc.toString();

                            int itemCount = buf.method_10816();
                            List<ShopEntry> entries = new ArrayList<>(itemCount);

                            for (int i = 0; i < itemCount; i++) {
                                // Entry decode is identical to ShopSnapshotPayload: the stack,
                                // then ten fields, with itemId rebuilt from the stack's item.
                                class_1799 template = class_1799.field_48349.decode(buf);
                                String itemId = RegistryCompat.itemKey(template.method_7909()).toString();
                                String entryId = buf.method_19772();
                                String displayName = buf.method_19772();
                                double buyPrice = buf.readDouble();
                                double sellPrice = buf.readDouble();
                                int quantity = buf.method_10816();
                                boolean canBuy = buf.readBoolean();
                                boolean canSell = buf.readBoolean();
                                boolean dynamic = buf.readBoolean();
                                double pressureChange = buf.readDouble();
                                int ownedCount = buf.method_10816();
                                ShopEntry entry = new ShopEntry(
                                        entryId,
                                        itemId,
                                        template.method_7909(),
                                        displayName,
                                        buyPrice,
                                        sellPrice,
                                        quantity,
                                        canBuy,
                                        canSell,
                                        dynamic,
                                        pressureChange,
                                        ownedCount
                                );
                                // As in the plain snapshot, the full stack is attached after
                                // construction because the constructor took only its item.
                                entry.resolveTemplate(template);
                                entries.add(entry);
                            }

                            // The icon item is resolved from the identifier read at the start of
                            // this category.
                            class_1792 iconItem = RegistryCompat.itemById(iconLoc);
                            categories.add(new ShopCategory(catId, catName, iconId, iconItem, entries));
                        }

                        long balance = buf.method_10792();
                        String symbol = buf.method_19772();
                        String currencyName = buf.method_19772();
                        // The argument order again fixes the read order: compact flag, threshold,
                        // max decimals.
                        MoneyFormat.Style moneyStyle = new MoneyFormat.Style(
                                buf.readBoolean(),
                                buf.method_10792(),
                                buf.method_10816()
                        );

                        ShopSnapshot snapshot = new ShopSnapshot(
                                categories, balance, symbol, currencyName, moneyStyle
                        );

                        // These five reads come last because encode appends the selection and
                        // block fields after the snapshot trailer.
                        String selectedCategoryId = buf.method_19772();
                        String selectedEntryId = buf.method_19772();
                        String ownerName = buf.method_19772();
                        int blockTier = buf.method_10816();
                        String mode = buf.method_19772();

                        return new ShopBlockConfigSnapshotPayload(
                                pos,
                                snapshot,
                                selectedCategoryId,
                                selectedEntryId,
                                ownerName,
                                blockTier,
                                mode
                        );
                    }
                };

        /**
         * Reports the shared TYPE.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // =========================================================
    // Acción genérica de tienda
    // =========================================================
    public record ShopActionPayload(
            String action,
            String categoryId,
            String entryId,
            long displayedPrice,
            int tradeCount
    ) implements class_8710 {

        /**
         * Channel id sampleeconomy:shop_action.
         */
        public static final class_8710.class_9154<ShopActionPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "shop_action"));

        /**
         * Uses the plain class_2540 buffer since no item stack is sent. It writes the five
         * components in declaration order.
         */
        public static final class_9139<class_2540, ShopActionPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public void encode(class_2540 buf, ShopActionPayload payload) {
                        // The action string is passed through unchanged; this codec neither checks
                        // nor restricts its value.
                        buf.method_10814(payload.action());
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.entryId());
                        // displayedPrice is a long, written with method_10791 and read back with
                        // method_10792 as a pair, unlike the double prices in the snapshots.
                        buf.method_10791(payload.displayedPrice());
                        buf.method_10804(payload.tradeCount());
                    }

                    @Override
                    public ShopActionPayload decode(class_2540 buf) {
                        // Reads in encode's order. The locals then match the record components by
                        // position in the constructor call.
                        String action     = buf.method_19772();
                        String categoryId = buf.method_19772();
                        String entryId    = buf.method_19772();
                        long displayedPrice = buf.method_10792();
                        int tradeCount = buf.method_10816();
                        return new ShopActionPayload(action, categoryId, entryId, displayedPrice, tradeCount);
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // =========================================================
    // Seleccionar item en ShopBlock
    // =========================================================
    public record ShopBlockSelectItemPayload(
            class_2338 pos,
            String categoryId,
            String entryId,
            String mode
    ) implements class_8710 {

        /**
         * Channel id sampleeconomy:shop_block_select_item.
         */
        public static final class_8710.class_9154<ShopBlockSelectItemPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "shop_block_select_item"));

        public static final class_9139<class_2540, ShopBlockSelectItemPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public void encode(class_2540 buf, ShopBlockSelectItemPayload payload) {
                        // Writes the position, then category id, entry id and mode, the same order
                        // the record declares them and decode reads them.
                        buf.method_10807(payload.pos());
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.entryId());
                        buf.method_10814(payload.mode());
                    }

                    @Override
                    public ShopBlockSelectItemPayload decode(class_2540 buf) {
                        class_2338 pos = buf.method_10811();
                        String categoryId = buf.method_19772();
                        String entryId    = buf.method_19772();
                        String mode       = buf.method_19772();
                        return new ShopBlockSelectItemPayload(pos, categoryId, entryId, mode);
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // =========================================================
    // Histórico de precio
    // =========================================================
    public record PriceHistoryRequestPayload(
            String categoryId,
            String entryId
    ) implements class_8710 {

        /**
         * Channel id sampleeconomy:price_history_request.
         */
        public static final class_8710.class_9154<PriceHistoryRequestPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "price_history_request"));

        /**
         * Built with method_56435 using field_48554 for both components. It writes categoryId then
         * entryId through the accessors, and decodes by passing both, in that order, to the
         * canonical constructor.
         */
        public static final class_9139<class_2540, PriceHistoryRequestPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48554,
                        PriceHistoryRequestPayload::categoryId,
                        class_9135.field_48554,
                        PriceHistoryRequestPayload::entryId,
                        PriceHistoryRequestPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    /**
     * Answer to a price-history request. It echoes the category and entry ids and carries the buy
     * and sell flags, current prices as longs and a list of timestamped buy and sell samples.
     */
    public record PriceHistoryResponsePayload(
            String categoryId,
            String entryId,
            boolean canBuy,
            boolean canSell,
            long currentBuyPrice,
            long currentSellPrice,
            List<ShopPriceService.PriceHistorySample> samples
    ) implements class_8710 {

        /**
         * Channel id sampleeconomy:price_history_response.
         */
        public static final class_8710.class_9154<PriceHistoryResponsePayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("sampleeconomy", "price_history_response"));

        /**
         * The fixed header is two strings, two booleans and two longs, followed by a sample count
         * and three longs per sample. For example, two samples add the count plus six longs after
         * the header.
         */
        public static final class_9139<class_2540, PriceHistoryResponsePayload> CODEC =
                new class_9139<>() {
                    @Override
                    public void encode(class_2540 buf, PriceHistoryResponsePayload payload) {
                        buf.method_10814(payload.categoryId());
                        buf.method_10814(payload.entryId());
                        buf.method_52964(payload.canBuy());
                        buf.method_52964(payload.canSell());
                        buf.method_10791(payload.currentBuyPrice());
                        buf.method_10791(payload.currentSellPrice());
                        // The count precedes the samples so decode knows how many triples to read
                        // and can presize its list.
                        buf.method_10804(payload.samples().size());
                        for (ShopPriceService.PriceHistorySample sample : payload.samples()) {
                            // Each sample is written as timestamp, buy price, sell price, and
                            // decode relies on this order.
                            buf.method_10791(sample.timestampMillis());
                            buf.method_10791(sample.buyPrice());
                            buf.method_10791(sample.sellPrice());
                        }
                    }

                    @Override
                    public PriceHistoryResponsePayload decode(class_2540 buf) {
                        String categoryId = buf.method_19772();
                        String entryId = buf.method_19772();
                        boolean canBuy = buf.readBoolean();
                        boolean canSell = buf.readBoolean();
                        long currentBuyPrice = buf.method_10792();
                        long currentSellPrice = buf.method_10792();
                        int count = buf.method_10816();
                        List<ShopPriceService.PriceHistorySample> samples = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            // The three reads sit in constructor argument position and Java
                            // evaluates them left to right. They therefore fill timestampMillis,
                            // buyPrice and sellPrice, matching encode.
                            samples.add(new ShopPriceService.PriceHistorySample(
                                    buf.method_10792(),
                                    buf.method_10792(),
                                    buf.method_10792()
                            ));
                        }
                        return new PriceHistoryResponsePayload(
                                categoryId,
                                entryId,
                                canBuy,
                                canSell,
                                currentBuyPrice,
                                currentSellPrice,
                                samples
                        );
                    }
                };

        /**
         * Runs for every instance, including the one decode builds. List.copyOf stores an
         * unmodifiable list, so later changes to the caller's list do not show through, and it
         * throws NullPointerException if samples or any element is null.
         */
        public PriceHistoryResponsePayload {
            samples = List.copyOf(samples);
        }

        /**
         * Reports the shared TYPE.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
