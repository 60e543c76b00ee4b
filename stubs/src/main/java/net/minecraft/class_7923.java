// Stand-in for Minecraft's Registries (intermediary net.minecraft.class_7923): the built-in registries, filled with the
// vanilla items the mod and its default data name (air is the empty item), and the host's vanilla blocks and entity types.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_2960.method_60656("air"));
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_2960.method_60656("air"));
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>(class_2960.method_60656("pig"));
    public static final class_2378<class_2591<?>> field_41181 = new class_2378<>(null);
    /** SCREEN_HANDLER */
    public static final class_2378<class_3917<?>> field_41187 = new class_2378<>(null);

    /** Items.AIR */
    static final class_1792 AIR = item("air");

    static {
        for (String path : new String[]{"stone", "dirt", "oak_log", "coal", "coal_ore", "iron_ore", "gold_ore",
                "diamond_ore", "wheat", "wheat_seeds", "diamond", "iron_ingot", "gold_ingot", "emerald", "paper"}) {
            item(path);
        }
        for (String path : new String[]{"bow", "golden_hoe", "iron_pickaxe"}) {
            item(path).maxCount = 1;
        }
        // Bootstrap: the vanilla blocks and entity types register themselves when their classes load.
        loaded(class_2246.field_10124, class_1299.field_6097);
    }

    private class_7923() {
    }

    private static void loaded(Object... values) {
    }

    static class_1792 item(String path) {
        class_2960 id = class_2960.method_60656(path);
        return class_2378.method_10230(field_41178, id,
                new class_1792(new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, id))));
    }
}
