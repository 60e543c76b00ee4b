/*
 * Builds the /money command tree plus the /balance and /bal aliases. The bare forms read the
 * caller's balance through MoneyUtils. The permission-level-2 subcommands change money: set and
 * add change the stored balance, while give creates a MONEY item stack carrying the value. Every
 * amount argument is a double floored to a whole long before use, and each reply goes through
 * moneyMessage so it carries the ChatPrefix.money() prefix.
 */
package com.elrezo.economy.commands;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.chat.ChatPrefix;
import com.elrezo.economy.items.MoneyItem;
import com.elrezo.economy.utils.MoneyUtils;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class MoneyCommand {
    
    /**
     * The root literal has no requirement, so anyone can view their own balance. Each admin branch
     * adds its own level 2 check, and the three branches accept different minimum amounts: 0 for
     * set, none for add, and 1 for give.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /money - Check own balance
        dispatcher.register(
            class_2170.method_9247("money")
                .executes(ctx -> showBalance(ctx.getSource()))
                
                // /money set <player> <amount> - Set balance (ADMIN)
                .then(class_2170.method_9247("set")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(0))
                            .executes(ctx -> {
                                class_3222 target = class_2186.method_9315(ctx, "player");
                                // Flooring rounds toward negative infinity, so 12.9 becomes 12 and
                                // the cast to long is exact; a negative value cannot reach here
                                // because the argument's minimum is 0.
                                long amount = (long) Math.floor(DoubleArgumentType.getDouble(ctx, "amount"));
                                
                                MoneyUtils.setMoney(target, amount);
                                
                                // The message shows the floored amount and the target's profile
                                // name, not the raw typed number.
                                ctx.getSource().method_9226(() ->
                                    moneyMessage(class_2561.method_43470("Set balance to ").method_27692(class_124.field_1080)
                                        .method_10852(class_2561.method_43470("$" + amount).method_27692(class_124.field_1065))
                                        .method_10852(class_2561.method_43470(" for ").method_27692(class_124.field_1080))
                                        .method_10852(class_2561.method_43470(target.method_7334().getName()).method_27692(class_124.field_1075))
                                ), true);
                                return 1;
                            })
                        )
                    )
                )
                
                // /money add <player> <amount> - Add to balance (ADMIN)
                .then(class_2170.method_9247("add")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg())
                            .executes(ctx -> {
                                class_3222 target = class_2186.method_9315(ctx, "player");
                                // This argument has no minimum, so negative amounts pass through
                                // and floor away from zero: -2.5 becomes -3 and is passed to
                                // addMoney as -3.
                                long amount = (long) Math.floor(DoubleArgumentType.getDouble(ctx, "amount"));
                                
                                MoneyUtils.addMoney(target, amount);
                                
                                ctx.getSource().method_9226(() ->
                                    moneyMessage(class_2561.method_43470("Added ").method_27692(class_124.field_1080)
                                        .method_10852(class_2561.method_43470("$" + amount).method_27692(class_124.field_1065))
                                        .method_10852(class_2561.method_43470(" to ").method_27692(class_124.field_1080))
                                        .method_10852(class_2561.method_43470(target.method_7334().getName()).method_27692(class_124.field_1075))
                                ), true);
                                return 1;
                            })
                        )
                    )
                )
                
                // /money give <player> <amount> - Give physical item (ADMIN)
                .then(class_2170.method_9247("give")
                    .requires(source -> source.method_9259(2))
                    .then(class_2170.method_9244("player", class_2186.method_9305())
                        .then(class_2170.method_9244("amount", DoubleArgumentType.doubleArg(1))
                            .executes(ctx -> {
                                class_3222 target = class_2186.method_9315(ctx, "player");
                                // The minimum of 1 keeps the floored value at least 1 (for example
                                // 1.7 gives 1), so the item never carries zero or a negative
                                // value.
                                long amount = (long) Math.floor(DoubleArgumentType.getDouble(ctx, "amount"));
                                
                                class_1799 stack = MoneyItem.stackWithValue(MiguelEconomy.MONEY, amount);
                                // The inventory call may leave items in the stack; if it is not
                                // empty afterwards, the remainder goes to a second player method
                                // instead of being discarded with the local variable.
                                target.method_31548().method_7394(stack);
                                if (!stack.method_7960()) {
                                    target.method_7328(stack, false);
                                }
                                
                                // The reply uses the floored amount, so an admin who typed 5.9
                                // sees $5.
                                ctx.getSource().method_9226(() ->
                                    moneyMessage(class_2561.method_43470("Gave ").method_27692(class_124.field_1080)
                                        .method_10852(class_2561.method_43470("$" + amount).method_27692(class_124.field_1065))
                                        .method_10852(class_2561.method_43470(" money item to ").method_27692(class_124.field_1080))
                                        .method_10852(class_2561.method_43470(target.method_7334().getName()).method_27692(class_124.field_1075))
                                ), true);
                                return 1;
                            })
                        )
                    )
                )
        );
        
        // /balance - Check own balance (same as /money)
        dispatcher.register(
            class_2170.method_9247("balance")
                .executes(ctx -> showBalance(ctx.getSource()))
        );
        
        // /bal - Shortcut
        dispatcher.register(
            class_2170.method_9247("bal")
                .executes(ctx -> showBalance(ctx.getSource()))
        );
    }
    
    /**
     * Shared by /money, /balance and /bal. Resolving the player throws when the source is not a
     * player, such as the console; that case sends an error and returns 0 so Brigadier counts the
     * command as failed.
     */
    private static int showBalance(class_2168 source) {
        class_1657 player;
        try {
            player = source.method_9207();
        } catch (Exception e) {
            source.method_9213(
                moneyMessage(class_2561.method_43470("You must be a player to run this command.").method_27692(class_124.field_1061))
            );
            return 0;
        }
        
        long bal = MoneyUtils.getBalance(player);
        // The balance is printed as a plain long after a dollar sign with no separators, so 1500
        // shows as $1500.
        source.method_9226(() ->
            moneyMessage(class_2561.method_43470("Balance: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470("$" + bal).method_27692(class_124.field_1065))
        ), false);
        return 1;
    }

    /**
     * Appends the content to the component returned by ChatPrefix.money(), so every money reply
     * starts with the same prefix.
     */
    private static class_2561 moneyMessage(class_2561 content) {
        return ChatPrefix.money().method_10852(content);
    }
}
