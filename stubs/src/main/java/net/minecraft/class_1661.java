// Stand-in for Minecraft's PlayerInventory (intermediary net.minecraft.class_1661): 36 main slots (0-8 the
// hotbar) and the selected hotbar slot; armor and offhand are left out. Its slot members are the SimpleInventory
// stand-in's, over the main slots.
package net.minecraft;

public class class_1661 extends class_1277 {
    public static final int MAIN_SIZE = 36;

    public final class_1657 field_7546;
    public final class_2371<class_1799> field_7547;
    public int field_7545;

    public class_1661(class_1657 player) {
        this(player, class_2371.method_10213(MAIN_SIZE, class_1799.field_8037));
    }

    private class_1661(class_1657 player, class_2371<class_1799> main) {
        super(main);
        this.field_7546 = player;
        this.field_7547 = main;
    }

    public class_1799 method_7391() {
        return method_5438(field_7545);
    }

    /**
     * insertStack: merges the stack into matching stacks (selected slot first), then into empty slots.
     * What fits is taken out of the given stack; true when all of it went in.
     */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        mergeInto(field_7545, stack);
        for (int slot = 0; slot < field_7547.size() && !stack.method_7960(); slot++) {
            mergeInto(slot, stack);
        }
        for (int slot = 0; slot < field_7547.size() && !stack.method_7960(); slot++) {
            if (field_7547.get(slot).method_7960()) {
                field_7547.set(slot, stack.method_7971(Math.min(stack.method_7947(), stack.method_7914())));
            }
        }
        method_5431();
        return stack.method_7960();
    }

    private void mergeInto(int slot, class_1799 stack) {
        class_1799 target = field_7547.get(slot);
        if (target.method_7960() || !class_1799.method_31577(target, stack)) return;
        int moved = Math.min(stack.method_7947(), target.method_7914() - target.method_7947());
        if (moved > 0) {
            target.method_7933(moved);
            stack.method_7934(moved);
        }
    }
}
