package com.elrezo.economy.request;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/**
 * Drives expiry of pending payment requests. Sweeps every second of the server
 * tick loop; expired requests are dropped and both sides are told.
 */
public final class PaymentRequestServerTick {

    /**
     * 20 ticks is one second at the normal server tick rate.
     */
    private static final int SWEEP_INTERVAL_TICKS = 20;

    private static int tickCounter = 0;

    private PaymentRequestServerTick() {
    }

    public static void onServerTick(MinecraftServer server) {
        if (!MiguelEconomy.isInitialized()) {
            return;
        }

        // Counts only while initialised, so the first sweep comes 20 ticks after initialisation.
        if (++tickCounter < SWEEP_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        MiguelEconomy.getPaymentRequestService().sweep(server);
    }
}
