/*
 * Defines the /ah command tree with Brigadier. Bare /ah opens a menu backed by AuctionMenu, and
 * /ah sell <price> passes the player's method_6047 stack to AuctionHouse.listItem. The lock and
 * unlock subcommands set a flag in AuctionHouse, and sell checks that flag before listing. Each
 * handler returns 1 on success and 0 otherwise.
 */
package com.elrezo.economy.auction;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;

public class AuctionCommands {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // The price argument must be at least 1 and is floored before the cast, so 12.9 lists at
        // 12. Values at or above Long.MAX_VALUE become Long.MAX_VALUE through the cast.
        dispatcher.register(class_2170.method_9247("ah")
            .executes(ctx -> open(ctx.getSource()))
            .then(class_2170.method_9247("sell")
                .then(class_2170.method_9244("price", DoubleArgumentType.doubleArg(1))
                    .executes(ctx -> sell(ctx.getSource(), (long) Math.floor(DoubleArgumentType.getDouble(ctx, "price"))))))
            .then(class_2170.method_9247("lock")
                .requires(source -> source.method_9259(2))
                .executes(ctx -> {
                    AuctionHouse.setLocked(true);
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Auction House locked"), true);
                    return 1;
                }))
            .then(class_2170.method_9247("unlock")
                .requires(source -> source.method_9259(2))
                .executes(ctx -> {
                    AuctionHouse.setLocked(false);
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Auction House unlocked"), true);
                    return 1;
                })));
    }

    private static int open(class_2168 source) {
        try {
            class_3222 player = source.method_9207();
            // The anonymous class supplies the title and builds an AuctionMenu from the sync id
            // and inventory handed to createMenu. Its player parameter is not used.
            player.method_17355(new class_3908() {
                @Override
                public class_2561 method_5476() {
                    return class_2561.method_43470("Auction House");
                }

                @Override
                public class_1703 createMenu(int syncId, class_1661 inv, class_1657 player) {
                    return new AuctionMenu(syncId, inv);
                }
            });
            return 1;
        } catch (Exception e) {
            // Any exception above is swallowed and returns 0 with no feedback, unlike sell, which
            // reports the exception message.
            return 0;
        }
    }

    private static int sell(class_2168 source, long price) {
        try {
            class_3222 player = source.method_9207();
            // The lock is checked before the held stack, so a locked house reports the lock even
            // when the hand is empty.
            if (AuctionHouse.isLocked()) {
                source.method_9213(class_2561.method_43470("Auction House is locked."));
                return 0;
            }
            if (player.method_6047().method_7960()) {
                source.method_9213(class_2561.method_43470("Hold the item to sell."));
                return 0;
            }
            // The stack is passed as-is to listItem. Any change to it is up to AuctionHouse, and a
            // false result produces only the generic failure message.
            boolean ok = AuctionHouse.listItem(player, player.method_6047(), price);
            if (!ok) {
                source.method_9213(class_2561.method_43470("Failed to list item."));
            }
            return ok ? 1 : 0;
        } catch (Exception e) {
            source.method_9213(class_2561.method_43470("Failed to list item: " + e.getMessage()));
            return 0;
        }
    }
}
