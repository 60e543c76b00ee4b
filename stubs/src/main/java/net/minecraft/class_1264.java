// Stand-in for Minecraft's ItemScatterer (intermediary net.minecraft.class_1264): drops an inventory's stacks where a
// block was.
package net.minecraft;

public final class class_1264 {
    private class_1264() {
    }

    /** spawn: each non-empty stack becomes an item entity at the block's centre (in a server world). */
    public static void method_5451(class_1937 world, class_2338 pos, class_1263 inventory) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && world instanceof class_3218 serverWorld) {
                serverWorld.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, stack.method_7972()));
            }
        }
    }
}
