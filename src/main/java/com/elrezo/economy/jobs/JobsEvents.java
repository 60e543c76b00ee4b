package com.elrezo.economy.jobs;

import com.elrezo.economy.Config;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.TradeWithVillagerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forge listener that passes job actions to JobsService. Each handler reads the config flag on
 * every event, so turning jobs off stops XP without unregistering.
 */
public class JobsEvents {

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new JobsEvents());
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        // Only ServerPlayer instances earn XP; anything else, including null, fails the pattern
        // match and is ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        JobsService.handleBlockBreak(player, event.getState());
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        JobsService.handleEntityKill(player, event.getEntity());
    }

    @SubscribeEvent
    public void onVillagerTrade(TradeWithVillagerEvent event) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A trade event without an offer gives no XP.
        if (event.getMerchantOffer() != null) {
            JobsService.handleVillagerTrade(player, event.getMerchantOffer().m_45368_());
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }
        // A logout saves all pending job data, not just this player's entry.
        JobDataManager.saveIfDirty();
    }
}
