/*
 * Handles /pay <target> <amount>, moving money from the calling player's ECON_CAP balance to
 * another player's. execute refuses self-payment and requires both capabilities. It then withdraws
 * from the sender before depositing to the receiver, so money is only added once it has been
 * taken. Both sides get a chat line with the pay prefix.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.economy.IEconomy;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.util.LazyOptional;

public class PayCommand {
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // m_81375_ is called inside the executes lambda, so a CommandSyntaxException from it ends
        // the command before execute runs; longArg(1) keeps amount at 1 or more.
        d.register(Commands.m_82127_("pay")
            .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                    .executes(ctx -> execute(ctx.getSource(), ctx.getSource().m_81375_(), EntityArgument.m_91474_(ctx, "target"), LongArgumentType.getLong(ctx, "amount"))))));
    }

    private static int execute(CommandSourceStack src, ServerPlayer from, ServerPlayer to, long amount) {
        // Payer and payee are compared by their m_20148_ values, so paying oneself is refused even
        // when the target was chosen with a selector.
        if (from.m_20148_().equals(to.m_20148_())) {
            src.m_81352_(ChatPrefix.pay()
                    .m_7220_(Component.m_237113_("You cannot pay yourself.").m_130940_(ChatFormatting.RED)));
            return 0;
        }
        LazyOptional<IEconomy> fromCapOpt = from.getCapability(EconomyProvider.ECON_CAP);
        LazyOptional<IEconomy> toCapOpt = to.getCapability(EconomyProvider.ECON_CAP);
        // If either side lacks the capability, the command ends with 0 and no message.
        if (!(fromCapOpt.isPresent() && toCapOpt.isPresent())) return 0;
        IEconomy fromCap = fromCapOpt.orElse(null);
        IEconomy toCap = toCapOpt.orElse(null);
        if (fromCap == null || toCap == null) return 0;
        // withdraw runs first and its result gates the deposit: a sender with $100 paying 150 gets
        // "Insufficient funds." and neither balance changes.
        if (!fromCap.withdraw(amount)) {
            src.m_81352_(ChatPrefix.pay()
                    .m_7220_(Component.m_237113_("Insufficient funds.").m_130940_(ChatFormatting.RED)));
            return 0;
        }
        // Reached only after a successful withdrawal, so the deposit never adds money that was not
        // first taken from the sender.
        toCap.deposit(amount);
        src.m_288197_(() -> ChatPrefix.pay()
                .m_7220_(Component.m_237113_("Paid ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("$" + amount).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" to ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(to.m_36316_().getName()).m_130940_(ChatFormatting.AQUA)), false);
        // The receiver is messaged directly, while the sender's line goes through the source's
        // feedback.
        to.m_213846_(ChatPrefix.pay()
                .m_7220_(Component.m_237113_("You received ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_("$" + amount).m_130940_(ChatFormatting.GOLD))
                .m_7220_(Component.m_237113_(" from ").m_130940_(ChatFormatting.GRAY))
                .m_7220_(Component.m_237113_(from.m_36316_().getName()).m_130940_(ChatFormatting.AQUA)));
        return 1;
    }
}
