/*
 * Forwards each server tick to the claim service, skipping ticks until MiguelEconomy reports that
 * it is initialized.
 */
package com.elrezo.economy.claim;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

public final class ClaimServerTick {
    private ClaimServerTick() {
    }

    public static void onServerTick(MinecraftServer server) {
        if (!MiguelEconomy.isInitialized()) {
            return;
        }
        MiguelEconomy.getClaimService().tick(server);
    }
}
