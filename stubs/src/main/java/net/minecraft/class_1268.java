// Stand-in for Minecraft's Hand (intermediary net.minecraft.class_1268).
package net.minecraft;

public enum class_1268 {
    field_5808
}
