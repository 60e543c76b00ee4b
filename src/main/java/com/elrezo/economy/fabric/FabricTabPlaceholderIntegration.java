/*
 * Publishes the mod's balance values as TAB player placeholders, each identifier resolved per
 * player through MiguelEconomy.resolvePlaceholder. register() and unregister() share static state,
 * guarded by the class lock: the manager last used, the placeholder handles it returned, and
 * whether the full set is live. After a partial registration or a failed removal, only the handles
 * still held are kept, so that a later unregister or register can retry removing them before
 * anything new is added.
 */
package com.elrezo.economy.fabric;

import com.elrezo.economy.MiguelEconomy;

import java.util.ArrayList;
import java.util.List;

import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.TabPlayer;
import me.neznamy.tab.api.placeholder.Placeholder;
import me.neznamy.tab.api.placeholder.PlaceholderManager;

public final class FabricTabPlaceholderIntegration {
    /**
     * Refresh interval, in milliseconds, given to TAB for every player placeholder registered
     * here.
     */
    private static final int REFRESH_MILLISECONDS = 500;
    /**
     * Aliases for two values: four identifiers resolve through the plain balance key and four
     * through the formatted key.
     */
    private static final List<PlaceholderRegistration> PLACEHOLDERS = List.of(
            new PlaceholderRegistration("%migueleconomy:balance%", "migueleconomymax_balance"),
            new PlaceholderRegistration(
                    "%migueleconomy:balance_formatted%",
                    "migueleconomymax_balance_formatted"),
            new PlaceholderRegistration("%meco:balance%", "migueleconomymax_balance"),
            new PlaceholderRegistration("%meco:balance_formatted%", "migueleconomymax_balance_formatted"),
            new PlaceholderRegistration("%migueleconomymax_balance%", "migueleconomymax_balance"),
            new PlaceholderRegistration(
                    "%migueleconomymax_balance_formatted%",
                    "migueleconomymax_balance_formatted"),
            new PlaceholderRegistration("%meco_balance%", "migueleconomymax_balance"),
            new PlaceholderRegistration("%meco_balance_formatted%", "migueleconomymax_balance_formatted")
    );

    private static PlaceholderManager registeredManager;
    private static List<Placeholder> registeredPlaceholders = List.of();
    private static boolean registrationActive;

    private FabricTabPlaceholderIntegration() {
    }

    public static synchronized void register() {
        PlaceholderManager manager = TabAPI.getInstance().getPlaceholderManager();
        // A repeat call with the same manager after a full success does nothing; a different
        // manager instance causes re-registration.
        if (manager == registeredManager && registrationActive) {
            return;
        }
        // Handles held for the previous manager must be removed first; if any removal fails, the
        // leftovers stay recorded and nothing new is added.
        if (registeredManager != null && !unregister()) {
            throw new IllegalStateException("Could not clear the previous TAB placeholder registration");
        }
        if (registeredManager != null) {
            registeredManager = null;
            registeredPlaceholders = List.of();
            registrationActive = false;
        }

        List<Placeholder> placeholders = new ArrayList<>();
        try {
            for (PlaceholderRegistration placeholder : PLACEHOLDERS) {
                placeholders.add(register(
                        manager,
                        placeholder.identifier(),
                        placeholder.resolverKey()));
            }
        } catch (RuntimeException | LinkageError exception) {
            // Record the handles created before the failure (for example three of eight) so
            // unregister can remove them. The flag stays false so the next register call starts
            // over, and the original exception is rethrown.
            registeredManager = manager;
            registeredPlaceholders = List.copyOf(placeholders);
            registrationActive = false;
            unregister();
            throw exception;
        }

        registeredManager = manager;
        registeredPlaceholders = List.copyOf(placeholders);
        registrationActive = true;
    }

    /**
     * Returns true when nothing is recorded or every handle was removed, and then clears all
     * state. On failure the manager is kept, and the helper narrows registeredPlaceholders to the
     * failed handles, so a retry targets only those.
     */
    public static synchronized boolean unregister() {
        if (registeredManager == null) {
            return true;
        }
        PlaceholderManager manager = registeredManager;
        boolean success = unregister(manager, registeredPlaceholders);
        if (success) {
            registeredManager = null;
            registeredPlaceholders = List.of();
            registrationActive = false;
        } else {
            registrationActive = false;
        }
        return success;
    }

    private static Placeholder register(
            PlaceholderManager manager,
            String identifier,
            String resolverKey) {
        return manager.registerPlayerPlaceholder(
                identifier,
                REFRESH_MILLISECONDS,
                player -> resolve(player, resolverKey));
    }

    private static boolean unregister(
            PlaceholderManager manager,
            List<Placeholder> placeholders) {
        // Continues past failures so that one bad handle does not leave the rest registered. It
        // writes the shared registeredPlaceholders directly, and the public unregister relies on
        // that.
        boolean success = true;
        List<Placeholder> failed = new ArrayList<>();
        for (Placeholder placeholder : placeholders) {
            try {
                manager.unregisterPlaceholder(placeholder);
            } catch (RuntimeException | LinkageError exception) {
                success = false;
                failed.add(placeholder);
                System.err.println(
                        "[MiguelEconomy] Could not unregister TAB placeholder: "
                                + exception);
            }
        }
        if (!success) {
            registeredPlaceholders = List.copyOf(failed);
        }
        return success;
    }

    private static String resolve(TabPlayer player, String resolverKey) {
        String value = MiguelEconomy.resolvePlaceholder(
                player.getUniqueId(),
                resolverKey);
        // TAB gets an empty string when the economy has no value for this player and key.
        return value == null ? "" : value;
    }

    private record PlaceholderRegistration(String identifier, String resolverKey) {
    }
}
