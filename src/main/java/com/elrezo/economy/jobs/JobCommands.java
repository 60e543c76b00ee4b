/*
 * Registers /job and /jobs. Both open the same "Jobs" screen, backed by a JobMainMenu built from
 * the menu id and the player's inventory.
 */
package com.elrezo.economy.jobs;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_747;

public final class JobCommands {

    private JobCommands() {}

    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("job")
            .executes(ctx -> open(ctx.getSource())));
        dispatcher.register(class_2170.method_9247("jobs")
            .executes(ctx -> open(ctx.getSource())));
    }

    /**
     * A non-player source makes the player lookup throw. The command then returns 0 without
     * sending any message, unlike the shop command, which reports the error.
     */
    private static int open(class_2168 source) {
        class_3222 player;
        try {
            player = source.method_9207();
        } catch (CommandSyntaxException ex) {
            return 0;
        }
        player.method_17355(new class_747((id, inv, p) -> new JobMainMenu(id, inv), class_2561.method_43470("Jobs")));
        return 1;
    }
}
