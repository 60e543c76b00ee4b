/*
 * Exposes a player's economy balance to the Text Placeholder API under three namespaces, each with
 * a raw and a formatted variant. register() adds six entries, and each one delegates to resolve
 * with a fixed internal placeholder id. resolve passes the context player's method_5667() value
 * and that id to MiguelEconomy.resolvePlaceholder and wraps the returned string as literal text.
 */
package com.elrezo.economy.fabric.compat;

import com.elrezo.economy.MiguelEconomy;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.PlaceholderResult;
import eu.pb4.placeholders.api.Placeholders;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class FabricTextPlaceholderCompat {
    private FabricTextPlaceholderCompat() {
    }

    public static void register() {
        register("migueleconomy", "balance", "migueleconomymax_balance");
        register("migueleconomy", "balance_formatted", "migueleconomymax_balance_formatted");
        register("migueleconomymax", "balance", "migueleconomymax_balance");
        register("migueleconomymax", "balance_formatted", "migueleconomymax_balance_formatted");
        register("meco", "balance", "migueleconomymax_balance");
        register("meco", "balance_formatted", "migueleconomymax_balance_formatted");
    }

    /**
     * The placeholder argument is ignored, so for instance migueleconomy:balance and meco:balance
     * produce the same text for any argument.
     */
    private static void register(String namespace, String path, String placeholderId) {
        class_2960 id = class_2960.method_60655(namespace, path);
        Placeholders.register(id, (context, argument) -> resolve(context, placeholderId));
    }

    private static PlaceholderResult resolve(PlaceholderContext context, String placeholderId) {
        // Contexts without a player are reported invalid rather than resolved, since the lookup
        // needs a player.
        if (context == null || !context.hasPlayer()) {
            return PlaceholderResult.invalid("No player context");
        }

        String value = MiguelEconomy.resolvePlaceholder(context.player().method_5667(), placeholderId);
        // A null result from MiguelEconomy is treated as the economy not being initialized.
        return value == null
                ? PlaceholderResult.invalid("MiguelEconomy is not initialized")
                : PlaceholderResult.value(class_2561.method_43470(value));
    }
}
