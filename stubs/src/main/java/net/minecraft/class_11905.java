// Stand-in for Minecraft's CharInput (intermediary net.minecraft.class_11905): a typed character event.
package net.minecraft;

public record class_11905(int comp_4793, int comp_4794) {
}
