// Stand-in for Minecraft's Blocks (intermediary net.minecraft.class_2246): the few vanilla blocks the stand-in
// world and the jobs need, registered in the block registry under their vanilla ids.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air");
    public static final class_2248 field_10340 = register("stone");
    public static final class_2248 field_10566 = register("dirt");
    public static final class_2248 field_10418 = register("coal_ore");
    public static final class_2248 field_10212 = register("iron_ore");
    public static final class_2248 field_10571 = register("gold_ore");
    public static final class_2248 field_10442 = register("diamond_ore");
    public static final class_2248 field_10293 = register("wheat", class_2302::new);

    static {
        // The vanilla data's block tags that the default jobs name.
        class_7923.field_41175.tag("coal_ores", field_10418);
        class_7923.field_41175.tag("iron_ores", field_10212);
        class_7923.field_41175.tag("gold_ores", field_10571);
        class_7923.field_41175.tag("diamond_ores", field_10442);
        class_7923.field_41175.tag("crops", field_10293);
    }

    private class_2246() {
    }

    private static class_2248 register(String path) {
        return register(path, class_2248::new);
    }

    private static class_2248 register(String path, java.util.function.Function<class_4970.class_2251, class_2248> factory) {
        class_2960 id = class_2960.method_60656(path);
        class_4970.class_2251 settings = class_4970.class_2251.method_9637()
                .method_63500(class_5321.method_29179(class_7924.field_41254, id));
        return class_2378.method_10230(class_7923.field_41175, id, factory.apply(settings));
    }
}
