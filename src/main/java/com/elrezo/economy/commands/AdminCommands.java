/*
 * Registers an operator-only /migueleconomy debug <true|false> command. It writes the flag into
 * Config, saves the config spec so the choice is kept, and replies to the sender in a colour
 * chosen by the new value.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.Config;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

public class AdminCommands {

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
            class_2170.method_9247("migueleconomy")
                .requires(source -> source.method_9259(2)) // Level 2 permission (OP)
                .then(class_2170.method_9247("debug")
                    .then(class_2170.method_9244("enabled", BoolArgumentType.bool())
                        .executes(AdminCommands::setDebugMode)))
        );
    }

    /**
     * The flag is set before the save so the saved spec holds the new value. The reply uses one
     * colour for true and another for false, and returning 1 reports success to Brigadier.
     */
    private static int setDebugMode(CommandContext<class_2168> context) {
        boolean enabled = BoolArgumentType.getBool(context, "enabled");
        Config.ENABLE_DEBUG_MODE.set(enabled);
        Config.SPEC.save();
        
        context.getSource().method_45068(
            class_2561.method_43470("Debug mode set to: " + enabled).method_27692(enabled ? class_124.field_1060 : class_124.field_1061)
        );
        return 1;
    }
}
