// Stand-in for Minecraft's Inventory (intermediary net.minecraft.class_1263): numbered item slots.
package net.minecraft;

public interface class_1263 {
    int method_5439(); // size

    boolean method_5442(); // isEmpty

    class_1799 method_5438(int slot); // getStack

    class_1799 method_5434(int slot, int amount); // removeStack

    class_1799 method_5441(int slot); // removeStack (all)

    void method_5447(int slot, class_1799 stack); // setStack

    void method_5431(); // markDirty
}
