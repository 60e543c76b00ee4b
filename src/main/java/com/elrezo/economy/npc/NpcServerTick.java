package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;

import net.minecraft.server.MinecraftServer;

/** Drives the NPC scheduler and periodic respawn checks from a single server tick hook. */
public final class NpcServerTick {

    private NpcServerTick() {
    }

    private static int tickCounter = 0;

    public static void onServerTick(MinecraftServer server) {
        // The scheduler advances before the initialization check, so queued dialogue keeps going
        // even while the economy is not initialized.
        NpcScheduler.tick();
        if (!MiguelEconomy.isInitialized()) {
            return;
        }
        tickCounter++;
        // At 200 ticks, respawn checks run about every 10 seconds at 20 ticks per second.
        if (tickCounter >= RESPAWN_CHECK_INTERVAL_TICKS) {
            tickCounter = 0;
            MiguelEconomy.getNpcSpawnTracker().ensureAllSpawned(server);
        }
    }

    private static final int RESPAWN_CHECK_INTERVAL_TICKS = 200;
}
