/*
 * Builds a deduplicated list of item stacks for a catalog, plus the lowercase text used to search
 * them. itemVariants first takes stacks from creativeVariants, keyed by item id plus component
 * patch. It then adds a plain stack for each registered item whose key is still absent.
 * creativeVariants and searchText both read client state through class_310.method_1551().
 */
package com.elrezo.economy.compat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_7706;
import net.minecraft.class_9326;

public final class ItemCatalogCompat {
    private ItemCatalogCompat() {
    }

    public static List<class_1799> itemVariants() {
        Map<String, class_1799> variants = new LinkedHashMap<>();

        // Creative search provider carries registry access, so component variants survive.
        for (class_1799 stack : creativeVariants()) {
            if (stack.method_7960()) {
                continue;
            }

            class_1799 single = stack.method_7972();
            // Every stored provider stack has count 1, whatever count the provider gave.
            single.method_7939(1);
            // putIfAbsent keeps the first stack per key, and LinkedHashMap keeps insertion order,
            // so provider variants come first and win over a plain stack with the same key.
            variants.putIfAbsent(variantKey(single), single);
        }

        // Fallback covers every registered item even when the search provider is unavailable.
        for (class_1792 item : RegistryCompat.items()) {
            class_1799 plain = new class_1799(item);
            if (plain.method_7960()) {
                continue;
            }
            variants.putIfAbsent(variantKey(plain), plain);
        }

        // The result is an unmodifiable list in insertion order.
        return List.copyOf(new ArrayList<>(variants.values()));
    }

    public static String searchText(class_1799 stack) {
        StringBuilder text = new StringBuilder();
        text.append(RegistryCompat.itemKey(stack.method_7909()));
        text.append(' ').append(stack.method_7964().getString());

        // Include tooltip-visible component text where available so variants are searchable.
        if (!stack.method_57380().method_57848()) {
            class_310 client = class_310.method_1551();
            try {
                for (class_2561 line : class_437.method_25408(client, stack)) {
                    text.append(' ').append(line.getString());
                }
            } catch (Exception ignored) {
                // Tooltip construction can fail for exotic components; fall back to identity.
            }
        }

        // Locale.ROOT keeps the lowercasing independent of the default locale, for example
        // avoiding the Turkish dotless i.
        return text.toString().toLowerCase(Locale.ROOT);
    }

    private static Iterable<class_1799> creativeVariants() {
        class_310 client = class_310.method_1551();
        // Without field_1724 or field_1687 there is nothing to build from, so itemVariants relies
        // only on the registry loop.
        if (client.field_1724 == null || client.field_1687 == null) {
            return List.of();
        }

        try {
            // Refreshes class_7706 from player and world data before reading method_47344's
            // contents; any exception yields an empty list.
            class_7706.method_47330(
                    client.field_1724.field_3944.method_45735(),
                    client.field_1724.method_7338(),
                    client.field_1687.method_30349()
            );
            return class_7706.method_47344().method_45414();
        } catch (Exception ignored) {
            return List.of();
        }
    }

    private static String variantKey(class_1799 stack) {
        class_9326 patch = stack.method_57380();
        // The key is the item id, a bar, then the patch's string form, or nothing for an empty
        // patch, for example minecraft:stone| for a plain stack; equal patches share a key only if
        // their text matches.
        return RegistryCompat.itemKey(stack.method_7909()) + "|" + (patch.method_57848() ? "" : patch);
    }
}
