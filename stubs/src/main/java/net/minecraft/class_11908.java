// Stand-in for Minecraft's KeyInput (intermediary net.minecraft.class_11908): a key press event.
package net.minecraft;

public record class_11908(int comp_4795, int comp_4796, int comp_4797) {
}
