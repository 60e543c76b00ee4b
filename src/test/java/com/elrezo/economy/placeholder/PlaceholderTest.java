/*
 * Checks that balances reach both placeholder mods the Host can load, Text Placeholder API and
 * TAB, under several prefixes, that values follow a payment, and that nothing is registered when
 * neither mod is loaded.
 */
package com.elrezo.economy.placeholder;

import static com.elrezo.economy.client.Ui.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrezo.economy.MiguelEconomy;
import eu.pb4.placeholders.api.Placeholders;
import host.Host;
import java.nio.file.Path;
import me.neznamy.tab.api.TabAPI;
import me.neznamy.tab.api.placeholder.PlaceholderManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Balance placeholders through Text Placeholder API and TAB, as the host shows them. */
class PlaceholderTest {
    /**
     * Fetched once for the class so the TAB checks can still run after a Host has closed.
     */
    private static final PlaceholderManager TAB = TabAPI.getInstance().getPlaceholderManager();

    @TempDir
    Path dir;

    @Test
    void bothModsShowBalancesAndTabPlaceholdersGoAtStop() throws Exception {
        try (Host h = Host.start(dir, "placeholders", "tab")) {
            h.run("join Alice");
            h.run("join Bob");
            // Each mod is asked for a raw and a formatted balance, giving 1000 and $1,000.
            String out = h.run("placeholder Alice %meco:balance% %migueleconomy:balance_formatted%");
            assertTrue(out.contains("[Host] Text Placeholder API: 1000 $1,000"), out);
            assertTrue(h.run("placeholder Alice %meco_balance% %meco:balance_formatted%").contains("[Host] TAB: 1000 $1,000"));

            // After Alice pays Bob 100, both mods at once show the new values, 900 and 1100.
            h.run("Alice /pay Bob 100");
            assertTrue(h.run("placeholder Alice %meco:balance%").contains("Text Placeholder API: 900"));
            assertTrue(h.run("placeholder Bob %migueleconomymax_balance%").contains("TAB: 1100"));

            // Carol has no stored balance; the placeholders show the starting 1000 without
            // creating one for her.
            h.run("join Carol");
            out = h.run("placeholder Carol %meco:balance% %meco_balance%");
            assertTrue(out.contains("Text Placeholder API: 1000") && out.contains("TAB: 1000"));
            var carol = player(h, "Carol").method_5667();
            assertFalse(MiguelEconomy.getEconomyService().getBalanceStore().hasBalance(carol));
        }
        // Once the Host has stopped, TAB no longer knows the placeholder and returns the text
        // unchanged.
        assertEquals("%meco_balance%", TAB.replace("%meco_balance%", () -> null));
    }

    @Test
    void neitherModRegistersNothing() throws Exception {
        try (Host h = Host.start(dir)) {
            h.run("join Alice");
            assertTrue(Placeholders.getPlaceholders().isEmpty());
            assertEquals("%meco_balance%", TAB.replace("%meco_balance%", () -> null));
            // With neither mod loaded, the placeholder command prints nothing at all.
            assertEquals("", h.run("placeholder Alice %meco_balance%"));
        }
    }
}
