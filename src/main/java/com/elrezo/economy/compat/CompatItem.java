/*
 * Abstract item that adapts subclass logic to the item callbacks. method_7836 turns the
 * ItemUseOutcome from handleUse into one of three class_1269 constants. method_7851 lets
 * appendTooltip add lines by passing the tooltip list's add method as the Consumer.
 */
package com.elrezo.economy.compat;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;

public abstract class CompatItem extends class_1792 {
    protected CompatItem(class_1792.class_1793 properties) {
        super(properties);
    }

    protected abstract ItemUseOutcome handleUse(class_1937 level, class_1657 player, class_1268 hand);

    protected void appendTooltip(class_1799 stack, Consumer<class_2561> lines) {
    }

    public class_1269 method_7836(class_1937 level, class_1657 player, class_1268 hand) {
        // With no default branch, this switch must cover every ItemUseOutcome constant, so adding
        // one to the enum fails compilation here until it is mapped.
        return switch (handleUse(level, player, hand)) {
            case SUCCESS -> class_1269.field_5812;
            case CONSUME -> class_1269.field_21466;
            case FAIL -> class_1269.field_5814;
        };
    }

    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltipComponents, class_1836 tooltipFlag) {
        appendTooltip(stack, tooltipComponents::add);
    }
}
