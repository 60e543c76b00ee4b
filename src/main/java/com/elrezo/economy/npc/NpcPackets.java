/*
 * Defines the messages for the NPC picker menu and the banker screen, each as a record that
 * implements class_8710. Every record has a TYPE built from the "migueleconomy" namespace and its
 * own path, returned from method_56479, plus a CODEC that writes and reads its components. The
 * snapshot records carry menu entries or a balance with its money style; the select, deposit-all
 * and withdraw records carry a choice; the result record carries a success flag and a message. The
 * hand-written codecs for the two snapshot records must read fields in exactly the order they
 * write them.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Server<->client payloads for the NPC picker menu and the banker screen. */
public class NpcPackets {

    /**
     * index is written and read as its own value rather than taken from the entry's position in
     * the list, so it can differ from that position.
     */
    public record MenuEntry(int index, String label) {
    }

    // --- NPC picker menu (openable abilities) ---

    public record NpcMenuSnapshotPayload(String spawnId, String npcName, List<MenuEntry> entries)
            implements class_8710 {
        public static final class_8710.class_9154<NpcMenuSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_menu_snapshot"));

        /**
         * Written by hand because entries is a variable-length list: encode writes the two
         * strings, the entry count, then one index and label per entry, and decode reads them back
         * in that same order.
         */
        public static final class_9139<class_2540, NpcMenuSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcMenuSnapshotPayload decode(class_2540 buf) {
                        String spawnId = buf.method_19772();
                        String npcName = buf.method_19772();
                        // The count read here decides how many index/label pairs follow; for a
                        // menu with 3 entries encode writes 3, and the loop then reads three
                        // pairs.
                        int count = buf.method_10816();
                        List<MenuEntry> entries = new ArrayList<>(count);
                        for (int i = 0; i < count; i++) {
                            entries.add(new MenuEntry(buf.method_10816(), buf.method_19772()));
                        }
                        return new NpcMenuSnapshotPayload(spawnId, npcName, entries);
                    }

                    @Override
                    public void encode(class_2540 buf, NpcMenuSnapshotPayload payload) {
                        buf.method_10814(payload.spawnId());
                        buf.method_10814(payload.npcName());
                        buf.method_10804(payload.entries().size());
                        for (MenuEntry entry : payload.entries()) {
                            buf.method_10804(entry.index());
                            buf.method_10814(entry.label());
                        }
                    }
                };

        public NpcMenuSnapshotPayload {
            // List.copyOf stores an unmodifiable copy, so later changes to the caller's list or to
            // the decoded ArrayList don't show through, and a null list or null entry throws
            // NullPointerException.
            entries = List.copyOf(entries);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record NpcMenuSelectPayload(String spawnId, int index) implements class_8710 {
        public static final class_8710.class_9154<NpcMenuSelectPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_menu_select"));

        /**
         * Built from one field-and-accessor pair per component, with the record constructor
         * combining the decoded spawnId and index.
         */
        public static final class_9139<class_2540, NpcMenuSelectPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48554, NpcMenuSelectPayload::spawnId,
                        class_9135.field_48550, NpcMenuSelectPayload::index,
                        NpcMenuSelectPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    // --- Banker GUI ---

    public record NpcBankerSnapshotPayload(
            long balance,
            String currencySymbol,
            String currencyName,
            MoneyFormat.Style moneyStyle
    ) implements class_8710 {
        public static final class_8710.class_9154<NpcBankerSnapshotPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_snapshot"));

        public static final class_9139<class_2540, NpcBankerSnapshotPayload> CODEC =
                new class_9139<>() {
                    @Override
                    public NpcBankerSnapshotPayload decode(class_2540 buf) {
                        // Java evaluates these arguments left to right, so the six reads happen in
                        // the order encode writes them: balance, symbol, name, then the style's
                        // compactEnabled, compactThreshold and maxDecimals.
                        return new NpcBankerSnapshotPayload(
                                buf.method_10792(),
                                buf.method_19772(),
                                buf.method_19772(),
                                new MoneyFormat.Style(buf.readBoolean(), buf.method_10792(), buf.method_10816())
                        );
                    }

                    @Override
                    public void encode(class_2540 buf, NpcBankerSnapshotPayload payload) {
                        // The style is flattened into three fields here and rebuilt as a new
                        // MoneyFormat.Style in decode, so changing Style's components means
                        // changing both methods.
                        buf.method_10791(payload.balance());
                        buf.method_10814(payload.currencySymbol());
                        buf.method_10814(payload.currencyName());
                        buf.method_52964(payload.moneyStyle().compactEnabled());
                        buf.method_10791(payload.moneyStyle().compactThreshold());
                        buf.method_10804(payload.moneyStyle().maxDecimals());
                    }
                };

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record NpcBankerDepositAllPayload() implements class_8710 {
        public static final class_8710.class_9154<NpcBankerDepositAllPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_deposit_all"));

        /**
         * The record has no components, so the codec is built from one instance instead of from
         * field readers.
         */
        public static final class_9139<class_2540, NpcBankerDepositAllPayload> CODEC =
                class_9139.method_56431(new NpcBankerDepositAllPayload());

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record NpcBankerWithdrawPayload(long amount) implements class_8710 {
        public static final class_8710.class_9154<NpcBankerWithdrawPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_withdraw"));

        /**
         * Single component, so the codec pairs one field with the amount accessor and the record
         * constructor.
         */
        public static final class_9139<class_2540, NpcBankerWithdrawPayload> CODEC =
                class_9139.method_56434(
                        class_9135.field_48551, NpcBankerWithdrawPayload::amount,
                        NpcBankerWithdrawPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record NpcBankerResultPayload(boolean success, String message) implements class_8710 {
        public static final class_8710.class_9154<NpcBankerResultPayload> TYPE =
                new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "npc_banker_result"));

        /**
         * Two components, success then message, paired with their accessors in that order.
         */
        public static final class_9139<class_2540, NpcBankerResultPayload> CODEC =
                class_9139.method_56435(
                        class_9135.field_48547, NpcBankerResultPayload::success,
                        class_9135.field_48554, NpcBankerResultPayload::message,
                        NpcBankerResultPayload::new
                );

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
