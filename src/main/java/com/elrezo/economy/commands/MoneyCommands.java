/*
 * Provides the /money set, add and give subcommands, all under one root gated by m_6761_(2). set
 * and add change the target's balance through its ECON_CAP capability, pass the result to
 * ScoreboardHandler.updatePlayerScore, and message both the source and the target. give instead
 * hands the target a money item from MoneyUtils.createMoney and leaves the balance alone. Every
 * handler returns 1, even when a capability is missing or a removal is refused.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.economy.EconomyProvider;
import com.elrezo.economy.items.MoneyUtils;
import com.elrezo.economy.scoreboard.ScoreboardHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class MoneyCommands {
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // Argument bounds differ per subcommand: set takes 0 or more, add takes any long so a
        // negative value removes money, and give takes 1 or more.
        d.register(Commands.m_82127_("money")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("set")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(0))
                        .executes(ctx -> setMoney(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), LongArgumentType.getLong(ctx, "amount"))))))
            .then(Commands.m_82127_("add")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg())
                        .executes(ctx -> addMoney(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), LongArgumentType.getLong(ctx, "amount"))))))
            .then(Commands.m_82127_("give")
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                    .then(Commands.m_82129_("amount", LongArgumentType.longArg(1))
                        .executes(ctx -> giveMoney(ctx.getSource(), EntityArgument.m_91474_(ctx, "target"), LongArgumentType.getLong(ctx, "amount")))))));
    }

    private static int setMoney(CommandSourceStack src, ServerPlayer target, long amount) {
        target.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
            cap.setBalance(amount);
            // The scoreboard and both messages use cap.getBalance() read back after setBalance, so
            // they show the value the capability stored rather than the raw argument.
            ScoreboardHandler.updatePlayerScore(target, cap.getBalance());
            src.m_288197_(() -> moneyMessage(
                    Component.m_237113_("Set ")
                            .m_7220_(Component.m_237113_(target.m_36316_().getName())
                                    .m_130940_(ChatFormatting.AQUA))
                            .m_7220_(Component.m_237113_("'s balance to ")
                                    .m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_("$" + cap.getBalance())
                                    .m_130940_(ChatFormatting.GOLD))
            ), true);
            // The target is told directly with m_213846_, separately from the feedback sent to the
            // source.
            target.m_213846_(moneyMessage(
                    Component.m_237113_("Your balance has been set to ")
                            .m_7220_(Component.m_237113_("$" + cap.getBalance())
                                    .m_130940_(ChatFormatting.GOLD))
                            .m_7220_(Component.m_237113_(" by an admin.")
                                    .m_130940_(ChatFormatting.GRAY))
            ));
        });
        return 1;
    }

    private static int addMoney(CommandSourceStack src, ServerPlayer target, long amount) {
        target.getCapability(EconomyProvider.ECON_CAP).ifPresent(cap -> {
            // Zero goes down the deposit branch, so /money add with 0 reports adding $0.
            if (amount >= 0) {
                cap.deposit(amount);
                ScoreboardHandler.updatePlayerScore(target, cap.getBalance());
                src.m_288197_(() -> moneyMessage(
                        Component.m_237113_("Added ")
                                .m_7220_(Component.m_237113_("$" + amount)
                                        .m_130940_(ChatFormatting.GOLD))
                                .m_7220_(Component.m_237113_(" to ")
                                        .m_130940_(ChatFormatting.GRAY))
                                .m_7220_(Component.m_237113_(target.m_36316_().getName())
                                        .m_130940_(ChatFormatting.AQUA))
                                .m_7220_(Component.m_237113_("'s balance")
                                        .m_130940_(ChatFormatting.GRAY))
                ), true);
                target.m_213846_(moneyMessage(
                        Component.m_237113_("You received ")
                                .m_7220_(Component.m_237113_("$" + amount)
                                        .m_130940_(ChatFormatting.GOLD))
                                .m_7220_(Component.m_237113_(" from an admin.")
                                        .m_130940_(ChatFormatting.GRAY))
                ));
            } else {
                // A negative amount becomes a withdrawal of its absolute value; for example -250
                // becomes withdraw(250).
                long absAmount = Math.abs(amount);
                // The balance, the scoreboard and the target's message change only when withdraw
                // reports success; a refused withdrawal leaves them unchanged.
                if (cap.withdraw(absAmount)) {
                    ScoreboardHandler.updatePlayerScore(target, cap.getBalance());
                    src.m_288197_(() -> moneyMessage(
                            Component.m_237113_("Removed ")
                                    .m_7220_(Component.m_237113_("$" + absAmount)
                                            .m_130940_(ChatFormatting.GOLD))
                                    .m_7220_(Component.m_237113_(" from ")
                                            .m_130940_(ChatFormatting.GRAY))
                                    .m_7220_(Component.m_237113_(target.m_36316_().getName())
                                            .m_130940_(ChatFormatting.AQUA))
                                    .m_7220_(Component.m_237113_("'s balance")
                                            .m_130940_(ChatFormatting.GRAY))
                    ), true);
                    target.m_213846_(moneyMessage(
                            Component.m_237113_("$" + absAmount + " was removed from your balance by an admin.")
                                    .m_130940_(ChatFormatting.RED)
                    ));
                } else {
                    // On refusal only the source is told; the target gets no message.
                    src.m_81352_(moneyMessage(
                            Component.m_237113_("Cannot remove $" + absAmount + " - insufficient funds in target's account.")
                                    .m_130940_(ChatFormatting.RED)
                    ));
                }
            }
        });
        return 1;
    }

    private static int giveMoney(CommandSourceStack src, ServerPlayer target, long amount) {
        // give never touches the balance capability or the scoreboard; the value is handed over
        // only as an item.
        ItemStack moneyItem = MoneyUtils.createMoney(amount);
        // When m_36356_ returns false for the item, m_36176_ is called with the same stack as a
        // second path.
        if (!target.m_36356_(moneyItem)) {
            target.m_36176_(moneyItem, false);
        }
        // Both messages are sent whichever of the two paths above was taken.
        src.m_288197_(() -> moneyMessage(
                Component.m_237113_("Gave ")
                        .m_7220_(Component.m_237113_("$" + amount)
                                .m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237113_(" money item to ")
                                .m_130940_(ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(target.m_36316_().getName())
                                .m_130940_(ChatFormatting.AQUA))
        ), true);
        target.m_213846_(moneyMessage(
                Component.m_237113_("You received a ")
                        .m_7220_(Component.m_237113_("$" + amount)
                                .m_130940_(ChatFormatting.GOLD))
                        .m_7220_(Component.m_237113_(" money item from an admin.")
                                .m_130940_(ChatFormatting.GRAY))
        ));
        return 1;
    }

    /**
     * Works the same way as BalanceCommand's moneyMessage, putting ChatPrefix.money() before the
     * content.
     */
    private static Component moneyMessage(Component content) {
        return ChatPrefix.money().m_7220_(content);
    }
}
