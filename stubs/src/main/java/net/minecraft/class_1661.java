// Stand-in for Minecraft's PlayerInventory (intermediary net.minecraft.class_1661): 36 main slots (0-8 the
// hotbar) and the selected hotbar slot; armor and offhand are left out.
package net.minecraft;

public class class_1661 implements class_1263 {
    public static final int MAIN_SIZE = 36;

    public final class_1657 field_7546;
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(MAIN_SIZE, class_1799.field_8037);
    public int field_7545;
    private int changeCount;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    @Override
    public int method_5439() {
        return field_7547.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : field_7547) {
            if (!stack.method_7960()) return false;
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < field_7547.size() ? field_7547.get(slot) : class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < field_7547.size()) {
            field_7547.set(slot, stack);
            method_5431();
        }
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = method_5438(slot);
        if (stack.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 taken = stack.method_7971(amount);
        method_5431();
        return taken;
    }

    @Override
    public class_1799 method_5441(int slot) {
        class_1799 stack = method_5438(slot);
        if (!stack.method_7960()) method_5447(slot, class_1799.field_8037);
        return stack;
    }

    public class_1799 method_7391() {
        return method_5438(field_7545);
    }

    @Override
    public void method_5431() {
        changeCount++;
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
