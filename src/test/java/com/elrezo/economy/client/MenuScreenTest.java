/*
 * With the market turned off in config.toml, opens /menu, clicks each section and checks what
 * opens after each click. It then sends a raw market-select packet to show that the server refuses
 * the disabled section, whatever the client shows.
 */
package com.elrezo.economy.client;

import static com.elrezo.economy.client.Ui.click;
import static com.elrezo.economy.client.Ui.find;
import static com.elrezo.economy.client.Ui.has;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elrezo.economy.client.menu.MenuScreen;
import com.elrezo.economy.client.order.OrdersScreen;
import com.elrezo.economy.client.shop.ShopScreen;
import com.elrezo.economy.menu.MenuActionHandler;
import com.elrezo.economy.menu.MenuPackets;
import host.Host;
import java.nio.file.Path;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /menu and its sections, with the market switched off in config.toml. */
class MenuScreenTest {
    @TempDir
    Path dir;

    @Test
    void menuOpensEachEnabledSectionAndShowsTheDisabledOne() throws Exception {
        try (Host h = Ui.start(dir, "market_command_enabled = false\n")) {
            h.run("join Alice");
            h.run("Alice /menu");
            assertInstanceOf(MenuScreen.class, h.client().field_1755);
            // The disabled Market section is drawn with a SOON badge.
            has(h.run("screen"), "\"Alice\"", "\"$1,000\"", "\"Shop\"", "\"Orders\"", "\"SOON\"");
            click(h, "Shop");
            assertInstanceOf(ShopScreen.class, h.client().field_1755);
            h.run("Alice /menu");
            click(h, "Orders");
            assertInstanceOf(OrdersScreen.class, h.client().field_1755);

            h.run("Alice /menu");
            // Hovers at the position found for the Market label and expects the disabled tooltip.
            has(h.run("hover " + find(h, "Market", 0).group(1)), "[Screen] tooltip: Disabled on this server");
            // Clicking a disabled section does nothing and the menu stays open.
            has(click(h, "Market"), "(nothing happened)");
            assertInstanceOf(MenuScreen.class, h.client().field_1755);

            // The server checks the section again, whatever a client sends.
            h.run("close");
            ClientPlayNetworking.send(new MenuPackets.MenuSelectPayload(MenuActionHandler.SECTION_MARKET));
            h.run("tick");
            // The menu was closed first, so the check after the tick shows that the packet opened
            // nothing.
            assertNull(h.client().field_1755);
        }
    }
}
