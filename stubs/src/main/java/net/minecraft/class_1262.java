// Stand-in for Minecraft's Inventories (intermediary net.minecraft.class_1262): saves and loads an item list under "Items".
package net.minecraft;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.List;

public final class class_1262 {
    private class_1262() {
    }

    /** writeNbt: every non-empty stack as {Slot: slot, id, count, components}. */
    public static class_2487 method_5426(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        List<Object> items = new ArrayList<>();
        for (int slot = 0; slot < stacks.size(); slot++) {
            class_1799 stack = stacks.get(slot);
            if (!stack.method_7960()) {
                JsonObject json = class_1799.field_24671.encodeStart(JsonOps.INSTANCE, stack).getOrThrow().getAsJsonObject();
                class_2487 item = (class_2487) class_2487.fromJson(json);
                item.put("Slot", (byte) slot);
                items.add(item);
            }
        }
        nbt.put("Items", items);
        return nbt;
    }

    /** readNbt: fills the slots named in "Items"; others keep their stack, unreadable stacks load as empty. */
    public static void method_5429(class_2487 nbt, class_2371<class_1799> stacks, class_7225.class_7874 registries) {
        if (!(nbt.get("Items") instanceof List<?> items)) {
            return;
        }
        for (Object element : items) {
            if (element instanceof class_2487 item) {
                int slot = item.method_10550("Slot") & 255;
                if (slot < stacks.size()) {
                    stacks.set(slot, class_1799.field_24671.parse(JsonOps.INSTANCE, class_2487.toJson(item))
                            .result().orElse(class_1799.field_8037));
                }
            }
        }
    }
}
