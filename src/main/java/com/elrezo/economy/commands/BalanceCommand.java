/*
 * Shows economy balances in chat: /balance, /bal and /money report the caller's own balance, and
 * /balance with a target reports another player's balance to sources passing m_6761_(2). Both
 * handlers read the balance from the player's ECON_CAP capability and add the money prefix to the
 * text through moneyMessage.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.economy.EconomyProvider;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class BalanceCommand {
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // /balance [player] command
        var cmdBalance = Commands.m_82127_("balance")
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .requires(src -> src.m_6761_(2))
                        .executes(ctx -> showOther(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"))));
        d.register(cmdBalance);

        // Aliases: /bal and /money
        d.register(Commands.m_82127_("bal").executes(ctx -> show(ctx.getSource())));
        // The aliases register only the bare literal, so /bal and /money accept no target
        // argument.
        d.register(Commands.m_82127_("money").executes(ctx -> show(ctx.getSource())));
    }

    private static int show(CommandSourceStack src) {
        ServerPlayer p;
        try {
            p = src.m_81375_();
        } catch (CommandSyntaxException e) {
            return 0;
        }
        // If the player has no economy capability, nothing is sent but 1 is still returned.
        p.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
            long bal = cap.getBalance();
            // The balance is printed as the raw long after a dollar sign, so 1500 shows as "$1500"
            // with no separators.
            src.m_288197_(() -> moneyMessage(
                    Component.m_237113_("Balance: ")
                            .m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_("$" + bal)
                                    .m_130940_(ChatFormatting.GOLD))
            ), false);
        });
        return 1;
    }

    private static int showOther(CommandSourceStack src, ServerPlayer target) {
        // Reads the target's capability, not the caller's, and labels the line with the target's
        // name; a missing capability again sends nothing.
        target.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
            long bal = cap.getBalance();
            src.m_288197_(() -> moneyMessage(
                    Component.m_237113_(target.m_36316_().getName() + "'s Balance: ")
                            .m_130940_(ChatFormatting.GRAY)
                            .m_7220_(Component.m_237113_("$" + bal)
                                    .m_130940_(ChatFormatting.GOLD))
            ), false);
        });
        return 1;
    }

    /**
     * Puts ChatPrefix.money() first and appends content, so every message from this class starts
     * with the same prefix.
     */
    private static Component moneyMessage(Component content) {
        return ChatPrefix.money().m_7220_(content);
    }
}
