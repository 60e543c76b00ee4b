/*
 * A redeemable money item whose value is a long stored under the "value" key of an NBT compound
 * held in a data component on the stack. create writes that value, and getValue reads it back with
 * 0 as the fallback. Using the item outside the client branch redeems the value through
 * EconomyService.redeemMoneyItem and then takes one item from the stack. The tooltip shows the
 * value formatted by the economy service, or by MoneyFormat's default style while MiguelEconomy is
 * not initialized.
 */
package com.elrezo.economy.item;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.CompatItem;
import com.elrezo.economy.compat.ItemUseOutcome;
import com.elrezo.economy.compat.NbtCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyFormat;

import java.util.function.Consumer;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

public class MoneyItem extends CompatItem {
    public static final String VALUE_KEY = "value";

    /**
     * Holds the registered item; create throws until this is assigned.
     */
    public static class_1792 INSTANCE;

    public MoneyItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    protected ItemUseOutcome handleUse(class_1937 world, class_1657 player, class_1268 hand) {
        class_1799 stack = player.method_5998(hand);
        // When this check is true the method returns before any cast or economy call; only the
        // other branch casts the player and redeems.
        if (world.method_8608()) {
            return ItemUseOutcome.SUCCESS;
        }

        class_3222 serverPlayer = (class_3222) player;
        long value = getValue(stack);
        // Stacks without the component, or with a zero or negative value, are refused here before
        // the economy service is contacted.
        if (value <= 0L) {
            serverPlayer.method_43502(class_2561.method_43470("This money item has no value."), false);
            return ItemUseOutcome.FAIL;
        }

        EconomyService economyService = MiguelEconomy.getEconomyService();
        EconomyService.EconomyResult result = economyService.redeemMoneyItem(
                serverPlayer.method_5667(),
                serverPlayer.method_5477().getString(),
                value
        );
        // On failure the service's message is shown and the stack is left unchanged.
        if (!result.isSuccess()) {
            serverPlayer.method_43502(class_2561.method_43470(result.getMessage()), false);
            return ItemUseOutcome.FAIL;
        }

        // The stack shrinks only after a successful redemption, so each use redeems one item's
        // value; e.g. a stack of three 100-value notes yields 100 and leaves two.
        stack.method_7934(1);
        serverPlayer.method_43502(class_2561.method_43470("Redeemed " + economyService.formatCurrencyBalance(value) + "."), false);
        return ItemUseOutcome.CONSUME;
    }

    @Override
    protected void appendTooltip(class_1799 stack, Consumer<class_2561> tooltipAdder) {
        long value = getValue(stack);
        // Items with no positive value get no tooltip line.
        if (value > 0L) {
            tooltipAdder.accept(class_2561.method_43470("Value: " + formatValue(value))
                    .method_27692(class_124.field_1065));
        }
    }

    private static String formatValue(long value) {
        // Falls back to MoneyFormat's default style when the economy service is not initialized,
        // so the tooltip can still be built then.
        if (MiguelEconomy.isInitialized()) {
            return MiguelEconomy.getEconomyService().formatCurrencyBalance(value);
        }
        return MoneyFormat.display(value, MoneyFormat.Style.DEFAULT);
    }

    public static long getValue(class_1799 stack) {
        class_9279 component = stack.method_57824(class_9334.field_49628);
        if (component == null) {
            return 0L;
        }

        // A missing "value" key also yields 0, the same as a missing component.
        class_2487 nbt = component.method_57461();
        return NbtCompat.getLong(nbt, VALUE_KEY, 0L);
    }

    public static class_1799 create(long value) {
        // Fails fast when called before the item has been registered and INSTANCE set.
        if (INSTANCE == null) {
            throw new IllegalStateException("MoneyItem.INSTANCE is not set. Has the item been registered?");
        }

        class_1799 stack = new class_1799(INSTANCE);
        // Non-positive values leave the stack without the component, so getValue returns 0 and use
        // fails; e.g. create(250) stores value=250 and getValue returns 250.
        if (value > 0L) {
            class_2487 nbt = new class_2487();
            nbt.method_10544(VALUE_KEY, value);
            stack.method_57379(class_9334.field_49628, class_9279.method_57456(nbt));
        }

        return stack;
    }
}
