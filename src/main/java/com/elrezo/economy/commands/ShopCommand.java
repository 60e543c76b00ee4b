/*
 * Registers the /shop command tree with Brigadier: the bare command opens the shop menu for the
 * calling player, and four subcommands (lock, unlock, reload, resetprices) forward to ShopManager
 * or DynamicPriceEngine and report back. The lock flag held by ShopManager is the shared state:
 * lock and unlock set it, and open reads it. Sources that pass the same m_6761_(2) check that
 * gates the subcommands can still open a locked shop. Each handler returns 1 on success and 0 on
 * failure, following the usual Brigadier result convention.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.shop.DynamicPriceEngine;
import com.elrezo.economy.shop.ShopManager;
import com.elrezo.economy.shop.ShopMenu;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

public class ShopCommand {

    public static void register(CommandDispatcher<CommandSourceStack> d){
        // Only the bare literal has its own executes; each subcommand is a child literal gated by
        // requires, so sources failing m_6761_(2) never reach those branches.
        d.register(Commands.m_82127_("shop")
            .executes(ctx -> open(ctx.getSource()))
            .then(Commands.m_82127_("lock").requires(src->src.m_6761_(2))
                .executes(ctx -> lock(ctx.getSource())))
            .then(Commands.m_82127_("unlock").requires(src->src.m_6761_(2))
                .executes(ctx -> unlock(ctx.getSource())))
            .then(Commands.m_82127_("reload").requires(src->src.m_6761_(2))
                .executes(ctx -> reload(ctx.getSource())))
            .then(Commands.m_82127_("resetprices").requires(src->src.m_6761_(2))
                .executes(ctx -> resetPrices(ctx.getSource())))
        );
    }

    private static int open(CommandSourceStack src){
        try {
            // The lock check comes before the player lookup, so a source that cannot bypass the
            // lock gets the red message even if it is not a player.
            if (ShopManager.isLocked() && !src.m_6761_(2)) {
                src.m_81352_(Component.m_237113_("The shop is currently locked by an administrator.").m_130940_(ChatFormatting.RED));
                return 0;
            }
            // When the source cannot yield a ServerPlayer the call throws CommandSyntaxException,
            // and the command fails with 0 and no message.
            ServerPlayer p; try { p = src.m_81375_(); } catch (CommandSyntaxException ex){ return 0; }
            // Forge's openScreen sends the extra-data buffer to the client along with the menu;
            // here that buffer carries a single false boolean, while the server side builds
            // ShopMenu from the window id and inventory.
            NetworkHooks.openScreen(p, new MenuProvider(){
                @Override public Component m_5446_(){ return Component.m_237113_("Shop"); }
                @Override public AbstractContainerMenu m_7208_(int id, Inventory inv, Player pl){
                    return new ShopMenu(id, inv);
                }
            }, (FriendlyByteBuf buf) -> buf.writeBoolean(false));
            return 1;
        } catch (Exception e) {
            MiguelEconomy.LOGGER.error("Error executing /shop command", e);
            src.m_81352_(Component.m_237113_("An internal error occurred. Please contact an administrator.").m_130940_(ChatFormatting.RED));
            return 0;
        }
    }

    private static int lock(CommandSourceStack src){
        ShopManager.setLocked(true);
        src.m_288197_(() -> Component.m_237113_("Shop has been locked.").m_130940_(ChatFormatting.YELLOW), true);
        return 1;
    }

    private static int unlock(CommandSourceStack src){
        ShopManager.setLocked(false);
        src.m_288197_(() -> Component.m_237113_("Shop has been unlocked.").m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int reload(CommandSourceStack src){
        // Clear and reload from disk
        ShopManager.load();
        
        src.m_288197_(() -> Component.m_237113_("Shop reloaded from disk.").m_130940_(ChatFormatting.GREEN), true);
        MiguelEconomy.LOGGER.info("[SHOP] Shop reloaded by {}", src.m_81368_());
        return 1;
    }

    private static int resetPrices(CommandSourceStack src){
        // The reset runs first, so whatever saveAllCategories writes is taken after the prices
        // were reset.
        DynamicPriceEngine.resetAll();
        // Force save after resetting
        ShopManager.saveAllCategories();
        
        src.m_288197_(() -> Component.m_237113_("All dynamic prices reset to base values.").m_130940_(ChatFormatting.GREEN), true);
        MiguelEconomy.LOGGER.info("[SHOP] Dynamic prices reset by {}", src.m_81368_());
        return 1;
    }
}
