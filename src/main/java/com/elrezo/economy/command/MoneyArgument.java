package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.MoneyFormat;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2561;

/**
 * Consistent command-argument shape for money amounts: a single word argument
 * ("100m", "2.5b") fed to {@link MoneyFormat} instead of brigadier's integer
 * argument.
 */
public final class MoneyArgument {
    /**
     * These are suggestions only. Parsing accepts whatever MoneyFormat.parse allows.
     */
    private static final List<String> EXAMPLES = List.of("1k", "10k", "100k", "1m", "10m", "100m", "1b");
    private static final DynamicCommandExceptionType ERROR_INVALID_AMOUNT =
            new DynamicCommandExceptionType(message -> class_2561.method_43470(String.valueOf(message)));

    private MoneyArgument() {
    }

    /** A required word argument with the shorthand suffixes suggested. */
    public static RequiredArgumentBuilder<class_2168, String> arg(final String name) {
        // word() takes a single unquoted token, so a value such as "2.5b" arrives intact for
        // MoneyFormat to parse.
        return class_2170.method_9244(name, StringArgumentType.word())
                .suggests((context, builder) -> class_2172.method_9265(EXAMPLES, builder));
    }

    /**
     * Parses the named string argument, throwing a user-facing
     * CommandSyntaxException (with the configured currency name in the
     * message) on invalid or out-of-range input.
     */
    public static long get(final CommandContext<class_2168> context, final String name, final long min, final long max)
            throws CommandSyntaxException {
        final String raw = StringArgumentType.getString(context, name);
        final MoneyFormat.ParseResult result = MoneyFormat.parse(raw, min, max);
        // The result is either Ok or Err, so the cast below holds whenever this branch is not
        // taken.
        if (result instanceof MoneyFormat.ParseResult.Ok ok) {
            return ok.value();
        }
        final MoneyFormat.ParseResult.Err err = (MoneyFormat.ParseResult.Err) result;
        // The currency name is read at parse time, so messages follow the current config.
        final String currency = MiguelEconomy.getEconomyService().getConfig().getCurrencyName();
        String message = MoneyFormat.errorMessage(err.error(), err.input(), currency);
        if (err.error() == MoneyFormat.Error.OUT_OF_RANGE) {
            // Only mention an upper bound when one exists.
            message += max == Long.MAX_VALUE
                    ? " Amount must be at least " + min + "."
                    : " Amount must be between " + min + " and " + max + ".";
        }
        // Throwing CommandSyntaxException lets brigadier report the message to the command source
        // instead of running the command.
        throw ERROR_INVALID_AMOUNT.create(message);
    }
}
