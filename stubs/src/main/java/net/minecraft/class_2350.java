// Stand-in for Minecraft's Direction (intermediary net.minecraft.class_2350): the side a hopper reaches an inventory from.
package net.minecraft;

public enum class_2350 {
    field_11033, // DOWN
    field_11036 // UP
}
