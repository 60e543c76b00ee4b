package com.elrezo.economy.scoreboard;

import com.elrezo.economy.items.MoneyUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/**
 * Manages scoreboard integration for player balances.
 * 
 * Creates and maintains a scoreboard objective named "money" that holds
 * each player's current balance.
 */
public class ScoreboardHandler {
    
    /**
     * Every call looks the objective up by this name, so renaming it leaves the old objective
     * behind and starts a new, empty one.
     */
    private static final String OBJECTIVE_NAME = "money";
    
    /**
     * Ensures the "money" objective exists on the scoreboard.
     * Call this when the server starts or when first needed.
     * 
     * @param server The Minecraft server instance
     */
    public static void ensureObjectiveExists(MinecraftServer server) {
        if (server == null) {
            return;
        }
        
        Scoreboard scoreboard = server.m_129896_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        
        // The objective is created only when absent, so repeated calls at login and on a full sync
        // keep existing scores.
        if (objective == null) {
            // Create the objective if it doesn't exist
            scoreboard.m_83436_(
                OBJECTIVE_NAME,
                ObjectiveCriteria.f_83588_, // Manual tracking (not auto-incremented)
                Component.m_237113_("Money"),
                ObjectiveCriteria.RenderType.INTEGER
            );
        }
    }
    
    /**
     * Updates a player's balance in the scoreboard.
     * 
     * @param player The player to update
     * @param balance The player's current balance
     */
    public static void updatePlayerScore(ServerPlayer player, long balance) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        
        Scoreboard scoreboard = player.m_20194_().m_129896_();
        Objective objective = scoreboard.m_83477_(OBJECTIVE_NAME);
        
        if (objective != null) {
            // Scoreboard scores are integers, so we cap at Integer.MAX_VALUE
            int scoreValue = (int) Math.min(balance, Integer.MAX_VALUE);
            // If the objective does not exist, this does nothing; onPlayerLogin and syncAllPlayers
            // create it first. A balance above the int range shows as 2147483647, so 3,000,000,000
            // displays as 2147483647. The stored balance is not changed.
            scoreboard.m_83471_(player.m_6302_(), objective)
                .m_83402_(scoreValue);
        }
    }
    
    /**
     * Synchronizes a player's balance to the scoreboard.
     * 
     * @param player The player to sync
     */
    public static void syncPlayerBalance(ServerPlayer player) {
        if (player == null) {
            return;
        }
        
        long balance = MoneyUtils.getBalance(player);
        updatePlayerScore(player, balance);
    }
    
    /**
     * Called when a player joins the server.
     * Ensures the objective exists and syncs their balance.
     * 
     * @param player The joining player
     */
    public static void onPlayerLogin(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return;
        }
        
        // Ensure objective exists
        ensureObjectiveExists(player.m_20194_());
        
        // Sync this player's balance
        syncPlayerBalance(player);
    }
    
    /**
     * Syncs all online players' balances to the scoreboard.
     * 
     * @param server The Minecraft server instance
     */
    public static void syncAllPlayers(MinecraftServer server) {
        if (server == null) {
            return;
        }
        
        ensureObjectiveExists(server);
        
        // Only players online now are updated. Offline players keep the score they last had.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncPlayerBalance(player);
        }
    }
}
