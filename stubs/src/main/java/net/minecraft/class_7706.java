// Stand-in for Minecraft's ItemGroups (intermediary net.minecraft.class_7706): the vanilla creative tabs; the search
// tab lists one stack of every registered item.
package net.minecraft;

import java.util.Objects;

public final class class_7706 {
    private static final class_5321<class_2378<class_1761>> ITEM_GROUP = class_5321.ofRegistry(class_2960.method_60656("item_group"));
    public static final class_5321<class_1761> field_40197 = class_5321.method_29179(ITEM_GROUP, class_2960.method_60656("functional_blocks"));
    public static final class_5321<class_1761> field_41062 = class_5321.method_29179(ITEM_GROUP, class_2960.method_60656("ingredients"));

    private static final class_1761 SEARCH = new class_1761();
    private static Object[] displayContext;

    private class_7706() {
    }

    /** updateDisplayContext: rebuilds the tabs when the features, op flag or registries changed; true if rebuilt. */
    public static synchronized boolean method_47330(class_7699 features, boolean operatorEnabled, class_7225.class_7874 registries) {
        Object[] context = {features, operatorEnabled, registries};
        if (displayContext != null && Objects.deepEquals(displayContext, context)) {
            return false;
        }
        displayContext = context;
        SEARCH.searchStacks.clear();
        for (class_1792 item : class_7923.field_41178) {
            class_1799 stack = new class_1799(item);
            if (!stack.method_7960()) {
                SEARCH.searchStacks.add(stack);
            }
        }
        return true;
    }

    /** getSearchGroup */
    public static class_1761 method_47344() {
        return SEARCH;
    }
}
