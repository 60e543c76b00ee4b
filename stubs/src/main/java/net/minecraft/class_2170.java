// Stand-in for Minecraft's CommandManager (intermediary net.minecraft.class_2170): the command dispatcher, the
// argument builders, and running a command line for a source (errors go back to the source:
// the message, then the input up to the error and "<--[HERE]").
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class class_2170 {
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<class_2168> method_9235() {
        return dispatcher;
    }

    /** executeWithPrefix: runs the line (a leading '/' is dropped) and reports a failure to the source. */
    public void method_44252(class_2168 source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(e.getRawMessage() instanceof class_2561 text ? text : class_2561.method_43470(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                source.method_9213(class_2561.method_43470((cursor > 10 ? "..." : "")
                        + e.getInput().substring(Math.max(0, cursor - 10), cursor) + e.getInput().substring(cursor) + "<--[HERE]"));
            }
        } catch (RuntimeException e) {
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
            e.printStackTrace();
        }
    }
}
