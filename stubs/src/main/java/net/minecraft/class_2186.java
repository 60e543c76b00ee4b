// Stand-in for Minecraft's EntityArgumentType (intermediary net.minecraft.class_2186), player form only: a
// player name, a UUID, @s (the source) or @p (the nearest player).
package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.UUID;

public class class_2186 implements ArgumentType<String> {
    static final SimpleCommandExceptionType PLAYER_NOT_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType INVALID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));

    public static class_2186 method_9305() {
        return new class_2186();
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        // Only @s and @p are accepted, and no bracketed selector options are read, unlike
        // Minecraft, whose entity argument also takes @a, @e and @r with filters.
        String name = readTarget(reader, "sp");
        if (name.isEmpty()) throw INVALID.createWithContext(reader);
        return name;
    }

    /** A selector ("@" and one of the given kinds) or a word up to the next space, maybe empty (class_2191 uses it too). */
    static String readTarget(StringReader reader, String kinds) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            if (kinds.indexOf(kind) < 0) {
                reader.setCursor(start);
                throw UNKNOWN_SELECTOR.createWithContext(reader);
            }
            return "@" + kind;
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        return reader.getString().substring(start, reader.getCursor());
    }

    /** The player nearest to the source's position (@p), or null when the source's world has none. */
    static class_3222 nearestPlayer(class_2168 source) {
        class_3222 nearest = null;
        class_243 at = source.method_9222();
        for (class_3222 player : source.method_9225().method_18456()) {
            if (nearest == null || player.method_5649(at.field_1352, at.field_1351, at.field_1350)
                    < nearest.method_5649(at.field_1352, at.field_1351, at.field_1350)) {
                nearest = player;
            }
        }
        return nearest;
    }

    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        String selector = context.getArgument(name, String.class);
        class_2168 source = context.getSource();
        class_3324 players = source.method_9211().method_3760();
        class_3222 found;
        if (selector.equals("@s")) {
            found = source.method_44023();
        } else if (selector.equals("@p")) {
            found = nearestPlayer(source);
        } else {
            found = players.method_14566(selector);
            if (found == null) {
                try {
                    found = players.method_14602(UUID.fromString(selector));
                } catch (IllegalArgumentException notUuid) {
                    found = null;
                }
            }
        }
        if (found == null) throw PLAYER_NOT_FOUND.create();
        return found;
    }
}
