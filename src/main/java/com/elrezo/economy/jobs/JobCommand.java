/*
 * Adds two literal commands, /job and /jobs, which run the same handler. The handler gets a
 * ServerPlayer from the source and opens a container screen. Its provider returns the Component
 * "Jobs" and builds a JobMainMenu from the window id and inventory. The handler returns 1 after
 * opening, or 0 if getting the player throws.
 */
package com.elrezo.economy.jobs;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkHooks;

/**
 * Command registration for the jobs system.
 */
public final class JobCommand {

    private JobCommand() {
    }

    /**
     * Register /job and /jobs commands.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // There are no arguments and no requires check, so any source may run either command. The
        // two differ only in name.
        dispatcher.register(Commands.m_82127_("job")
                .executes(ctx -> open(ctx.getSource())));
        dispatcher.register(Commands.m_82127_("jobs")
                .executes(ctx -> open(ctx.getSource())));
    }

    /**
     * Open job menu when executed by a player.
     */
    private static int open(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception e) {
            return 0;
        }

        NetworkHooks.openScreen(player, new MenuProvider() {
            @Override
            public Component m_5446_() {
                return Component.m_237113_("Jobs");
            }

            @Override
            public AbstractContainerMenu m_7208_(int id, Inventory inv, Player playerEntity) {
                return new JobMainMenu(id, inv);
            }
        }, buf -> {
        });
        return 1;
    }
}
