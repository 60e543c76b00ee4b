/*
 * Wires the player balance capability into Forge events. It attaches an EconomyProvider to every
 * Player entity, copies the balance to the new player entity when one is recreated, and writes
 * balances to PlayerDataManager on logout and death. On death it can also take a configured
 * percentage of the balance as a penalty, which it persists and announces. Login triggers the
 * scoreboard refresh, the automatic daily reward and, when enabled, jobs setup. register must be
 * called for the instance handlers to run, while capability registration goes through the separate
 * static onRegisterCapabilities.
 */
package com.elrezo.economy.economy;

import com.elrezo.economy.Config;
import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.daily.DailyRewardManager;
import com.elrezo.economy.items.MoneyUtils;
import com.elrezo.economy.jobs.JobsService;
import com.elrezo.economy.scoreboard.ScoreboardHandler;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Event handler for player economy events
 * - Registers the capability
 * - Attaches the capability to players
 * - Clones balance on player death/respawn
 */
public class EconomyEvents {

    public static void register() {
        MinecraftForge.EVENT_BUS.register(new EconomyEvents());
    }

    public static void onRegisterCapabilities(RegisterCapabilitiesEvent e) {
        e.register(IEconomy.class);
    }

    @SubscribeEvent
    public void attach(AttachCapabilitiesEvent<Entity> e) {
        if (e.getObject() instanceof Player player) {
            // Attached under the key MiguelEconomy.rl("economy"); every later
            // getCapability(EconomyProvider.ECON_CAP) lookup on a player depends on this.
            e.addCapability(MiguelEconomy.rl("economy"), new EconomyProvider(player));
        }
    }

    @SubscribeEvent
    public void clone(PlayerEvent.Clone e) {
        if (e.getEntity() instanceof Player newPlayer && e.getOriginal() instanceof Player) {
            // If either the old or the new entity lacks the capability, ifPresent skips the body
            // and nothing is copied or logged.
            e.getOriginal().getCapability(EconomyProvider.ECON_CAP).ifPresent(oldCap -> {
                e.getEntity().getCapability(EconomyProvider.ECON_CAP).ifPresent(newCap -> {
                    long oldBalance = oldCap.getBalance();
                    // The copy goes through serializeNBT and deserializeNBT, so the new capability
                    // receives whatever the tag holds; the old balance is read first so the result
                    // can be checked against it.
                    CompoundTag data = oldCap.serializeNBT();
                    newCap.deserializeNBT(data);
                    
                    // Verify balance was properly cloned
                    long newBalance = newCap.getBalance();
                    if (newBalance != oldBalance) {
                        // Handle case where balance didn't clone correctly
                        MiguelEconomy.LOGGER.warn("Balance mismatch during clone for player {}! Old: {}, New: {}. Forcing correction.", 
                            newPlayer.m_36316_().getName(), oldBalance, newBalance);
                        newCap.setBalance(oldBalance);
                    }
                    
                    MiguelEconomy.LOGGER.debug("Player {} balance cloned: {}", 
                        newPlayer.m_36316_().getName(), newBalance);
                });
            });
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            // Refresh the scoreboard, hand out the daily reward and set up jobs on login
            ScoreboardHandler.onPlayerLogin(player);
            // The daily reward runs after the scoreboard refresh, and a payout updates the score
            // again with the new balance.
            DailyRewardManager.handleAutomaticLogin(player);
            // Jobs are set up only while ENABLE_JOBS is on; with it off, logins skip JobsService
            // entirely.
            if (Config.ENABLE_JOBS.get()) {
                JobsService.ensurePlayerInitialized(player);
            }
        }
    }
    
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Only server players are handled; the balance read through MoneyUtils goes to
        // PlayerDataManager, whose savePlayerBalance rewrites its JSON file on every call.
        if (e.getEntity() instanceof ServerPlayer player) {
            // Save player economy data when they log out
            long balance = MoneyUtils.getBalance(player);
            // Explicitly save balance to persistent storage
            PlayerDataManager.savePlayerBalance(player.m_20148_(), balance);
        }
    }

    @SubscribeEvent
    public void onPlayerDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer player) {
            // Store the balance before death to ensure we don't lose data
            long currentBalance = MoneyUtils.getBalance(player);
            // The pre-penalty balance is saved first, so the stored value is current even when the
            // penalty steps below return early.
            PlayerDataManager.savePlayerBalance(player.m_20148_(), currentBalance);
            
            MiguelEconomy.LOGGER.debug("Pre-death balance saved for {}: {}", 
                player.m_36316_().getName(), currentBalance);
            
            // Only apply death penalty if enabled and player has money
            if (!Config.ENABLE_DEATH_PENALTY.get()) return;
            
            // A zero balance, a disabled penalty or a percentage of zero or less each end the
            // handler with no penalty and no message.
            if (currentBalance <= 0) return;
            
            // Calculate penalty
            int percentage = Config.DEATH_PENALTY_PERCENTAGE.get();
            if (percentage <= 0) return;
            
            // Integer division rounds down: 1250 at 10% gives 125, leaving 1125, while 5 at 10%
            // gives 0, and the next check then skips the penalty.
            long penalty = (currentBalance * percentage) / 100;
            
            if (penalty > 0) {
                // Apply penalty
                long newBalance = currentBalance - penalty;
                // The reduced balance is set on the player and then saved again directly, so the
                // file reflects the penalty without relying on setMoney alone.
                MoneyUtils.setMoney(player, newBalance);
                
                // Persist the reduced balance
                PlayerDataManager.savePlayerBalance(player.m_20148_(), newBalance);
                
                // Notify player
                player.m_213846_(
                    Component.m_237113_("You lost ")
                        .m_7220_(Component.m_237113_("$" + penalty).m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237113_(" on death!").m_130940_(ChatFormatting.RED))
                );
                
                ScoreboardHandler.updatePlayerScore(player, newBalance);
                MiguelEconomy.LOGGER.debug("Death penalty applied to {}: {} ({}%)", 
                    player.m_36316_().getName(), penalty, percentage);
            }
        }
    }
}
