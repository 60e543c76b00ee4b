/*
 * Client entry point: it links each of the four menu constants in MiguelEconomy to its screen
 * constructor through class_3929.method_17542, registers the item tooltip callback, then logs that
 * start-up finished.
 */
package com.elrezo.economy;

import com.elrezo.economy.auction.AuctionScreen;
import com.elrezo.economy.client.ClientTooltipEvents;
import com.elrezo.economy.jobs.JobMainScreen;
import com.elrezo.economy.jobs.JobProgressScreen;
import com.elrezo.economy.shop.ShopScreen;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3929;

@Environment(EnvType.CLIENT)
public class MiguelEconomyClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Register screen handlers
        class_3929.method_17542(MiguelEconomy.AUCTION_MENU, AuctionScreen::new);
        class_3929.method_17542(MiguelEconomy.SHOP_MENU, ShopScreen::new);
        class_3929.method_17542(MiguelEconomy.JOB_MAIN_MENU, JobMainScreen::new);
        class_3929.method_17542(MiguelEconomy.JOB_PROGRESS_MENU, JobProgressScreen::new);

        // Register client tooltip events
        ClientTooltipEvents.register();

        // This line runs last, so the message appears only if every registration above returned
        // without throwing.
        MiguelEconomy.LOGGER.info("MiguelEconomy client initialized");
    }
}
