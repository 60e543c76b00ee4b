/*
 * Abstract base for blocks backed by a CompatBlockEntity. method_55765 and method_55766 both
 * forward to the subclass's handleUse and return class_1269.field_5812, so the two interaction
 * paths behave the same. method_9536 lets the block entity react through handleRemoval and then
 * delegates to the superclass.
 */
package com.elrezo.economy.compat;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

public abstract class CompatBaseEntityBlock extends class_2237 {
    protected CompatBaseEntityBlock(class_4970.class_2251 properties) {
        super(properties);
    }

    /**
     * Both use overrides call this with only level, position and player; stack, hand and hit
     * result are dropped.
     */
    protected abstract void handleUse(class_1937 level, class_2338 pos, class_1657 player);

    @Override
    public void method_9536(class_2680 state, class_1937 level, class_2338 pos, class_2680 newState, boolean movedByPiston) {
        // handleRemoval runs only when method_8608() is false and the new state's block differs
        // from the current one, so a state change within the same block skips it; the lookup at
        // pos happens before the superclass call.
        if (!level.method_8608() && !state.method_27852(newState.method_26204())
                && level.method_8321(pos) instanceof CompatBlockEntity blockEntity) {
            blockEntity.handleRemoval(level, pos);
        }
        super.method_9536(state, level, pos, newState, movedByPiston);
    }

    protected class_1269 method_55765(class_1799 stack, class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hitResult) {
        handleUse(level, pos, player);
        return class_1269.field_5812;
    }

    protected class_1269 method_55766(class_2680 state, class_1937 level, class_2338 pos, class_1657 player, class_3965 hitResult) {
        handleUse(level, pos, player);
        return class_1269.field_5812;
    }
}
