/*
 * Lets a source passing m_6761_(2) turn the ENABLE_DEBUG_MODE config value on or off with
 * /migueleconomy debug <true|false>. setDebugMode sets the value, saves the config and reports the
 * new state back to the source.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class DebugCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("migueleconomy")
            .then(Commands.m_82127_("debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("enabled", BoolArgumentType.bool())
                    .executes(context -> setDebugMode(context.getSource(), 
                        BoolArgumentType.getBool(context, "enabled"))))));
    }

    private static int setDebugMode(CommandSourceStack source, boolean enabled) {
        Config.ENABLE_DEBUG_MODE.set(enabled);
        // set alone changes only the value held in memory; save writes it out to the config file
        // so it survives a restart.
        Config.ENABLE_DEBUG_MODE.save();
        
        if (enabled) {
            source.m_288197_(() -> Component.m_237113_("Debug mode enabled. Detailed error messages will be shown in chat to operators.")
                .m_130940_(ChatFormatting.GREEN), true);
        } else {
            source.m_288197_(() -> Component.m_237113_("Debug mode disabled.")
                .m_130940_(ChatFormatting.YELLOW), true);
        }
        
        // Returns 1 in both branches, so setting the value the config already has still counts as
        // success.
        return 1;
    }
}
