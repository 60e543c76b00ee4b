package com.elrezo.economy.economy;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.items.MoneyUtils;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Task that periodically saves all player balances to disk
 * Runs every 5 minutes (6000 ticks)
 */
public class AutoSaveTask implements Runnable {
    private final MinecraftServer server;
    /**
     * getSaveIntervalTicks() exposes this value to whatever schedules the task.
     */
    private static final long SAVE_INTERVAL_TICKS = 6000L; // 5 minutes = 5 * 60 * 20 ticks
    
    public AutoSaveTask(MinecraftServer server) {
        this.server = server;
    }
    
    @Override
    public void run() {
        // Skip if the server is stopped
        if (server == null || server.m_129918_()) return;
        
        // Save all online players' balances
        try {
            int savedCount = 0;
            // Each savePlayerBalance call rewrites the whole players file, so one pass writes the
            // file once per online player.
            for (ServerPlayer player : server.m_6846_().m_11314_()) {
                long balance = MoneyUtils.getBalance(player);
                PlayerDataManager.savePlayerBalance(player.m_20148_(), balance);
                savedCount++;
            }
            
            // Nothing is logged when no players are online.
            if (savedCount > 0) {
                MiguelEconomy.LOGGER.info("Auto-saved {} player balances", savedCount);
            }
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Error during auto-save", e);
        }
    }
    
    /**
     * Gets the interval in ticks between auto-saves
     * @return interval in ticks
     */
    public static long getSaveIntervalTicks() {
        return SAVE_INTERVAL_TICKS;
    }
}
