/*
 * Runs the command list of a commands ability through the server's command manager, using the
 * server's own command source, after replacing {player} with the clicking player's name. The whole
 * feature is gated by the npc commands config switch. While it is off, a warning is printed once
 * and nothing runs. When any command uses the placeholder, the player's name must match
 * SAFE_PLAYER_NAME, or the whole list is refused.
 */
package com.elrezo.economy.npc;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ServerCompat;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class NpcCommandRunner {

    private static final String SAFE_PLAYER_NAME = "[A-Za-z0-9_]{1,16}";

    /**
     * Static, so the disabled warning prints at most once for as long as the class stays loaded.
     */
    private static boolean warnedDisabled;

    private NpcCommandRunner() {
    }

    public static void run(class_3222 player, NpcAbility.CommandsAbility ability) {
        if (!MiguelEconomy.getEconomyService().getConfig().isNpcCommandsEnabled()) {
            warnDisabledOnce();
            return;
        }

        MinecraftServer server = ServerCompat.server(player);
        // Without a server, no command runs.
        if (server == null) return;

        String playerName = player.method_5477().getString();

        // Only names that are safe to splice into a console command may be substituted.
        boolean needsPlayerName = false;
        // The name is checked only when at least one command has the placeholder. If the check
        // fails, none of the commands run, not even those without the placeholder.
        for (String command : ability.commands()) {
            if (command.contains("{player}")) {
                needsPlayerName = true;
                break;
            }
        }
        // A name such as "Steve_01" passes. A name with a space, a hyphen or more than 16
        // characters is refused.
        if (needsPlayerName && !playerName.matches(SAFE_PLAYER_NAME)) {
            System.err.println("[MiguelEconomy] Refusing to run NPC commands for player name '"
                    + playerName + "': only letters, numbers, and underscore (max 16) can be substituted into a console command.");
            return;
        }

        // Commands run one at a time in list order, each after substitution.
        for (String command : ability.commands()) {
            String resolved = NpcTextUtil.withPlayerName(command, playerName);
            server.method_3734().method_44252(server.method_3739(), resolved);
        }
    }

    private static void warnDisabledOnce() {
        if (warnedDisabled) return;
        warnedDisabled = true;
        System.err.println("[MiguelEconomy] An NPC tried to run a 'commands' ability but npc_commands_enabled is false. " +
                "NPC commands run as the server console (permission level 4); set npc_commands_enabled = true in config.toml " +
                "if you wrote these command lists yourself.");
    }
}
