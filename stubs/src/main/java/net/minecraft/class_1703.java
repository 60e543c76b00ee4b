// Stand-in for Minecraft's ScreenHandler (intermediary net.minecraft.class_1703): a server-side menu of slots.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    public class_3917<?> method_17358() {
        return type;
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    public class_1735 method_7611(int index) {
        return field_7761.get(index);
    }

    /** quickMove: what a shift-click on the slot moves; the menu decides. */
    public abstract class_1799 method_7601(class_1657 player, int slot);

    /** canUse */
    public abstract boolean method_7597(class_1657 player);

    private class_1799 cursorStack = class_1799.field_8037;

    /** onSlotClick: a plain click swaps the cursor stack with the slot's, where the slot lets it be taken and put. */
    public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
        if (actionType != class_1713.field_7790 || slotIndex < 0 || slotIndex >= field_7761.size()) return;
        class_1735 slot = field_7761.get(slotIndex);
        class_1799 taken = slot.method_7677();
        if ((!taken.method_7960() && !slot.method_7674(player)) || (!cursorStack.method_7960() && !slot.method_7680(cursorStack))) return;
        slot.method_7673(cursorStack);
        cursorStack = taken;
        if (!taken.method_7960()) slot.method_7667(player, taken);
    }
}
