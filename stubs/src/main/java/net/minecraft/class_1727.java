// Stand-in for Minecraft's TradeOutputSlot (intermediary net.minecraft.class_1727): the result slot of a
// villager trade; taking from it completes the trade.
package net.minecraft;

public class class_1727 extends class_1735 {
    public class_1727(class_1263 inventory, int index, int x, int y) {
        super(inventory, index, x, y);
    }

    @Override
    public void method_7667(class_1657 player, class_1799 stack) {
        super.method_7667(player, stack);
    }
}
