/*
 * Defines the two menu payloads and how they are written to a buffer. The snapshot carries the
 * balance, currency symbol, money style and section list; the select carries only a section id.
 * Each payload exposes a TYPE id under the migueleconomy namespace and a CODEC. The snapshot codec
 * is written by hand, so decode must read fields in exactly the order encode writes them.
 */
package com.elrezo.economy.menu;

import com.elrezo.economy.economy.MoneyFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

public class MenuPackets {

    /**
     * One menu row. id takes the SECTION_ values from MenuActionHandler, and note is the reason
     * text, empty when the row is enabled.
     */
    public record MenuSection(int id, String label, boolean enabled, String note) {
    }

    public record MenuSnapshotPayload(
            long balance,
            String currencySymbol,
            MoneyFormat.Style moneyStyle,
            List<MenuSection> sections
    ) implements class_8710 {
        public static final class_8710.class_9154<MenuSnapshotPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "menu_snapshot"));
        public static final class_9139<class_2540, MenuSnapshotPayload> CODEC = new class_9139<>() {
            @Override
            public MenuSnapshotPayload decode(class_2540 buf) {
                long balance = buf.method_10792();
                String currencySymbol = buf.method_19772();
                // Java evaluates constructor arguments left to right, so the three style fields
                // are read in the order encode writes them: compactEnabled, compactThreshold,
                // maxDecimals.
                MoneyFormat.Style moneyStyle = new MoneyFormat.Style(buf.readBoolean(), buf.method_10792(), buf.method_10816());
                // The section count comes before the sections, as encode writes sections().size()
                // first.
                int count = buf.method_10816();
                List<MenuSection> sections = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    sections.add(new MenuSection(
                            buf.method_10816(),
                            buf.method_19772(),
                            buf.readBoolean(),
                            buf.method_19772()
                    ));
                }
                return new MenuSnapshotPayload(balance, currencySymbol, moneyStyle, sections);
            }

            @Override
            public void encode(class_2540 buf, MenuSnapshotPayload payload) {
                // Write order is balance, symbol, the three style fields, the section count, then
                // for each section: id, label, enabled, note.
                buf.method_10791(payload.balance());
                buf.method_10814(payload.currencySymbol());
                buf.method_52964(payload.moneyStyle().compactEnabled());
                buf.method_10791(payload.moneyStyle().compactThreshold());
                buf.method_10804(payload.moneyStyle().maxDecimals());
                buf.method_10804(payload.sections().size());
                for (MenuSection section : payload.sections()) {
                    buf.method_10804(section.id());
                    buf.method_10814(section.label());
                    buf.method_52964(section.enabled());
                    buf.method_10814(section.note());
                }
            }
        };

        public MenuSnapshotPayload {
            // Replaces the list with an unmodifiable copy, so a sent payload can't change
            // afterwards. List.copyOf throws NullPointerException on a null list or a null
            // element.
            sections = List.copyOf(sections);
        }

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }

    public record MenuSelectPayload(int sectionId) implements class_8710 {
        public static final class_8710.class_9154<MenuSelectPayload> TYPE = new class_8710.class_9154<>(class_2960.method_60655("migueleconomy", "menu_select"));
        /**
         * Composed for the single int field: the accessor supplies the value when encoding, and
         * the canonical constructor rebuilds the record when decoding.
         */
        public static final class_9139<class_2540, MenuSelectPayload> CODEC =
                class_9139.method_56434(class_9135.field_48550, MenuSelectPayload::sectionId, MenuSelectPayload::new);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return TYPE;
        }
    }
}
