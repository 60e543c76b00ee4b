// Stand-in for Minecraft's Item (intermediary net.minecraft.class_1792): an item kind, named by its registry key.
package net.minecraft;

import java.util.List;

public class class_1792 implements class_1935 {
    private final String translationKey;
    /** Largest stack of this item: 64, 1 for tools. */
    int maxCount = 64;

    public class_1792(class_1793 settings) {
        class_2960 id = settings.key == null ? class_2960.method_60656("unnamed") : settings.key.method_29177();
        this.translationKey = (settings.blockPrefix ? "block." : "item.") + id.toString().replace(':', '.');
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** Name shown for a stack of this item without a custom name. */
    class_2561 name() {
        return class_2561.method_43471(translationKey);
    }

    /** use: a plain item does nothing. */
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        return class_1269.field_5811;
    }

    /** appendTooltip: a plain item adds no lines. */
    public void method_7851(class_1799 stack, class_9635 context, List<class_2561> tooltip, class_1836 type) {
    }

    @Override
    public String toString() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return id != null ? id.method_12832() : translationKey;
    }

    // Stand-in for Item.Settings.
    public static class class_1793 {
        private class_5321<class_1792> key;
        private boolean blockPrefix;

        public class_1793 method_63686(class_5321<class_1792> key) {
            this.key = key;
            return this;
        }

        public class_1793 method_63685() {
            this.blockPrefix = true;
            return this;
        }
    }

    // Stand-in for Item.TooltipContext.
    public interface class_9635 {
        class_9635 field_51353 = new class_9635() { }; // DEFAULT
    }
}
