// Stand-in for Minecraft's Formatting (intermediary net.minecraft.class_124): chat colours and modifiers.
package net.minecraft;

/**
 * Only some of Minecraft's formatting values, with no format codes or colour values.
 */
public enum class_124 {
    field_1077("dark_green", false),
    field_1078("blue", false),
    field_1079("dark_red", false),
    field_1075("aqua", false),
    field_1076("light_purple", false),
    field_1054("yellow", false),
    field_1060("green", false),
    field_1061("red", false),
    field_1063("dark_gray", false),
    field_1065("gold", false),
    field_1068("white", false),
    field_1080("gray", false),
    field_1067("bold", true);

    final String name;
    final boolean modifier;

    class_124(String name, boolean modifier) {
        this.name = name;
        this.modifier = modifier;
    }
}
