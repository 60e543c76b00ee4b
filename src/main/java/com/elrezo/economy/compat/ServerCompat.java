/*
 * Static helpers that get server-side data from a player or a command context: the server a player
 * belongs to, a cached name for a UUID, and the profiles named by a command argument, turned into
 * PlayerRef values.
 */
package com.elrezo.economy.compat;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11560;
import net.minecraft.class_2168;
import net.minecraft.class_2191;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class ServerCompat {
    private ServerCompat() {
    }

    public static MinecraftServer server(class_3222 player) {
        return player.method_51469().method_8503();
    }

    public static String cachedPlayerName(MinecraftServer server, UUID playerId) {
        // Gives null rather than an empty or blank string when there is no cache entry or the
        // cached name is blank.
        return server.method_73550().comp_4407().method_14512(playerId).map(class_11560::comp_4423)
                .filter(name -> !name.isBlank()).orElse(null);
    }

    public static List<PlayerRef> gameProfiles(CommandContext<class_2168> context, String argument)
            throws CommandSyntaxException {
        List<PlayerRef> refs = new ArrayList<>();
        // Keeps the iteration order of the resolved profiles; if parsing fails,
        // CommandSyntaxException propagates and no list is returned.
        for (class_11560 profile : class_2191.method_9330(context, argument)) {
            refs.add(new PlayerRef(profile.comp_4422(), profile.comp_4423()));
        }
        return refs;
    }
}
