// Stand-in for Minecraft's SimpleInventory (intermediary net.minecraft.class_1277): a fixed number of item slots.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks;

    public class_1277(int size) {
        this(class_2371.method_10213(size, class_1799.field_8037));
    }

    /** Slots over the given list; the player inventory stand-in hands in its main slots. */
    class_1277(class_2371<class_1799> stacks) {
        this.stacks = stacks;
    }

    @Override
    public int method_5439() {
        return stacks.size();
    }

    @Override
    public boolean method_5442() {
        for (class_1799 stack : stacks) {
            if (!stack.method_7960()) return false;
        }
        return true;
    }

    @Override
    public class_1799 method_5438(int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037;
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

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // An out-of-range slot is silently ignored and the count is not capped here, whereas
        // Minecraft's SimpleInventory caps the count and throws on a bad index.
        if (slot >= 0 && slot < stacks.size()) {
            stacks.set(slot, stack);
            method_5431();
        }
    }

    /**
     * Does nothing here, whereas Minecraft's SimpleInventory notifies its listeners.
     */
    @Override
    public void method_5431() {
    }

    /** canPlayerUse */
    public boolean method_5443(class_1657 player) {
        return true;
    }
}
