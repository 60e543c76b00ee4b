// Stand-in for Minecraft's Items (intermediary net.minecraft.class_1802): the vanilla items the job menus show,
// registered in the item registry under their vanilla ids.
package net.minecraft;

public final class class_1802 {
    /** PAPER */
    public static final class_1792 field_8407 = item("paper");
    /** ARROW */
    public static final class_1792 field_8107 = item("arrow");
    /** BARRIER */
    public static final class_1792 field_8077 = item("barrier");
    /** GRAY_STAINED_GLASS_PANE */
    public static final class_1792 field_8871 = item("gray_stained_glass_pane");
    /** BLACK_STAINED_GLASS_PANE */
    public static final class_1792 field_8157 = item("black_stained_glass_pane");
    /** GREEN_STAINED_GLASS_PANE */
    public static final class_1792 field_8656 = item("green_stained_glass_pane");
    /** YELLOW_STAINED_GLASS_PANE */
    public static final class_1792 field_8703 = item("yellow_stained_glass_pane");
    /** RED_STAINED_GLASS_PANE */
    public static final class_1792 field_8879 = item("red_stained_glass_pane");

    private class_1802() {
    }

    /** The registered item of that id, registering it when the registry has none yet. */
    private static class_1792 item(String path) {
        return class_7923.field_41178.method_17966(class_2960.method_60656(path)).orElseGet(() -> class_7923.item(path));
    }
}
