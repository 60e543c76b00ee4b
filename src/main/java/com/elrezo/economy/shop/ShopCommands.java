/*
 * Registers /shop, which opens a screen titled "Shop" backed by ShopMenu. It also adds lock and
 * unlock subcommands, limited to permission level 2, that set ShopManager's locked state and
 * report the change.
 */
package com.elrezo.economy.shop;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3908;

public class ShopCommands {
    public static void register(CommandDispatcher<class_2168> d){
        d.register(class_2170.method_9247("shop")
            .executes(ctx -> open(ctx.getSource()))
            .then(class_2170.method_9247("lock").requires(s -> s.method_9259(2))
                .executes(ctx -> {
                    com.elrezo.economy.shop.ShopManager.setLocked(true);
                    // Both subcommands send a fixed message and return 1 even when the shop was
                    // already in that state.
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Shop locked"), true);
                    return 1;
                }))
            .then(class_2170.method_9247("unlock").requires(s -> s.method_9259(2))
                .executes(ctx -> {
                    com.elrezo.economy.shop.ShopManager.setLocked(false);
                    ctx.getSource().method_9226(() -> class_2561.method_43470("Shop unlocked"), true);
                    return 1;
                }))
        );
    }
    
    /**
     * Any failure, including a non-player source, is caught and reported with the exception's
     * message, and 0 is returned so the command counts as failed. The anonymous factory builds a
     * new ShopMenu each time the screen opens.
     */
    private static int open(class_2168 source) {
        try {
            class_3222 p = source.method_9207();
            p.method_17355(new class_3908() {
                @Override public class_2561 method_5476(){ return class_2561.method_43470("Shop"); }
                @Override public class_1703 createMenu(int id, class_1661 inv, class_1657 player){ return new ShopMenu(id, inv); }
            });
            return 1; 
        } catch (Exception e) { 
            source.method_9213(class_2561.method_43470("Could not open shop: " + e.getMessage()));
            return 0; 
        }
    }
}
