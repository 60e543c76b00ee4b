/*
 * Wires three Fabric server events into the jobs system. Block breaks and kills by a class_3222 go
 * to JobsService, and a player disconnect flushes job data through JobDataManager.saveIfDirty.
 * register builds one instance and binds its methods as listeners, so each call adds another set
 * of listeners. Every handler checks Config.ENABLE_JOBS first.
 */
package com.elrezo.economy.jobs;

import com.elrezo.economy.Config;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Fabric listener that passes job actions to JobsService. Each handler reads the config flag on
 * every event, so turning jobs off stops XP without unregistering. Villager trades reach
 * JobsService through MerchantResultSlotMixin.
 */
public class JobsEvents {

    public static void register() {
        JobsEvents events = new JobsEvents();
        PlayerBlockBreakEvents.AFTER.register(events::onBlockBreak);
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register(events::onLivingDeath);
        ServerPlayConnectionEvents.DISCONNECT.register(events::onPlayerLogout);
    }

    public void onBlockBreak(class_1937 world, class_1657 breaker, class_2338 pos, class_2680 state, class_2586 blockEntity) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        // Only a breaker that is a class_3222 can earn XP, and the pattern binding hands that
        // typed player to JobsService; any other class_1657 is ignored.
        if (!(breaker instanceof class_3222 player)) {
            return;
        }
        JobsService.handleBlockBreak(player, state);
    }

    public void onLivingDeath(class_3218 world, class_1297 killer, class_1309 killed, Object damageSource) {
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        // A kill counts only when the killer is a class_3222, so kills by any other class_1297
        // grant no XP.
        if (!(killer instanceof class_3222 player)) {
            return;
        }
        JobsService.handleEntityKill(player, killed);
    }

    public void onPlayerLogout(class_3244 handler, MinecraftServer server) {
        // With jobs disabled no save happens here, even if data was marked dirty while jobs were
        // on.
        if (!Config.ENABLE_JOBS.get()) {
            return;
        }
        JobDataManager.saveIfDirty();
    }
}
