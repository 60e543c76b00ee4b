// Stand-in for Minecraft's GameProfileArgumentType (intermediary net.minecraft.class_2191): one or more players
// by name (online or remembered in the server's user cache) or by selector (@s, @p, @a).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class class_2191 implements ArgumentType<class_2191.class_2192> {
    public static final SimpleCommandExceptionType field_9871 =
            new SimpleCommandExceptionType(new LiteralMessage("That player does not exist"));

    public static class_2191 method_9329() {
        return new class_2191();
    }

    public static Collection<class_11560> method_9330(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, class_2192.class).method_9331(context.getSource());
    }

    @Override
    public class_2192 parse(StringReader reader) throws CommandSyntaxException {
        // Only @s, @p and @a are taken, with no bracketed options, unlike Minecraft, which also
        // accepts @e and @r and selector filters.
        String playerName = class_2186.readTarget(reader, "spa");
        if (playerName.startsWith("@")) {
            char kind = playerName.charAt(1);
            return source -> selectPlayers(source, kind);
        }
        return source -> {
            class_3222 online = source.method_9211().method_3760().method_14566(playerName);
            if (online != null) return List.of(new class_11560(online.method_7334()));
            return List.of(source.method_9211().method_73550().comp_4407().method_14515(playerName)
                    .orElseThrow(field_9871::create));
        };
    }

    private static Collection<class_11560> selectPlayers(class_2168 source, char kind) throws CommandSyntaxException {
        List<class_11560> found = new ArrayList<>();
        if (kind == 'a') {
            for (class_3222 player : source.method_9211().method_3760().method_14571()) {
                found.add(new class_11560(player.method_7334()));
            }
        } else if (kind == 's') {
            if (source.method_44023() != null) found.add(new class_11560(source.method_44023().method_7334()));
        } else {
            class_3222 nearest = class_2186.nearestPlayer(source);
            if (nearest != null) found.add(new class_11560(nearest.method_7334()));
        }
        if (found.isEmpty()) throw class_2186.PLAYER_NOT_FOUND.create();
        return found;
    }

    @FunctionalInterface
    public interface class_2192 {
        Collection<class_11560> method_9331(class_2168 source) throws CommandSyntaxException;
    }
}
