// Stand-in for Minecraft's MouseInput (intermediary net.minecraft.class_11910): mouse button and modifiers.
package net.minecraft;

public record class_11910(int button, int modifiers) {
}
